package io.github.meldevio.battlebox1920.storage;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import io.github.meldevio.battlebox1920.config.BattleBoxConfig;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Factory and lifecycle holder for the async SQL stats repository.
 */
public final class StorageManager {

    private final BattleBoxConfig.StorageConfig config;
    private final Path dataFolder;
    private final @Nullable Logger logger;
    private final Duration leaderboardCacheTtl;

    private @Nullable SqlStatsRepository repository;

    /**
     * Creates a storage manager for the provided configuration.
     *
     * @param config parsed storage configuration
     * @param dataFolder plugin data folder
     * @param logger optional plugin logger
     */
    public StorageManager(@NotNull final BattleBoxConfig.StorageConfig config,
                          @NotNull final Path dataFolder,
                          @Nullable final Logger logger) {
        this(config, dataFolder, logger, LeaderboardCache.DEFAULT_TTL);
    }

    /**
     * Creates a storage manager with a configurable leaderboard cache TTL.
     *
     * @param config parsed storage configuration
     * @param dataFolder plugin data folder
     * @param logger optional plugin logger
     * @param leaderboardCacheTtl cache lifetime for leaderboard data
     */
    public StorageManager(@NotNull final BattleBoxConfig.StorageConfig config,
                          @NotNull final Path dataFolder,
                          @Nullable final Logger logger,
                          @NotNull final Duration leaderboardCacheTtl) {
        this.config = Objects.requireNonNull(config, "config");
        this.dataFolder = Objects.requireNonNull(dataFolder, "dataFolder");
        this.logger = logger;
        this.leaderboardCacheTtl = Objects.requireNonNull(leaderboardCacheTtl, "leaderboardCacheTtl");
    }

    /**
     * Opens pools and initializes the schema.
     *
     * @return a future completing when storage is ready
     */
    public @NotNull CompletableFuture<Void> start() {
        final SqlDialect dialect = SqlDialect.fromStorageType(config.type());
        final HikariConfig hikari = new HikariConfig();
        dialect.configureHikari(hikari, config, dataFolder);

        final HikariDataSource dataSource = new HikariDataSource(hikari);
        // SQLite is pinned to one worker here as well. Other dialects pass poolSize, which the
        // repository still clamps to 1..8.
        final int executorThreads = dialect == SqlDialect.SQLITE ? 1 : config.poolSize();
        final LeaderboardCache cache = new LeaderboardCache(leaderboardCacheTtl);
        final SqlStatsRepository repo = new SqlStatsRepository(dataSource, dialect, executorThreads, cache);
        // Published before initialization finishes, so getRepository and stop work even while the
        // schema is still being created or after it failed.
        repository = repo;

        // whenComplete only logs. The returned future still fails if schema creation failed, so
        // callers must handle that themselves. With a null logger nothing is reported.
        return repo.initialize().whenComplete((ignored, error) -> {
            if (error != null && logger != null) {
                logger.log(Level.SEVERE, "Failed to initialize " + dialect + " storage schema", error);
            } else if (logger != null) {
                logger.info("Initialized " + dialect + " stats repository.");
            }
        });
    }

    /**
     * Returns the active repository.
     *
     * @return repository instance
     * @throws IllegalStateException when storage has not started yet
     */
    public @NotNull StatsRepository getRepository() {
        if (repository == null) {
            throw new IllegalStateException("StorageManager has not been started yet.");
        }
        return repository;
    }

    /**
     * Returns the leaderboard cache backing the active repository.
     *
     * @return cache instance
     * @throws IllegalStateException when storage has not started yet
     */
    public @NotNull LeaderboardCache getLeaderboardCache() {
        if (repository == null) {
            throw new IllegalStateException("StorageManager has not been started yet.");
        }
        return repository.getLeaderboardCache();
    }

    /**
     * Shuts down storage resources.
     */
    public void stop() {
        if (repository != null) {
            repository.close();
            // Cleared after closing, so a second stop() does nothing and later getRepository calls
            // throw until start() runs again.
            repository = null;
        }
    }
}
