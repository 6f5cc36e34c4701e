/*
 * Holds every plugin setting as a tree of records: the top level holds server mode, game mode and
 * two feature flags, and groups rules, arena reset, storage and rejoin settings into nested
 * records. The compact constructors only reject null references; range checks on the numbers are
 * done by ConfigLoader before it builds these records. defaults() is the single source of fallback
 * values, and ConfigLoader applies it key by key. The shorter constructors fill trailing
 * components with the same values defaults() uses.
 */
package io.github.meldevio.battlebox1920.config;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Immutable configuration object for BattleBox1920.
 * <p>
 * All values have validated defaults so the plugin can start even when
 * {@code config.yml} parsing fails or a field is missing.
 */
public record BattleBoxConfig(
        @NotNull ServerMode serverMode,
        @NotNull GameModeType gameMode,
        @NotNull BattleBoxConfig.RulesConfig rules,
        @NotNull BattleBoxConfig.ArenaResetConfig arenaReset,
        @NotNull BattleBoxConfig.StorageConfig storage,
        boolean bstatsEnabled,
        @NotNull BattleBoxConfig.RejoinConfig rejoin,
        boolean updateCheckerEnabled
) {

    /**
     * Seven-argument form that leaves out updateCheckerEnabled and delegates with true, the same
     * value defaults() uses.
     */
    public BattleBoxConfig(@NotNull ServerMode serverMode, @NotNull GameModeType gameMode, @NotNull RulesConfig rules,
                           @NotNull ArenaResetConfig arenaReset, @NotNull StorageConfig storage, boolean bstatsEnabled,
                           @NotNull RejoinConfig rejoin) {
        this(serverMode, gameMode, rules, arenaReset, storage, bstatsEnabled, rejoin, true);
    }

    /**
     * Only reference components are checked; a null throws NullPointerException carrying the
     * component name, while booleans and numbers pass unchecked.
     */
    public BattleBoxConfig {
        Objects.requireNonNull(serverMode, "serverMode");
        Objects.requireNonNull(gameMode, "gameMode");
        Objects.requireNonNull(rules, "rules");
        Objects.requireNonNull(arenaReset, "arenaReset");
        Objects.requireNonNull(storage, "storage");
        Objects.requireNonNull(rejoin, "rejoin");
    }

    /**
     * Builds a new instance on every call; ConfigLoader reads each fallback from here, so a change
     * affects both missing and invalid keys. RulesConfig arguments are positional: team size 4, 3
     * rounds, 60-second rounds, 15 kit seconds, 15 per kill, 160 win split and 60 draw split.
     * Storage uses SQLITE, port 3306 and a pool size of 8. Rejoin is enabled with a 60-second
     * grace period.
     */
    public static @NotNull BattleBoxConfig defaults() {
        return new BattleBoxConfig(
                ServerMode.MULTI_ARENA,
                GameModeType.ROUND_ROBIN_4X4,
                new RulesConfig(
                        4,
                        3,
                        60,
                        15,
                        15,
                        160,
                        60,
                        CenterMaterialType.CONCRETE,
                        false,
                        false
                ),
                new ArenaResetConfig(ArenaResetStrategyType.IN_PLACE),
                new StorageConfig(StorageType.SQLITE, "localhost", 3306, "battlebox1920", "root", "", 8),
                true,
                new RejoinConfig(true, 60, true),
                true
        );
    }



    /**
     * When values come from ConfigLoader, teamSize, rounds and roundDurationSeconds are at least
     * 1, and the four later ints are at least 0.
     */
    public record RulesConfig(
            int teamSize,
            int rounds,
            int roundDurationSeconds,
            int kitSelectionSeconds,
            int pointsPerKill,
            int pointsRoundWinSplit,
            int pointsRoundDrawSplit,
            @NotNull CenterMaterialType defaultCenterMaterial,
            boolean endRoundOnTeamWipe,
            boolean fallDamage
    ) {
        /**
         * Eight-argument form that sets endRoundOnTeamWipe and fallDamage to false, matching
         * defaults().
         */
        public RulesConfig(int teamSize, int rounds, int roundDurationSeconds, int kitSelectionSeconds,
                           int pointsPerKill, int pointsRoundWinSplit, int pointsRoundDrawSplit,
                           @NotNull CenterMaterialType defaultCenterMaterial) {
            this(teamSize, rounds, roundDurationSeconds, kitSelectionSeconds,
                    pointsPerKill, pointsRoundWinSplit, pointsRoundDrawSplit,
                    defaultCenterMaterial, false, false);
        }

        public RulesConfig {
            Objects.requireNonNull(defaultCenterMaterial, "defaultCenterMaterial");
        }
    }



    public record ArenaResetConfig(@NotNull ArenaResetStrategyType strategy) {
        public ArenaResetConfig {
            Objects.requireNonNull(strategy, "strategy");
        }
    }



    /**
     * Through ConfigLoader, port lies in 1..65535, poolSize is positive, and host and database are
     * trimmed and non-blank.
     */
    public record StorageConfig(
            @NotNull StorageType type,
            @NotNull String host,
            int port,
            @NotNull String database,
            @NotNull String username,
            @NotNull String password,
            int poolSize
    ) {
        public StorageConfig {
            Objects.requireNonNull(type, "type");
            Objects.requireNonNull(host, "host");
            Objects.requireNonNull(database, "database");
            Objects.requireNonNull(username, "username");
            Objects.requireNonNull(password, "password");
        }
    }

    /**
     * No checks here; ConfigLoader keeps graceSeconds positive.
     */
    public record RejoinConfig(boolean enabled, int graceSeconds, boolean autoRejoinOnConnect) {}
}
