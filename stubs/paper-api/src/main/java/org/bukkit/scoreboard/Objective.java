/* Stand-in for Paper API org.bukkit.scoreboard.Objective (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.scoreboard;

import io.papermc.paper.scoreboard.numbers.NumberFormat;
import net.kyori.adventure.text.Component;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Objective {
    void displayName(@Nullable Component displayName);

    void setDisplaySlot(@Nullable DisplaySlot slot);

    @NotNull Score getScore(@NotNull String entry);

    void numberFormat(@Nullable NumberFormat format);
}
