/*
 * Maps each storage backend to its JDBC URL, HikariCP pool settings and the SQL text for one
 * player-statistics table, bb_player_stats. fromStorageType picks a constant. configureHikari
 * fills a HikariConfig and calls buildJdbcUrl itself. schemaStatements gives the DDL that must run
 * before the upsert and select strings are used. SQLite and PostgreSQL share the ON CONFLICT
 * upsert form, while MySQL and MariaDB share ON DUPLICATE KEY UPDATE and a single CREATE TABLE
 * with inline indexes. Round and match upserts add the bound numbers to the stored counters, so
 * callers pass per-event deltas, not totals.
 */
package io.github.meldevio.battlebox1920.storage;

import com.zaxxer.hikari.HikariConfig;

import io.github.meldevio.battlebox1920.config.BattleBoxConfig;
import io.github.meldevio.battlebox1920.config.StorageType;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public enum SqlDialect {
    SQLITE {
        @Override
        public @NotNull String buildJdbcUrl(@NotNull final BattleBoxConfig.StorageConfig config, @NotNull final Path dataFolder) {
            Objects.requireNonNull(config, "config");
            Objects.requireNonNull(dataFolder, "dataFolder");
            // The database file name is fixed, and the path is made absolute so the URL does not
            // depend on the process working directory.
            final Path dbPath = dataFolder.resolve("battlebox1920.db").toAbsolutePath();
            return "jdbc:sqlite:" + dbPath;
        }

        @Override
        public void configureHikari(
                @NotNull final HikariConfig hikari,
                @NotNull final BattleBoxConfig.StorageConfig config,
                @NotNull final Path dataFolder
        ) {
            try {
                // The directory is created before the URL is set so the database file's parent
                // exists when the pool opens its first connection; a failure is rethrown unchecked
                // and aborts configuration.
                Files.createDirectories(dataFolder);
            } catch (final IOException ex) {
                throw new UncheckedIOException("Failed to create SQLite data directory: " + dataFolder, ex);
            }
            hikari.setPoolName("BattleBox1920-SQLite");
            setDriverIfPresent(hikari, "org.sqlite.JDBC");
            hikari.setJdbcUrl(buildJdbcUrl(config, dataFolder));
            // One connection only, so all statements queue for the same connection instead of
            // contending for the single SQLite writer lock.
            hikari.setMaximumPoolSize(1);
            hikari.setMinimumIdle(1);
            // The init SQL runs on every new connection: WAL journaling, a 5000 ms wait on a
            // locked database before failing, and foreign key enforcement, which SQLite keeps per
            // connection.
            hikari.setConnectionInitSql("PRAGMA journal_mode=WAL; PRAGMA busy_timeout=5000; PRAGMA foreign_keys=ON;");
        }

        @Override
        public @NotNull List<String> schemaStatements() {
            // Indexes are separate statements because SQLite's CREATE TABLE has no inline INDEX
            // clause; every statement uses IF NOT EXISTS, so running the list at each start is
            // harmless.
            return List.of(
                    """
                            CREATE TABLE IF NOT EXISTS bb_player_stats (
                                uuid VARCHAR(36) NOT NULL PRIMARY KEY,
                                last_known_name VARCHAR(16) NOT NULL,
                                kills INT NOT NULL DEFAULT 0,
                                deaths INT NOT NULL DEFAULT 0,
                                round_wins INT NOT NULL DEFAULT 0,
                                round_losses INT NOT NULL DEFAULT 0,
                                round_draws INT NOT NULL DEFAULT 0,
                                match_wins INT NOT NULL DEFAULT 0,
                                matches_played INT NOT NULL DEFAULT 0,
                                wool_placed INT NOT NULL DEFAULT 0,
                                points INT NOT NULL DEFAULT 0,
                                favorite_kit VARCHAR(64)
                            )
                            """,
                    "CREATE INDEX IF NOT EXISTS idx_bb_stats_points ON bb_player_stats (points DESC)",
                    "CREATE INDEX IF NOT EXISTS idx_bb_stats_kills ON bb_player_stats (kills DESC)",
                    "CREATE INDEX IF NOT EXISTS idx_bb_stats_match_wins ON bb_player_stats (match_wins DESC)",
                    "CREATE INDEX IF NOT EXISTS idx_bb_stats_round_wins ON bb_player_stats (round_wins DESC)",
                    "CREATE INDEX IF NOT EXISTS idx_bb_stats_wool_placed ON bb_player_stats (wool_placed DESC)"
            );
        }

        @Override
        public @NotNull String upsertPlayerNameSql() {
            // A new uuid gets a row with every counter at its default 0; an existing uuid only has
            // its name refreshed, and its counters stay as they were.
            return """
                    INSERT INTO bb_player_stats (uuid, last_known_name)
                    VALUES (?, ?)
                    ON CONFLICT(uuid) DO UPDATE SET
                        last_known_name = excluded.last_known_name
                    """;
        }

        @Override
        public @NotNull String upsertRoundResultSql() {
            // Parameters bind in the column order shown: uuid, name, then seven deltas. excluded
            // is the row the insert proposed, so stored kills 10 with a bound 3 becomes 13, while
            // a first insert simply stores 3.
            return """
                    INSERT INTO bb_player_stats (
                        uuid, last_known_name, kills, deaths, round_wins, round_losses, round_draws, wool_placed, points
                    ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
                    ON CONFLICT(uuid) DO UPDATE SET
                        last_known_name = excluded.last_known_name,
                        kills = bb_player_stats.kills + excluded.kills,
                        deaths = bb_player_stats.deaths + excluded.deaths,
                        round_wins = bb_player_stats.round_wins + excluded.round_wins,
                        round_losses = bb_player_stats.round_losses + excluded.round_losses,
                        round_draws = bb_player_stats.round_draws + excluded.round_draws,
                        wool_placed = bb_player_stats.wool_placed + excluded.wool_placed,
                        points = bb_player_stats.points + excluded.points
                    """;
        }

        @Override
        public @NotNull String upsertMatchResultSql() {
            // Both counters are increments; binding match_wins 0 and matches_played 1 records a
            // played match without a win.
            return """
                    INSERT INTO bb_player_stats (uuid, last_known_name, match_wins, matches_played)
                    VALUES (?, ?, ?, ?)
                    ON CONFLICT(uuid) DO UPDATE SET
                        last_known_name = excluded.last_known_name,
                        match_wins = bb_player_stats.match_wins + excluded.match_wins,
                        matches_played = bb_player_stats.matches_played + excluded.matches_played
                    """;
        }

        @Override
        public @NotNull String upsertFavoriteKitSql() {
            // Unlike the counters, favorite_kit is overwritten, not added to; the name is used
            // only when the row is first inserted and is not refreshed on conflict.
            return """
                    INSERT INTO bb_player_stats (uuid, last_known_name, favorite_kit)
                    VALUES (?, ?, ?)
                    ON CONFLICT(uuid) DO UPDATE SET
                        favorite_kit = excluded.favorite_kit
                    """;
        }
    },

    MYSQL {
        @Override
        public @NotNull String buildJdbcUrl(@NotNull final BattleBoxConfig.StorageConfig config, @NotNull final Path dataFolder) {
            Objects.requireNonNull(config, "config");
            // Remote backends ignore dataFolder; the URL carries only host, port and database,
            // with no extra parameters.
            return "jdbc:mysql://" + config.host() + ":" + config.port() + "/" + config.database();
        }

        @Override
        public void configureHikari(
                @NotNull final HikariConfig hikari,
                @NotNull final BattleBoxConfig.StorageConfig config,
                @NotNull final Path dataFolder
        ) {
            configureRemotePool(hikari, config, "BattleBox1920-MySQL", "com.mysql.cj.jdbc.Driver", dataFolder);
            // Only MySQL gets these driver properties: a client-side cache of up to 250 prepared
            // statements, each at most 2048 characters of SQL, plus server-side prepared
            // statements.
            hikari.addDataSourceProperty("cachePrepStmts", "true");
            hikari.addDataSourceProperty("prepStmtCacheSize", "250");
            hikari.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
            hikari.addDataSourceProperty("useServerPrepStmts", "true");
        }

        @Override
        public @NotNull List<String> schemaStatements() {
            return mysqlStyleSchema();
        }

        @Override
        public @NotNull String upsertPlayerNameSql() {
            return mysqlUpsertPlayerNameSql();
        }

        @Override
        public @NotNull String upsertRoundResultSql() {
            return mysqlUpsertRoundResultSql();
        }

        @Override
        public @NotNull String upsertMatchResultSql() {
            return mysqlUpsertMatchResultSql();
        }

        @Override
        public @NotNull String upsertFavoriteKitSql() {
            return mysqlUpsertFavoriteKitSql();
        }
    },

    MARIADB {
        @Override
        public @NotNull String buildJdbcUrl(@NotNull final BattleBoxConfig.StorageConfig config, @NotNull final Path dataFolder) {
            Objects.requireNonNull(config, "config");
            return "jdbc:mariadb://" + config.host() + ":" + config.port() + "/" + config.database();
        }

        @Override
        public void configureHikari(
                @NotNull final HikariConfig hikari,
                @NotNull final BattleBoxConfig.StorageConfig config,
                @NotNull final Path dataFolder
        ) {
            // MariaDB uses the shared remote pool settings with no driver-specific properties.
            configureRemotePool(hikari, config, "BattleBox1920-MariaDB", "org.mariadb.jdbc.Driver", dataFolder);
        }

        @Override
        public @NotNull List<String> schemaStatements() {
            // MariaDB accepts the same inline INDEX syntax and VALUES() upsert form as MySQL, so
            // it reuses the shared MySQL-style text.
            return mysqlStyleSchema();
        }

        @Override
        public @NotNull String upsertPlayerNameSql() {
            return SqlDialect.mysqlUpsertPlayerNameSql();
        }

        @Override
        public @NotNull String upsertRoundResultSql() {
            return SqlDialect.mysqlUpsertRoundResultSql();
        }

        @Override
        public @NotNull String upsertMatchResultSql() {
            return SqlDialect.mysqlUpsertMatchResultSql();
        }

        @Override
        public @NotNull String upsertFavoriteKitSql() {
            return SqlDialect.mysqlUpsertFavoriteKitSql();
        }
    },

    POSTGRESQL {
        @Override
        public @NotNull String buildJdbcUrl(@NotNull final BattleBoxConfig.StorageConfig config, @NotNull final Path dataFolder) {
            Objects.requireNonNull(config, "config");
            return "jdbc:postgresql://" + config.host() + ":" + config.port() + "/" + config.database();
        }

        @Override
        public void configureHikari(
                @NotNull final HikariConfig hikari,
                @NotNull final BattleBoxConfig.StorageConfig config,
                @NotNull final Path dataFolder
        ) {
            configureRemotePool(hikari, config, "BattleBox1920-PostgreSQL", "org.postgresql.Driver", dataFolder);
        }

        @Override
        public @NotNull List<String> schemaStatements() {
            // PostgreSQL accepts CREATE INDEX IF NOT EXISTS and ON CONFLICT ... DO UPDATE with
            // excluded, so every statement is taken from SQLITE unchanged.
            return SQLITE.schemaStatements();
        }

        @Override
        public @NotNull String upsertPlayerNameSql() {
            return SQLITE.upsertPlayerNameSql();
        }

        @Override
        public @NotNull String upsertRoundResultSql() {
            return SQLITE.upsertRoundResultSql();
        }

        @Override
        public @NotNull String upsertMatchResultSql() {
            return SQLITE.upsertMatchResultSql();
        }

        @Override
        public @NotNull String upsertFavoriteKitSql() {
            return SQLITE.upsertFavoriteKitSql();
        }
    };

    public static @NotNull SqlDialect fromStorageType(@NotNull final StorageType type) {
        Objects.requireNonNull(type, "type");
        // The switch expression has no default, so adding a StorageType constant without a
        // matching case fails to compile instead of silently choosing a dialect.
        return switch (type) {
            case SQLITE -> SQLITE;
            case MYSQL -> MYSQL;
            case MARIADB -> MARIADB;
            case POSTGRESQL -> POSTGRESQL;
        };
    }

    public abstract @NotNull String buildJdbcUrl(
            @NotNull BattleBoxConfig.StorageConfig config,
            @NotNull Path dataFolder
    );

    /**
     * Implementations set the pool name, driver, URL and sizes; the SQLite one also creates
     * dataFolder and throws UncheckedIOException when that fails.
     */
    public abstract void configureHikari(
            @NotNull HikariConfig hikari,
            @NotNull BattleBoxConfig.StorageConfig config,
            @NotNull Path dataFolder
    );

    /**
     * Statements are meant to run in list order, since the index statements for SQLite need the
     * table to exist first.
     */
    public abstract @NotNull List<String> schemaStatements();

    public abstract @NotNull String upsertPlayerNameSql();

    public abstract @NotNull String upsertRoundResultSql();

    public abstract @NotNull String upsertMatchResultSql();

    public abstract @NotNull String upsertFavoriteKitSql();

    /**
     * The uuid is the primary key, so this yields zero or one row; a missing row means the player
     * has never been written.
     */
    public @NotNull String selectPlayerSql() {
        return """
                SELECT uuid, last_known_name, kills, deaths, round_wins, round_losses, round_draws,
                       match_wins, matches_played, wool_placed, points, favorite_kit
                FROM bb_player_stats
                WHERE uuid = ?
                """;
    }

    public @NotNull String topPlayersSql(@NotNull final LeaderboardMetric metric) {
        // The column name is spliced into the text because identifiers cannot be bound as ?
        // parameters; only the row limit is bound. Ties on the metric are ordered by uuid
        // ascending so the order is stable.
        final String col = Objects.requireNonNull(metric, "metric").columnName();
        return "SELECT uuid, last_known_name, " + col + " AS metric_value FROM bb_player_stats "
                + "ORDER BY " + col + " DESC, uuid ASC LIMIT ?";
    }

    public @NotNull String selectMetricValueSql(@NotNull final LeaderboardMetric metric) {
        final String col = Objects.requireNonNull(metric, "metric").columnName();
        // Returns no row when the uuid has no stats row.
        return "SELECT " + col + " AS metric_value FROM bb_player_stats WHERE uuid = ?";
    }

    public @NotNull String countPlayersAheadSql(@NotNull final LeaderboardMetric metric) {
        final String col = Objects.requireNonNull(metric, "metric").columnName();
        // Rank is 1 plus the players ranked ahead under the same order as topPlayersSql: a higher
        // value, or an equal value with a smaller uuid. Bind value, value, uuid. With values 50,
        // 40 (uuid a) and 40 (uuid b), querying b counts 2 rows and gives rank 3.
        return "SELECT 1 + COUNT(*) AS player_rank FROM bb_player_stats "
                + "WHERE " + col + " > ? OR (" + col + " = ? AND uuid < ?)";
    }

    protected void configureRemotePool(
            @NotNull final HikariConfig hikari,
            @NotNull final BattleBoxConfig.StorageConfig config,
            @NotNull final String poolName,
            @NotNull final String driverClassName,
            @NotNull final Path dataFolder
    ) {
        // A configured pool size below 1 is raised to 1. Minimum idle is capped at 2, so size 10
        // keeps 2 idle connections while size 1 keeps 1.
        final int poolSize = Math.max(1, config.poolSize());
        hikari.setPoolName(poolName);
        setDriverIfPresent(hikari, driverClassName);
        hikari.setJdbcUrl(buildJdbcUrl(config, dataFolder));
        hikari.setUsername(config.username());
        hikari.setPassword(config.password());
        hikari.setMaximumPoolSize(poolSize);
        hikari.setMinimumIdle(Math.min(2, poolSize));
    }

    private static void setDriverIfPresent(@NotNull final HikariConfig hikari, @NotNull final String driverClassName) {
        try {
            // initialize=false checks only that the class is on this class loader without running
            // its static initializer. When it is missing, the driver class name stays unset and
            // Hikari resolves a driver from the JDBC URL.
            Class.forName(driverClassName, false, SqlDialect.class.getClassLoader());
            hikari.setDriverClassName(driverClassName);
        } catch (final ClassNotFoundException ignored) {
            // Driver class not available; leave the driver class name unset.
        }
    }

    private static @NotNull List<String> mysqlStyleSchema() {
        // One statement holds the table and its five descending indexes; because of IF NOT EXISTS,
        // the indexes are created only together with a new table.
        return List.of(
                """
                        CREATE TABLE IF NOT EXISTS bb_player_stats (
                            uuid VARCHAR(36) NOT NULL PRIMARY KEY,
                            last_known_name VARCHAR(16) NOT NULL,
                            kills INT NOT NULL DEFAULT 0,
                            deaths INT NOT NULL DEFAULT 0,
                            round_wins INT NOT NULL DEFAULT 0,
                            round_losses INT NOT NULL DEFAULT 0,
                            round_draws INT NOT NULL DEFAULT 0,
                            match_wins INT NOT NULL DEFAULT 0,
                            matches_played INT NOT NULL DEFAULT 0,
                            wool_placed INT NOT NULL DEFAULT 0,
                            points INT NOT NULL DEFAULT 0,
                            favorite_kit VARCHAR(64),
                            INDEX idx_bb_stats_points (points DESC),
                            INDEX idx_bb_stats_kills (kills DESC),
                            INDEX idx_bb_stats_match_wins (match_wins DESC),
                            INDEX idx_bb_stats_round_wins (round_wins DESC),
                            INDEX idx_bb_stats_wool_placed (wool_placed DESC)
                        )
                        """
        );
    }

    private static @NotNull String mysqlUpsertPlayerNameSql() {
        // The duplicate key is the uuid primary key; VALUES(col) is the value this insert would
        // have stored, so only the name changes on an existing row.
        return """
                INSERT INTO bb_player_stats (uuid, last_known_name)
                VALUES (?, ?)
                ON DUPLICATE KEY UPDATE
                    last_known_name = VALUES(last_known_name)
                """;
    }

    private static @NotNull String mysqlUpsertRoundResultSql() {
        // On the right side, an unqualified column is the stored value, so stored kills 10 plus
        // VALUES(kills) 3 gives 13; the row's name is also refreshed.
        return """
                INSERT INTO bb_player_stats (
                    uuid, last_known_name, kills, deaths, round_wins, round_losses, round_draws, wool_placed, points
                ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
                ON DUPLICATE KEY UPDATE
                    last_known_name = VALUES(last_known_name),
                    kills = kills + VALUES(kills),
                    deaths = deaths + VALUES(deaths),
                    round_wins = round_wins + VALUES(round_wins),
                    round_losses = round_losses + VALUES(round_losses),
                    round_draws = round_draws + VALUES(round_draws),
                    wool_placed = wool_placed + VALUES(wool_placed),
                    points = points + VALUES(points)
                """;
    }

    private static @NotNull String mysqlUpsertMatchResultSql() {
        // Same increment rule as the round upsert, applied to match_wins and matches_played.
        return """
                INSERT INTO bb_player_stats (uuid, last_known_name, match_wins, matches_played)
                VALUES (?, ?, ?, ?)
                ON DUPLICATE KEY UPDATE
                    last_known_name = VALUES(last_known_name),
                    match_wins = match_wins + VALUES(match_wins),
                    matches_played = matches_played + VALUES(matches_played)
                """;
    }

    private static @NotNull String mysqlUpsertFavoriteKitSql() {
        // favorite_kit is replaced on conflict, and the stored name is kept.
        return """
                INSERT INTO bb_player_stats (uuid, last_known_name, favorite_kit)
                VALUES (?, ?, ?)
                ON DUPLICATE KEY UPDATE
                    favorite_kit = VALUES(favorite_kit)
                """;
    }
}
