/*
 * Keeps at most one snapshot per player in a concurrent map, so different threads can store,
 * inspect and take snapshots; storing again for the same player replaces the earlier snapshot.
 */
package io.github.meldevio.battlebox1920.game;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Pre-match snapshots, keyed by player UUID, waiting to be restored on the player's next join.
 *
 * @param <T> the snapshot type (typically {@code MatchPlayerState.PlayerSnapshot})
 */
public final class PendingSnapshotStore<T> {

    private final ConcurrentHashMap<UUID, T> pending = new ConcurrentHashMap<>();

    public void store(@NotNull UUID playerId, @NotNull T snapshot) {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(snapshot, "snapshot");
        pending.put(playerId, snapshot);
    }

    /**
     * Leaves the entry in place, and a player with nothing stored gets an empty Optional rather
     * than null.
     */
    public @NotNull Optional<T> peek(@NotNull UUID playerId) {
        return Optional.ofNullable(pending.get(Objects.requireNonNull(playerId, "playerId")));
    }

    /**
     * Removes and returns the snapshot in one atomic step, so two concurrent callers cannot both
     * receive it; returns null when nothing is stored.
     */
    public @Nullable T consume(@NotNull UUID playerId) {
        return pending.remove(Objects.requireNonNull(playerId, "playerId"));
    }

    public void remove(@NotNull UUID playerId) {
        pending.remove(Objects.requireNonNull(playerId, "playerId"));
    }

    public void clear() {
        pending.clear();
    }

    public int size() {
        return pending.size();
    }
}
