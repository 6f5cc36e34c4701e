package io.github.meldevio.battlebox1920.storage;

import org.jetbrains.annotations.NotNull;

/**
 * Stat columns used for leaderboards and rank queries.
 */
public enum LeaderboardMetric {

    POINTS("points"),
    KILLS("kills"),
    MATCH_WINS("match_wins"),
    ROUND_WINS("round_wins"),
    WOOL_PLACED("wool_placed");

    private final String columnName;

    /**
     * The column string is set per constant, so renaming a constant does not change what
     * columnName() returns.
     */
    LeaderboardMetric(@NotNull String columnName) {
        this.columnName = columnName;
    }

    /** Column name for this metric. */
    @NotNull
    public String columnName() {
        return columnName;
    }
}
