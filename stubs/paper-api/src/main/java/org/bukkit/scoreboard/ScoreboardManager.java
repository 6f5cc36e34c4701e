/* Stand-in for Paper API org.bukkit.scoreboard.ScoreboardManager (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.scoreboard;

import org.jetbrains.annotations.NotNull;

public interface ScoreboardManager {
    @NotNull Scoreboard getMainScoreboard();

    @NotNull Scoreboard getNewScoreboard();
}
