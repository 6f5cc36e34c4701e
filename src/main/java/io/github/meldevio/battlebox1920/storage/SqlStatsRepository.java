/*
 * Stores and reads per-player BattleBox statistics in a SQL database through a Hikari connection
 * pool, with every query built from the active SqlDialect. Each public operation hands its JDBC
 * work to a private fixed-size thread pool and returns a CompletableFuture. Failures come back as
 * a CompletionException wrapping the SQLException. The two leaderboard reads check the shared
 * LeaderboardCache twice: once on the calling thread, and again on the worker thread before they
 * query. They store what they compute, and round and match writes clear the whole cache after a
 * successful update. initialize runs the dialect's schema statements, and close stops the pool of
 * threads before closing the data source.
 */
package io.github.meldevio.battlebox1920.storage;

import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * SQL-backed implementation of {@link StatsRepository} using HikariCP and a bounded async executor.
 *
 * <p>Leaderboard reads consult {@link LeaderboardCache} before hitting the database.
 */
public final class SqlStatsRepository implements StatsRepository {

    /**
     * Used as the stored name when a trimmed player name is empty, and as the name argument when
     * the favorite kit is written without a known name.
     */
    private static final String UNKNOWN_PLAYER_NAME = "Unknown";

    private final HikariDataSource dataSource;
    /**
     * Supplies every SQL string and the schema statements, and also decides the worker thread
     * count in createBoundedExecutor.
     */
    private final SqlDialect dialect;
    /**
     * Shared with callers through getLeaderboardCache, so anything they invalidate or fill is seen
     * by the rank and top-player reads here.
     */
    private final LeaderboardCache leaderboardCache;
    /**
     * Runs all database work for this repository; with SQLite it has a single thread, so those
     * operations execute one at a time in submission order.
     */
    private final ExecutorService executor;

    /**
     * Creates a repository with a bounded async executor.
     *
     * @param dataSource configured Hikari pool
     * @param dialect active SQL dialect
     * @param maxPoolSize upper bound of storage worker threads
     */
    public SqlStatsRepository(@NotNull HikariDataSource dataSource,
                              @NotNull SqlDialect dialect,
                              int maxPoolSize) {
        // Delegates with a LeaderboardCache built by its no-argument constructor.
        this(dataSource, dialect, maxPoolSize, new LeaderboardCache());
    }

    /**
     * Creates a repository with a custom leaderboard cache.
     *
     * @param dataSource configured Hikari pool
     * @param dialect active SQL dialect
     * @param maxPoolSize upper bound of storage worker threads
     * @param leaderboardCache cache used for top-player and rank reads
     */
    public SqlStatsRepository(@NotNull HikariDataSource dataSource,
                              @NotNull SqlDialect dialect,
                              int maxPoolSize,
                              @NotNull LeaderboardCache leaderboardCache) {
        this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
        this.dialect = Objects.requireNonNull(dialect, "dialect");
        this.leaderboardCache = Objects.requireNonNull(leaderboardCache, "leaderboardCache");
        // Built from the already checked dialect; maxPoolSize is clamped there, so an out-of-range
        // value does not fail construction.
        this.executor = createBoundedExecutor(dialect, maxPoolSize);
    }

    @Override
    public @NotNull CompletableFuture<Void> initialize() {
        return runAsync(() -> {
            try (Connection conn = dataSource.getConnection();
                 Statement stmt = conn.createStatement()) {
                // Runs the statements in the order the dialect returns them on one Statement; the
                // first one that throws skips the rest and fails the future.
                for (final String sql : dialect.schemaStatements()) {
                    stmt.execute(sql);
                }
            } catch (final SQLException ex) {
                throw new CompletionException("Failed to initialize database schema", ex);
            }
        });
    }

    @Override
    public @NotNull CompletableFuture<Optional<PlayerStats>> findByUuid(@NotNull final UUID uuid) {
        Objects.requireNonNull(uuid, "uuid");
        return supplyAsync(() -> {
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement select = conn.prepareStatement(dialect.selectPlayerSql())) {
                // The uuid is bound in its string form, the same form mapPlayerStats parses back
                // with UUID.fromString.
                select.setString(1, uuid.toString());
                try (ResultSet rs = select.executeQuery()) {
                    if (!rs.next()) {
                        return Optional.empty();
                    }
                    // Only the first row is mapped; any further rows are ignored.
                    return Optional.of(mapPlayerStats(rs));
                }
            } catch (final SQLException ex) {
                throw new CompletionException("Failed to find player stats for " + uuid, ex);
            }
        });
    }

    @Override
    public @NotNull CompletableFuture<PlayerStats> loadOrCreate(@NotNull final UUID uuid,
                                                                @NotNull final String playerName) {
        Objects.requireNonNull(uuid, "uuid");
        // Sanitizing happens on the calling thread, so a null name throws NullPointerException at
        // once instead of failing the returned future.
        final String safeName = sanitizePlayerName(playerName);

        return supplyAsync(() -> {
            // The upsert and the follow-up select share this one connection, so the select runs
            // right after the write.
            try (Connection conn = dataSource.getConnection()) {
                try (PreparedStatement upsert = conn.prepareStatement(dialect.upsertPlayerNameSql())) {
                    upsert.setString(1, uuid.toString());
                    upsert.setString(2, safeName);
                    upsert.executeUpdate();
                }

                try (PreparedStatement select = conn.prepareStatement(dialect.selectPlayerSql())) {
                    select.setString(1, uuid.toString());
                    try (ResultSet rs = select.executeQuery()) {
                        if (!rs.next()) {
                            // Thrown inside the supplier, this reaches the caller as an
                            // exceptional completion of the future, not as a direct throw.
                            throw new IllegalStateException("Player row missing after loadOrCreate for " + uuid);
                        }
                        return mapPlayerStats(rs);
                    }
                }
            } catch (final SQLException ex) {
                throw new CompletionException("Failed to load or create player stats for " + uuid, ex);
            }
        });
    }

    @Override
    public @NotNull CompletableFuture<Void> recordRoundResult(@NotNull final UUID uuid,
                                                              @NotNull final String playerName,
                                                              final int killsDelta,
                                                              final int deathsDelta,
                                                              final int woolPlacedDelta,
                                                              final int pointsDelta,
                                                              @NotNull final RoundOutcome outcome) {
        Objects.requireNonNull(uuid, "uuid");
        Objects.requireNonNull(outcome, "outcome");
        final String safeName = sanitizePlayerName(playerName);
        // Exactly one of the three outcome deltas becomes 1 for WIN, LOSS or DRAW; for example,
        // LOSS yields win 0, loss 1, draw 0.
        final int winDelta = outcome == RoundOutcome.WIN ? 1 : 0;
        final int lossDelta = outcome == RoundOutcome.LOSS ? 1 : 0;
        final int drawDelta = outcome == RoundOutcome.DRAW ? 1 : 0;

        return runAsync(() -> {
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(dialect.upsertRoundResultSql())) {
                // Parameter positions must match the dialect's round SQL: the win, loss and draw
                // counts go in slots 5 to 7, before wool and points, unlike the method's argument
                // order.
                stmt.setString(1, uuid.toString());
                stmt.setString(2, safeName);
                stmt.setInt(3, killsDelta);
                stmt.setInt(4, deathsDelta);
                stmt.setInt(5, winDelta);
                stmt.setInt(6, lossDelta);
                stmt.setInt(7, drawDelta);
                stmt.setInt(8, woolPlacedDelta);
                stmt.setInt(9, pointsDelta);
                stmt.executeUpdate();
                // Cleared only after executeUpdate returns; a failed write leaves the cache as it
                // was. Every cached list and rank is dropped, not just this player's.
                leaderboardCache.invalidateAll();
            } catch (final SQLException ex) {
                throw new CompletionException("Failed to record round result for " + uuid, ex);
            }
        });
    }

    @Override
    public @NotNull CompletableFuture<Void> recordMatchResult(@NotNull final UUID uuid,
                                                              @NotNull final String playerName,
                                                              final boolean won) {
        Objects.requireNonNull(uuid, "uuid");
        final String safeName = sanitizePlayerName(playerName);
        final int matchWinsDelta = won ? 1 : 0;

        return runAsync(() -> {
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(dialect.upsertMatchResultSql())) {
                stmt.setString(1, uuid.toString());
                stmt.setString(2, safeName);
                stmt.setInt(3, matchWinsDelta);
                // Each call counts as exactly one match played, whether or not the player won.
                stmt.setInt(4, 1);
                stmt.executeUpdate();
                leaderboardCache.invalidateAll();
            } catch (final SQLException ex) {
                throw new CompletionException("Failed to record match result for " + uuid, ex);
            }
        });
    }

    @Override
    public @NotNull CompletableFuture<Void> updateFavoriteKit(@NotNull final UUID uuid,
                                                              @NotNull final String kitId) {
        Objects.requireNonNull(uuid, "uuid");
        Objects.requireNonNull(kitId, "kitId");
        // Kit ids longer than 64 characters keep only their first 64; a 70-character id loses its
        // last 6.
        final String safeKit = kitId.length() > 64 ? kitId.substring(0, 64) : kitId;

        return runAsync(() -> {
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(dialect.upsertFavoriteKitSql())) {
                stmt.setString(1, uuid.toString());
                // The name slot gets the fixed fallback name because this method takes no player
                // name. Unlike the round and match writes, the leaderboard cache is not cleared
                // here.
                stmt.setString(2, UNKNOWN_PLAYER_NAME);
                stmt.setString(3, safeKit);
                stmt.executeUpdate();
            } catch (final SQLException ex) {
                throw new CompletionException("Failed to update favorite kit for " + uuid, ex);
            }
        });
    }

    @Override
    public @NotNull CompletableFuture<List<LeaderboardEntry>> getTopPlayers(@NotNull final LeaderboardMetric metric,
                                                                              final int limit) {
        Objects.requireNonNull(metric, "metric");
        // A limit of zero or below becomes 1, and the cache is keyed by this adjusted value, so
        // limits of 0 and 1 share an entry.
        final int safeLimit = Math.max(1, limit);

        // A cache hit returns an already completed future without touching the executor or the
        // database.
        final List<LeaderboardEntry> cached = leaderboardCache.getTopPlayers(metric, safeLimit);
        if (cached != null) {
            return CompletableFuture.completedFuture(cached);
        }

        return supplyAsync(() -> {
            // Checked again on the worker, because another queued task may have filled the cache
            // while this one waited.
            final List<LeaderboardEntry> rechecked = leaderboardCache.getTopPlayers(metric, safeLimit);
            if (rechecked != null) {
                return rechecked;
            }

            try (Connection conn = dataSource.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(dialect.topPlayersSql(metric))) {
                stmt.setInt(1, safeLimit);
                try (ResultSet rs = stmt.executeQuery()) {
                    final List<LeaderboardEntry> entries = new ArrayList<>();
                    // Ranks follow the row order the query returns, starting at 1, so players with
                    // equal values still get consecutive distinct ranks.
                    int rank = 1;
                    while (rs.next()) {
                        entries.add(new LeaderboardEntry(
                                rank++,
                                UUID.fromString(rs.getString("uuid")),
                                rs.getString("last_known_name"),
                                rs.getInt("metric_value")));
                    }
                    // The same unmodifiable list is cached and returned, so no caller can alter
                    // what later cache hits see.
                    final List<LeaderboardEntry> immutable = List.copyOf(entries);
                    leaderboardCache.putTopPlayers(metric, safeLimit, immutable);
                    return immutable;
                }
            } catch (final SQLException ex) {
                throw new CompletionException("Failed to fetch top players for " + metric, ex);
            }
        });
    }

    @Override
    public @NotNull CompletableFuture<Integer> getPlayerRank(@NotNull final UUID uuid,
                                                             @NotNull final LeaderboardMetric metric) {
        Objects.requireNonNull(uuid, "uuid");
        Objects.requireNonNull(metric, "metric");

        final Integer cached = leaderboardCache.getPlayerRank(uuid, metric);
        if (cached != null) {
            return CompletableFuture.completedFuture(cached);
        }

        return supplyAsync(() -> {
            final Integer rechecked = leaderboardCache.getPlayerRank(uuid, metric);
            if (rechecked != null) {
                return rechecked;
            }

            try (Connection conn = dataSource.getConnection()) {
                final int playerValue;
                try (PreparedStatement valueStmt = conn.prepareStatement(dialect.selectMetricValueSql(metric))) {
                    valueStmt.setString(1, uuid.toString());
                    try (ResultSet rs = valueStmt.executeQuery()) {
                        if (!rs.next()) {
                            // An unknown player is cached as -1 too, so repeated lookups skip the
                            // database until the cache is invalidated.
                            leaderboardCache.putPlayerRank(uuid, metric, -1);
                            return -1;
                        }
                        playerValue = rs.getInt("metric_value");
                    }
                }

                try (PreparedStatement rankStmt = conn.prepareStatement(dialect.countPlayersAheadSql(metric))) {
                    // The player's value is bound twice and the uuid third, matching the
                    // placeholder order of the dialect's count SQL.
                    rankStmt.setInt(1, playerValue);
                    rankStmt.setInt(2, playerValue);
                    rankStmt.setString(3, uuid.toString());
                    try (ResultSet rs = rankStmt.executeQuery()) {
                        // A query that returns no row is reported as -1, the same value used for
                        // an unknown player.
                        final int rank = rs.next() ? rs.getInt("player_rank") : -1;
                        leaderboardCache.putPlayerRank(uuid, metric, rank);
                        return rank;
                    }
                }
            } catch (final SQLException ex) {
                throw new CompletionException("Failed to compute rank for " + uuid + " on " + metric, ex);
            }
        });
    }

    @Override
    public void close() {
        // shutdown refuses new tasks but lets queued and running ones finish, with up to 5 seconds
        // allowed for them.
        executor.shutdown();
        try {
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                // If tasks are still running after the wait, they are interrupted and anything
                // still queued is discarded.
                executor.shutdownNow();
            }
        } catch (final InterruptedException ex) {
            executor.shutdownNow();
            // Restores the interrupt flag that awaitTermination cleared, so the caller can still
            // see the interruption.
            Thread.currentThread().interrupt();
        } finally {
            // Closing in finally releases the pool even when the wait is interrupted; the isClosed
            // check lets close run more than once.
            if (!dataSource.isClosed()) {
                dataSource.close();
            }
        }
    }

    /**
     * Returns the leaderboard cache backing this repository.
     *
     * @return leaderboard cache for rank and top-player reads
     */
    public @NotNull LeaderboardCache getLeaderboardCache() {
        // Returns the live instance used by this repository, not a copy.
        return leaderboardCache;
    }

    private @NotNull CompletableFuture<Void> runAsync(@NotNull final Runnable action) {
        // Tasks never run on the common fork-join pool. A full queue, or a call made after close,
        // makes execute throw RejectedExecutionException straight to the caller instead of failing
        // the future.
        return CompletableFuture.runAsync(action, executor);
    }

    private <T> @NotNull CompletableFuture<T> supplyAsync(@NotNull final Supplier<T> supplier) {
        return CompletableFuture.supplyAsync(supplier, executor);
    }

    /**
     * Reads columns by name, so the dialect's player select must return every column listed here.
     */
    private static @NotNull PlayerStats mapPlayerStats(@NotNull final ResultSet rs) throws SQLException {
        return new PlayerStats(
                UUID.fromString(rs.getString("uuid")),
                rs.getString("last_known_name"),
                rs.getInt("kills"),
                rs.getInt("deaths"),
                rs.getInt("round_wins"),
                rs.getInt("round_losses"),
                rs.getInt("round_draws"),
                rs.getInt("match_wins"),
                rs.getInt("matches_played"),
                rs.getInt("wool_placed"),
                rs.getInt("points"),
                rs.getString("favorite_kit"));
    }

    /**
     * Leading and trailing whitespace is trimmed and the result is capped at 16 characters; for
     * example, "  Steve  " becomes "Steve", and a blank name becomes the fallback name.
     */
    private static @NotNull String sanitizePlayerName(@NotNull final String playerName) {
        Objects.requireNonNull(playerName, "playerName");
        final String trimmed = playerName.trim();
        if (trimmed.isEmpty()) {
            return UNKNOWN_PLAYER_NAME;
        }
        return trimmed.length() > 16 ? trimmed.substring(0, 16) : trimmed;
    }

    private static @NotNull ExecutorService createBoundedExecutor(@NotNull final SqlDialect dialect,
                                                                  final int maxPoolSize) {
        // SQLite always gets one thread; other dialects clamp the request into 1 to 8, so 12 gives
        // 8 and 0 gives 1.
        final int threads = dialect == SqlDialect.SQLITE
                ? 1
                : Math.clamp(maxPoolSize, 1, 8);
        // The counter belongs to this executor, so its threads are numbered 1, 2 and so on.
        final AtomicInteger threadIndex = new AtomicInteger(1);
        final ThreadFactory factory = runnable -> {
            final Thread thread = new Thread(
                    runnable,
                    "BattleBox1920-Storage-" + threadIndex.getAndIncrement());
            // Daemon threads do not keep the JVM alive if close is never called.
            thread.setDaemon(true);
            return thread;
        };
        // Core and maximum sizes are equal, so the pool stays fixed; at most 4096 tasks can wait
        // in the queue before submissions are rejected.
        return new ThreadPoolExecutor(
                threads,
                threads,
                0L,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(4096),
                factory);
    }
}
