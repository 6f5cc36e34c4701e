/*
 * Caches top-N leaderboard lists, keyed by metric and limit, and player ranks, keyed by player and
 * metric, in two concurrent maps. Each put stores the value with an expiry time equal to the
 * injected nanosecond clock's current reading plus the TTL. A get returns null when the key is
 * missing or its entry has expired, and removes an expired entry. A TTL of zero or less turns
 * caching off: puts store nothing and gets always return null. invalidateAll empties both maps.
 */
package io.github.meldevio.battlebox1920.storage;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Short-lived in-memory cache for leaderboard and rank queries.
 *
 * <p>Entries expire after a configurable TTL. Thread-safe.</p>
 */
public final class LeaderboardCache {

    public static final Duration DEFAULT_TTL = Duration.ofSeconds(30);

    /**
     * Negative TTLs are clamped to 0 here, which disables caching.
     */
    private final long ttlNanos;
    /**
     * Clock source for expiry times; tests can pass one that steps time by hand, and otherwise
     * System::nanoTime is used.
     */
    private final LongSupplier nanoClock;

    /**
     * The limit is part of the key, so a top-5 and a top-10 list for the same metric are cached
     * separately.
     */
    private record TopKey(@NotNull LeaderboardMetric metric, int limit) {}
    private record RankKey(@NotNull UUID uuid, @NotNull LeaderboardMetric metric) {}

    private record CacheEntry<T>(@NotNull T value, long expiresAtNanos) {
        boolean isExpired(long nowNanos) {
            // Expiry is inclusive: an entry stored at clock 100 with a TTL of 30 expires at
            // exactly 130.
            return nowNanos >= expiresAtNanos;
        }
    }

    private final ConcurrentHashMap<TopKey, CacheEntry<List<LeaderboardEntry>>> topCache =
            new ConcurrentHashMap<>();
    private final ConcurrentHashMap<RankKey, CacheEntry<Integer>> rankCache =
            new ConcurrentHashMap<>();

    public LeaderboardCache() {
        this(DEFAULT_TTL, System::nanoTime);
    }

    public LeaderboardCache(@NotNull Duration ttl) {
        this(ttl, System::nanoTime);
    }

    public LeaderboardCache(@NotNull Duration ttl, @NotNull LongSupplier nanoClock) {
        Objects.requireNonNull(ttl, "ttl");
        Objects.requireNonNull(nanoClock, "nanoClock");
        // Duration.toNanos throws ArithmeticException for durations too large to fit in a long of
        // nanoseconds.
        this.ttlNanos = Math.max(0L, ttl.toNanos());
        this.nanoClock = nanoClock;
    }

    /**
     * Cached top-N snapshot for a metric, or {@code null} if missing or expired.
     */
    @Nullable
    public List<LeaderboardEntry> getTopPlayers(@NotNull LeaderboardMetric metric, int limit) {
        if (ttlNanos <= 0L) {
            return null;
        }
        TopKey key = new TopKey(Objects.requireNonNull(metric, "metric"), limit);
        CacheEntry<List<LeaderboardEntry>> entry = topCache.get(key);
        if (entry == null) {
            return null;
        }
        if (entry.isExpired(nanoClock.getAsLong())) {
            // The two-argument remove deletes only if the key still maps to this exact entry, so a
            // fresh put by another thread after the get is kept.
            topCache.remove(key, entry);
            return null;
        }
        return entry.value();
    }

    public void putTopPlayers(
            @NotNull LeaderboardMetric metric,
            int limit,
            @NotNull List<LeaderboardEntry> entries) {
        if (ttlNanos <= 0L) {
            return;
        }
        Objects.requireNonNull(metric, "metric");
        Objects.requireNonNull(entries, "entries");
        long expiresAt = nanoClock.getAsLong() + ttlNanos;
        topCache.put(new TopKey(metric, limit),
                new CacheEntry<>(List.copyOf(entries), expiresAt));
    }

    /**
     * Cached global rank for a player, or {@code null} if missing or expired.
     */
    @Nullable
    public Integer getPlayerRank(@NotNull UUID uuid, @NotNull LeaderboardMetric metric) {
        if (ttlNanos <= 0L) {
            return null;
        }
        RankKey key = new RankKey(
                Objects.requireNonNull(uuid, "uuid"),
                Objects.requireNonNull(metric, "metric"));
        CacheEntry<Integer> entry = rankCache.get(key);
        if (entry == null) {
            return null;
        }
        if (entry.isExpired(nanoClock.getAsLong())) {
            // Same conditional removal as for top lists, so a newer rank put in the meantime
            // survives.
            rankCache.remove(key, entry);
            return null;
        }
        return entry.value();
    }

    public void putPlayerRank(
            @NotNull UUID uuid,
            @NotNull LeaderboardMetric metric,
            int rank) {
        if (ttlNanos <= 0L) {
            return;
        }
        Objects.requireNonNull(uuid, "uuid");
        Objects.requireNonNull(metric, "metric");
        long expiresAt = nanoClock.getAsLong() + ttlNanos;
        rankCache.put(new RankKey(uuid, metric), new CacheEntry<>(rank, expiresAt));
    }

    /** Drop all cached entries. */
    public void invalidateAll() {
        topCache.clear();
        rankCache.clear();
    }
}
