/* Stand-in for Paper API org.bukkit.scoreboard.Scoreboard (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.scoreboard;

import net.kyori.adventure.text.Component;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Scoreboard {
    @NotNull Objective registerNewObjective(@NotNull String name, @NotNull Criteria criteria, @Nullable Component displayName);

    void resetScores(@NotNull String entry);

    @Nullable Team getTeam(@NotNull String teamName);

    @NotNull Team registerNewTeam(@NotNull String name);
}
