/* Stand-in server: the scoreboard manager: one main scoreboard and new empty ones on request. */
package standin;

import org.bukkit.scoreboard.ScoreboardManager;

public final class StandInScoreboardManager implements ScoreboardManager {
    private final StandInScoreboard main = new StandInScoreboard();

    public StandInScoreboardManager() {
    }

    @Override
    public StandInScoreboard getMainScoreboard() {
        return main;
    }

    @Override
    public StandInScoreboard getNewScoreboard() {
        return new StandInScoreboard();
    }
}
