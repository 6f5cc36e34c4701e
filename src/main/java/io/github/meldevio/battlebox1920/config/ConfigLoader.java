/*
 * Turns YAML into a BattleBoxConfig without throwing for bad content. The stream overload parses
 * the YAML and hands the root to the section overload; any read or parse failure yields the full
 * defaults. The section overload reads each key with its value from BattleBoxConfig.defaults() as
 * fallback. A missing section returns the whole default sub-record, and an out-of-range or unknown
 * value is replaced by its default. Every replacement goes through warnInvalid, which stays silent
 * when no logger was given.
 */
package io.github.meldevio.battlebox1920.config;

import io.github.meldevio.battlebox1920.config.BattleBoxConfig.ArenaResetConfig;
import io.github.meldevio.battlebox1920.config.BattleBoxConfig.RejoinConfig;
import io.github.meldevio.battlebox1920.config.BattleBoxConfig.RulesConfig;
import io.github.meldevio.battlebox1920.config.BattleBoxConfig.StorageConfig;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Objects;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ConfigLoader {

    /**
     * Null means warnings are dropped; both warning paths check for it.
     */
    private final @Nullable Logger logger;

    public ConfigLoader() {
        this(null);
    }

    public ConfigLoader(@Nullable Logger logger) {
        this.logger = logger;
    }

    /** Loads the configuration from a YAML input stream, falling back to defaults on any error. */
    public @NotNull BattleBoxConfig load(@NotNull InputStream inputStream) {
        // Checked before the try, so a null stream throws instead of falling back to defaults.
        Objects.requireNonNull(inputStream, "inputStream");
        // Closing the reader also closes the caller's stream. The catch covers both I/O and YAML
        // syntax errors, and then returns defaults for every field rather than a partial result.
        try (Reader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.load(reader);
            return load(yaml);
        } catch (Exception ex) {
            if (logger != null) {
                logger.warning("Failed to read configuration stream; falling back to defaults: " + ex.getMessage());
            }
            return BattleBoxConfig.defaults();
        }
    }

    /** Loads and validates config from a Bukkit configuration section. */
    public @NotNull BattleBoxConfig load(@NotNull ConfigurationSection root) {
        // A null root throws; only the stream overload turns errors into defaults.
        Objects.requireNonNull(root, "root");

        // One defaults instance supplies the fallback for every field below.
        BattleBoxConfig defaults = BattleBoxConfig.defaults();

        // Enum names are matched case-insensitively after trimming, so " multi_arena " becomes
        // MULTI_ARENA.
        ServerMode serverMode = parseEnum(
                root.getString("server-mode"),
                ServerMode.class,
                defaults.serverMode(),
                "server-mode"
        );

        GameModeType gameMode = parseEnum(
                root.getString("game-mode"),
                GameModeType.class,
                defaults.gameMode(),
                "game-mode"
        );

        // An absent section gives the whole default sub-record. A present section falls back only
        // for the keys it lacks or gets wrong.
        RulesConfig rules = loadRules(root.getConfigurationSection("rules"), defaults.rules());
        ArenaResetConfig arenaReset = loadArenaReset(root.getConfigurationSection("arena-reset"), defaults.arenaReset());
        StorageConfig storage = loadStorage(root.getConfigurationSection("storage"), defaults.storage());

        boolean bstatsEnabled = root.getBoolean("bstats-enabled", defaults.bstatsEnabled());
        RejoinConfig rejoin = loadRejoin(root.getConfigurationSection("rejoin"), defaults.rejoin());
        // The update checker flag is nested under update-checker.enabled, while bstats-enabled is
        // a top-level key. A missing section keeps the default true.
        ConfigurationSection updateSec = root.getConfigurationSection("update-checker");
        boolean updateCheckerEnabled = updateSec != null
                ? updateSec.getBoolean("enabled", defaults.updateCheckerEnabled())
                : defaults.updateCheckerEnabled();

        return new BattleBoxConfig(
                serverMode,
                gameMode,
                rules,
                arenaReset,
                storage,
                bstatsEnabled,
                rejoin,
                updateCheckerEnabled
        );
    }

    private @NotNull RejoinConfig loadRejoin(
            @Nullable ConfigurationSection section,
            @NotNull RejoinConfig defaults
    ) {
        // No section means no per-key checks and no warnings.
        if (section == null) {
            return defaults;
        }
        return new RejoinConfig(
                section.getBoolean("enabled", defaults.enabled()),
                positiveInt(section, "grace-seconds", defaults.graceSeconds()),
                section.getBoolean("auto-rejoin-on-connect", defaults.autoRejoinOnConnect())
        );
    }

    private @NotNull RulesConfig loadRules(
            @Nullable ConfigurationSection section,
            @NotNull RulesConfig defaults
    ) {
        if (section == null) {
            return defaults;
        }

        // Argument order must match the RulesConfig components, because the constructor is
        // positional.
        return new RulesConfig(
                positiveInt(section, "team-size", defaults.teamSize()),
                positiveInt(section, "rounds", defaults.rounds()),
                positiveInt(section, "round-duration-seconds", defaults.roundDurationSeconds()),
                nonNegativeInt(section, "kit-selection-seconds", defaults.kitSelectionSeconds()),
                nonNegativeInt(section, "points-per-kill", defaults.pointsPerKill()),
                nonNegativeInt(section, "points-round-win-split", defaults.pointsRoundWinSplit()),
                nonNegativeInt(section, "points-round-draw-split", defaults.pointsRoundDrawSplit()),
                parseEnum(
                        section.getString("default-center-material"),
                        CenterMaterialType.class,
                        defaults.defaultCenterMaterial(),
                        "rules.default-center-material"
                ),
                section.getBoolean("end-round-on-team-wipe", defaults.endRoundOnTeamWipe()),
                section.getBoolean("fall-damage", defaults.fallDamage())
        );
    }

    private @NotNull ArenaResetConfig loadArenaReset(
            @Nullable ConfigurationSection section,
            @NotNull ArenaResetConfig defaults
    ) {
        if (section == null) {
            return defaults;
        }

        return new ArenaResetConfig(
                parseEnum(
                        section.getString("strategy"),
                        ArenaResetStrategyType.class,
                        defaults.strategy(),
                        "arena-reset.strategy"
                )
        );
    }

    private @NotNull StorageConfig loadStorage(
            @Nullable ConfigurationSection section,
            @NotNull StorageConfig defaults
    ) {
        if (section == null) {
            return defaults;
        }

        // host and database are trimmed and fall back silently when blank. username and password
        // are taken as written, with no trim or blank check.
        return new StorageConfig(
                parseEnum(
                        section.getString("type"),
                        StorageType.class,
                        defaults.type(),
                        "storage.type"
                ),
                nonBlankString(section.getString("host"), defaults.host()),
                portInt(section, "port", defaults.port()),
                nonBlankString(section.getString("database"), defaults.database()),
                section.getString("username", defaults.username()),
                section.getString("password", defaults.password()),
                positiveInt(section, "pool-size", defaults.poolSize())
        );
    }

    /**
     * An absent key yields the fallback, which passes because every default here is positive. Zero
     * and negatives are rejected: team-size 0 logs a warning and gives 4.
     */
    private int positiveInt(@NotNull ConfigurationSection section, @NotNull String path, int fallback) {
        int value = section.getInt(path, fallback);
        if (value <= 0) {
            warnInvalid(path, String.valueOf(value), String.valueOf(fallback));
            return fallback;
        }
        return value;
    }

    /**
     * Zero is accepted. A negative value such as points-per-kill -5 logs a warning and gives 15.
     */
    private int nonNegativeInt(@NotNull ConfigurationSection section, @NotNull String path, int fallback) {
        int value = section.getInt(path, fallback);
        if (value < 0) {
            warnInvalid(path, String.valueOf(value), String.valueOf(fallback));
            return fallback;
        }
        return value;
    }

    /**
     * Accepts 1..65535. For example, 70000 logs a warning and gives 3306.
     */
    private int portInt(@NotNull ConfigurationSection section, @NotNull String path, int fallback) {
        int value = section.getInt(path, fallback);
        if (value < 1 || value > 65535) {
            warnInvalid(path, String.valueOf(value), String.valueOf(fallback));
            return fallback;
        }
        return value;
    }

    /**
     * Null or whitespace-only input falls back without a warning. Other input is trimmed, so " db
     * " becomes "db".
     */
    private @NotNull String nonBlankString(@Nullable String value, @NotNull String fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        return value.trim();
    }

    private <E extends Enum<E>> @NotNull E parseEnum(
            @Nullable String raw,
            @NotNull Class<E> enumClass,
            @NotNull E fallback,
            @NotNull String path
    ) {
        // An absent or blank value is treated as unset, with no warning.
        if (raw == null || raw.isBlank()) {
            return fallback;
        }

        // Locale.ROOT keeps upper-casing independent of the server locale; under some locales, a
        // lowercase i would otherwise map to a different capital.
        String normalized = raw.trim().toUpperCase(Locale.ROOT);
        try {
            return Enum.valueOf(enumClass, normalized);
        } catch (IllegalArgumentException ex) {
            // The warning shows the untrimmed text as the user wrote it.
            warnInvalid(path, raw, fallback.name());
            return fallback;
        }
    }

    /**
     * Shared by all validators so every rejected value is reported in one format.
     */
    private void warnInvalid(@NotNull String path, @NotNull String value, @NotNull String fallback) {
        if (logger == null) {
            return;
        }
        logger.warning("Invalid configuration value '" + value + "' for '" + path + "'; using default '"
                + fallback + "'.");
    }
}
