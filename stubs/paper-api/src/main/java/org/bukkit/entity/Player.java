/* Stand-in for Paper API org.bukkit.entity.Player (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Player extends HumanEntity, org.bukkit.OfflinePlayer {
    void playerListName(@Nullable Component name);

    boolean isSneaking();

    void playSound(@NotNull Location location, @NotNull Sound sound, float volume, float pitch);

    void updateInventory();

    float getExp();

    void setExp(float exp);

    int getLevel();

    void setLevel(int level);

    boolean getAllowFlight();

    void setAllowFlight(boolean flight);

    void hidePlayer(@NotNull Plugin plugin, @NotNull Player player);

    void showPlayer(@NotNull Plugin plugin, @NotNull Player player);

    boolean isFlying();

    void setFlying(boolean value);

    @NotNull Scoreboard getScoreboard();

    void setScoreboard(@NotNull Scoreboard scoreboard);
}
