/*
 * Holds one player's stat counters, last known name and an optional favorite kit as an immutable
 * record.
 */
package io.github.meldevio.battlebox1920.storage;

import java.util.Objects;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Immutable snapshot of a player's BattleBox statistics.
 */
public record PlayerStats(
        @NotNull UUID uuid,
        @NotNull String lastKnownName,
        int kills,
        int deaths,
        int roundWins,
        int roundLosses,
        int roundDraws,
        int matchWins,
        int matchesPlayed,
        int woolPlaced,
        int points,
        @Nullable String favoriteKit
) {

    public PlayerStats {
        // Only the uuid and name are checked; counters are not range-checked and favoriteKit may
        // be null.
        Objects.requireNonNull(uuid, "uuid");
        Objects.requireNonNull(lastKnownName, "lastKnownName");
    }
}
