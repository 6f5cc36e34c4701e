package io.github.meldevio.battlebox1920.storage;

import java.util.Objects;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

/**
 * Single row on a leaderboard.
 *
 * @param rank       position on the leaderboard
 * @param uuid       player UUID
 * @param playerName player name
 * @param value      metric value for the leaderboard
 */
public record LeaderboardEntry(
        int rank,
        @NotNull UUID uuid,
        @NotNull String playerName,
        int value
) {

    /**
     * Only the references are checked. rank and value are stored as given, with no range check.
     */
    public LeaderboardEntry {
        Objects.requireNonNull(uuid, "uuid");
        Objects.requireNonNull(playerName, "playerName");
    }
}
