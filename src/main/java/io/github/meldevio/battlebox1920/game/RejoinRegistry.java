package io.github.meldevio.battlebox1920.game;

import io.github.meldevio.battlebox1920.arena.TeamColor;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Thread-safe in-memory store for disconnected-player rejoin sessions.
 */
public final class RejoinRegistry {

    private final Clock clock;
    private final ConcurrentHashMap<UUID, RejoinSession> sessions = new ConcurrentHashMap<>();

    public RejoinRegistry() {
        this(Clock.systemUTC());
    }

    /** Accepts an injectable clock used for all expiry checks. */
    public RejoinRegistry(@NotNull final Clock clock) {
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    /**
     * Stores a rejoin session for the given player.  Any existing entry for
     * {@code playerId} is replaced (a player can only hold one active session at
     * a time).
     *
     * @return the newly created session
     */
    @NotNull
    public RejoinSession store(
            @NotNull final UUID playerId,
            @NotNull final String arenaId,
            @NotNull final TeamColor team,
            @Nullable final String kitId,
            @NotNull final Duration gracePeriod) {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(arenaId, "arenaId");
        Objects.requireNonNull(team, "team");
        Objects.requireNonNull(gracePeriod, "gracePeriod");
        // Expiry is fixed when the session is stored. For example, a 30-second grace stored at
        // 10:00:00 expires at 10:00:30 and is already invalid at exactly 10:00:30. A zero or
        // negative grace yields a session that is expired on arrival.
        final Instant expiresAt = clock.instant().plus(gracePeriod);
        final RejoinSession session = new RejoinSession(playerId, arenaId, team, kitId, expiresAt);
        // Replaces any earlier session for this player outright; nothing from the old entry is
        // kept.
        sessions.put(playerId, session);
        return session;
    }

    /**
     * Returns the stored session for {@code playerId} if it exists and has not
     * expired.  An expired entry is removed and an empty result is returned.
     */
    @NotNull
    public Optional<RejoinSession> peekValid(@NotNull final UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        final RejoinSession session = sessions.get(playerId);
        if (session == null) {
            return Optional.empty();
        }
        if (isExpired(session)) {
            // The two-argument remove deletes only this exact instance, so a fresh session stored
            // concurrently by store() survives.
            sessions.remove(playerId, session);
            return Optional.empty();
        }
        return Optional.of(session);
    }

    /**
     * Atomically consumes a valid session — removes it from the registry — and
     * returns it.  Returns {@link Optional#empty()} when no valid session exists.
     */
    @NotNull
    public Optional<RejoinSession> consumeValid(@NotNull final UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        // Removing before the expiry check means two concurrent callers can never both receive the
        // same session. An expired entry is discarded either way.
        final RejoinSession session = sessions.remove(playerId);
        if (session == null || isExpired(session)) {
            return Optional.empty();
        }
        return Optional.of(session);
    }

    /** Removes any session for the player without validating expiry. */
    public void clearPlayer(@NotNull final UUID playerId) {
        sessions.remove(Objects.requireNonNull(playerId, "playerId"));
    }

    /** Removes all sessions scoped to {@code arenaId}. */
    public void clearArena(@NotNull final String arenaId) {
        Objects.requireNonNull(arenaId, "arenaId");
        // removeIf on the values view drops the whole map entries whose session matches.
        sessions.values().removeIf(session -> session.arenaId().equals(arenaId));
    }

    /** Removes all sessions, including valid ones. */
    public void clearAll() {
        sessions.clear();
    }

    /**
     * Scans all stored sessions and removes those that are expired.
     *
     * @return the list of expired sessions that were removed
     */
    @NotNull
    public List<RejoinSession> purgeExpired() {
        final Instant now = clock.instant();
        final List<RejoinSession> expired = new ArrayList<>();
        // Iterates over a snapshot. The conditional remove reports only sessions still mapped at
        // removal time, so an entry replaced mid-scan is neither removed nor returned.
        for (final RejoinSession session : List.copyOf(sessions.values())) {
            // Uses one instant for the whole scan, with the same boundary as isExpired: expired
            // once now is not before expiresAt.
            if (!now.isBefore(session.expiresAt())) {
                if (sessions.remove(session.playerId(), session)) {
                    expired.add(session);
                }
            }
        }
        return expired;
    }

    /**
     * Returns {@code true} if there is at least one non-expired session for the
     * given arena and team that has not yet been consumed.
     */
    public boolean hasActiveSessionForTeam(
            @NotNull final String arenaId,
            @NotNull final TeamColor team) {
        Objects.requireNonNull(arenaId, "arenaId");
        Objects.requireNonNull(team, "team");
        final Instant now = clock.instant();
        // Reads the live map without removing anything. Expired entries are skipped here and left
        // for peekValid, consumeValid or purgeExpired.
        for (final RejoinSession session : sessions.values()) {
            if (session.arenaId().equals(arenaId)
                    && session.team() == team
                    && now.isBefore(session.expiresAt())) {
                return true;
            }
        }
        return false;
    }

    private boolean isExpired(@NotNull final RejoinSession session) {
        return !clock.instant().isBefore(session.expiresAt());
    }
}
