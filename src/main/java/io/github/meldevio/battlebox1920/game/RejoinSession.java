package io.github.meldevio.battlebox1920.game;

import io.github.meldevio.battlebox1920.arena.TeamColor;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Immutable record of a pending rejoin opportunity after a player disconnects
 * during an active round.
 *
 * <p>Stored transiently in the {@link RejoinRegistry} until {@code expiresAt}.
 */
public record RejoinSession(
        @NotNull UUID playerId,
        @NotNull String arenaId,
        @NotNull TeamColor team,
        @Nullable String kitId,
        @NotNull Instant expiresAt
) {
    /**
     * All components except kitId are required. A null kitId is allowed and passed through as is.
     */
    public RejoinSession {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(arenaId, "arenaId");
        Objects.requireNonNull(team, "team");
        Objects.requireNonNull(expiresAt, "expiresAt");
    }

    /**
     * Returns {@code true} if this session is no longer within its grace window.
     * The boundary matches the registry purge logic: at {@code expiresAt} the
     * session is considered expired (i.e. valid iff strictly before expiry).
     */
    public boolean isExpired(@NotNull final Instant now) {
        // Same boundary as the registry: a session is valid only while now is strictly before
        // expiresAt, so at expiresAt it is expired.
        return !Objects.requireNonNull(now, "now").isBefore(expiresAt);
    }
}
