/*
 * Stores arena definitions as one YAML file per arena in a single directory, named after a
 * sanitized id. loadAll lists that directory and sends each .yml file, in sorted path order,
 * through loadFile. Files that fail to load are dropped from the result. save and delete build the
 * same "<id>.yml" name through sanitizeId, and save stores that sanitized id under the "id" key
 * that loadFile reads back. The private read/write helpers map spawns and regions to matching
 * nested keys. Missing or invalid values fall back to defaults instead of failing the load.
 */
package io.github.meldevio.battlebox1920.arena;

import io.github.meldevio.battlebox1920.config.CenterMaterialType;
import io.github.meldevio.battlebox1920.config.GameModeType;
import io.github.meldevio.battlebox1920.core.ErrorLogger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Filesystem-backed persistence layer for arenas using Bukkit native YAML
 * configurations.
 * <p>
 * Stored arenas live as individual files inside a configured directory.
 * {@link #loadAll()} deserializes every arena file into a list.
 */
public final class ArenaRepository {

    /**
     * The constructor does not create this directory. save creates it, and loadAll treats a
     * missing directory as having no arenas.
     */
    private final Path arenasDirectory;
    /**
     * When this is null, every failure is reported through ErrorLogger.global() instead.
     */
    @Nullable
    private final Logger logger;

    public ArenaRepository(@NotNull Path arenasDirectory, @Nullable Logger logger) {
        this.arenasDirectory = Objects.requireNonNull(arenasDirectory, "arenasDirectory");
        this.logger = logger;
    }

    /**
     * Loads every parseable {@code *.yml} arena file from the storage directory.
     * Malformed files are logged and skipped — a single broken arena file never
     * blocks healthy arenas from loading.
     */
    @NotNull
    public List<ArenaDefinition> loadAll() {
        // A missing directory means nothing has been saved yet, so this returns an empty list
        // before Files.list is called on a missing path.
        if (!Files.exists(arenasDirectory)) {
            return List.of();
        }
        // The logger is resolved once, so every per-file failure in this call goes to the same
        // logger.
        ErrorLogger errLog = errorLogger();
        // try-with-resources closes the directory stream, which holds an open directory handle
        // until it is closed.
        try (Stream<Path> stream = Files.list(arenasDirectory)) {
            // Sorting by path fixes the result order, for example "alpha.yml" before "beta.yml",
            // whatever order the filesystem lists entries in.
            return stream
                .filter(path -> Files.isRegularFile(path)
                    && path.getFileName().toString().endsWith(".yml"))
                .sorted()
                .map(file -> {
                    try {
                        // loadFile returns null on its own for unparsable YAML or an empty id, so
                        // the nonNull filter drops both those nulls and the nulls produced by this
                        // catch.
                        return loadFile(file);
                    } catch (Exception ex) {
                        // Per-file failure containment: log via the ErrorLogger,
                        // then return null so the .filter(Objects::nonNull) below drops
                        // this single broken arena. Never propagate — one bad file must
                        // not block healthy arenas from loading.
                        errLog.log("loading arena file " + file, ex);
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .toList();
        } catch (IOException ex) {
            // If the listing itself fails, no arena is returned, even files that could have been
            // read.
            errLog.log("listing arenas directory " + arenasDirectory, ex);
            return List.of();
        }
    }

    /**
     * Resolves the {@link ErrorLogger} to use: one wrapping the injected logger
     * if available, otherwise {@link ErrorLogger#global()}.
     * Never returns {@code null}.
     */
    @NotNull
    private ErrorLogger errorLogger() {
        // A new wrapper is built on every call; loadFile calls this again each time it logs.
        return (logger != null) ? new ErrorLogger(logger) : ErrorLogger.global();
    }

    /**
     * Loads a single arena from the given YAML file path.
     * <p>
     * A malformed or unreadable file is <strong>not</strong> allowed to crash the
     * loader: any I/O or YAML parse failure is logged via the resolved
     * {@link ErrorLogger} and {@code null} is returned, so a single
     * broken arena never blocks healthy arenas from loading.
     *
     * @param file path to the arena YAML file; must be non-null
     * @return the loaded {@link ArenaDefinition}, or {@code null} if the file
     *         could not be parsed or was missing essential fields (id)
     */
    @Nullable
    public ArenaDefinition loadFile(@NotNull Path file) {
        Objects.requireNonNull(file, "file");
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            // Reads and parses the whole file at once, so a syntax error anywhere rejects the
            // entire arena.
            yaml.load(file.toFile());
        } catch (IOException | InvalidConfigurationException ex) {
            errorLogger().log("loading malformed arena YAML file " + file, ex);
            return null;
        }
        // The filename gives the fallback id, for example "Castle.yml" becomes "Castle" and is
        // then sanitized to "castle".
        String fallbackId = stripYmlExtension(file.getFileName().toString());
        // An explicit "id" key takes priority over the filename. Either source is sanitized, so
        // "My Arena!" becomes "myarena".
        String id = sanitizeId(yaml.getString("id", fallbackId));
        // An id that sanitizes to nothing, such as "!!!", skips the arena without logging
        // anything.
        if (id.isEmpty()) {
            return null;
        }

        String displayName = yaml.getString("display-name", id);
        // If the key is absent, the arena is assigned to a world named "world".
        String worldName = yaml.getString("world", "world");
        boolean wholeWorld = yaml.getBoolean("whole-world", false);
        boolean enabled = yaml.getBoolean("enabled", false);
        // parseEnum matches names case-insensitively. A missing, blank or unknown value such as
        // "bogus" falls back to ROUND_ROBIN_4X4.
        GameModeType gameMode = parseEnum(yaml.getString("game-mode"), GameModeType.ROUND_ROBIN_4X4);
        CenterMaterialType centerMaterial = parseEnum(yaml.getString("center-material"),
            CenterMaterialType.CONCRETE);
        // Only lower bounds apply: a stored 5 becomes 10 and a missing key gives 60. Kit selection
        // is raised to at least 5 and defaults to 15.
        int roundDuration = Math.max(10, yaml.getInt("round-duration-seconds", 60));
        int kitSelection = Math.max(5, yaml.getInt("kit-selection-seconds", 15));

        // Each of these is null when its section is absent or incomplete.
        SpawnPoint lobbySpawn = readSpawn(yaml.getConfigurationSection("lobby-spawn"));
        SpawnPoint spectatorSpawn = readSpawn(yaml.getConfigurationSection("spectator-spawn"));
        CuboidRegion arenaBounds = readRegion(yaml.getConfigurationSection("arena-bounds"));
        CuboidRegion centerRegion = readRegion(yaml.getConfigurationSection("center-region"));

        // EnumMap keeps the teams in TeamColor declaration order.
        Map<TeamColor, TeamArenaData> teams = new EnumMap<>(TeamColor.class);
        ConfigurationSection teamsSection = yaml.getConfigurationSection("teams");
        if (teamsSection != null) {
            for (TeamColor color : TeamColor.values()) {
                // Section keys are the lowercased constant names, which is the same form save
                // writes.
                ConfigurationSection teamSec = teamsSection.getConfigurationSection(color.name().toLowerCase(Locale.ROOT));
                if (teamSec == null) {
                    continue;
                }
                SpawnPoint spawn = readSpawn(teamSec.getConfigurationSection("spawn"));
                CuboidRegion gate = readRegion(teamSec.getConfigurationSection("gate"));
                // A team with neither a complete spawn nor a complete gate is left out. A team
                // with only one of them is kept, with the other set to null.
                if (spawn != null || gate != null) {
                    teams.put(color, new TeamArenaData(spawn, gate));
                }
            }
        }

        return new ArenaDefinition(id, displayName, worldName, wholeWorld, enabled, gameMode, centerMaterial,
            roundDuration, kitSelection, lobbySpawn, spectatorSpawn, arenaBounds, centerRegion, teams);
    }

    /**
     * Writes the given arena definition to disk as a YAML file named
     * {@code <id>.yml} inside the storage directory. Overwrites any existing
     * file for that arena id.
     */
    public void save(@NotNull ArenaDefinition arena) throws IOException {
        Objects.requireNonNull(arena, "arena");
        // Creates the directory on the first save and does nothing if it already exists.
        Files.createDirectories(arenasDirectory);

        // The sanitized id is used for both the stored "id" and the filename, so an id of "Castle"
        // is written to castle.yml with id "castle".
        String safeId = sanitizeId(arena.id());
        if (safeId.isEmpty()) {
            throw new IllegalArgumentException("Invalid arena id: " + arena.id());
        }

        // Each save starts from an empty configuration, so keys in an existing file that are not
        // set below are lost.
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("id", safeId);
        yaml.set("display-name", arena.displayName());
        yaml.set("world", arena.worldName());
        yaml.set("whole-world", arena.wholeWorld());
        yaml.set("enabled", arena.enabled());
        // Enums are stored by name(), which parseEnum reads back.
        yaml.set("game-mode", arena.gameMode().name());
        yaml.set("center-material", arena.centerMaterial().name());
        yaml.set("round-duration-seconds", arena.roundDurationSeconds());
        yaml.set("kit-selection-seconds", arena.kitSelectionSeconds());

        // A null spawn or region writes no keys, so loadFile reads it back as null.
        writeSpawn(yaml, "lobby-spawn", arena.lobbySpawn());
        writeSpawn(yaml, "spectator-spawn", arena.spectatorSpawn());
        writeRegion(yaml, "arena-bounds", arena.arenaBounds());
        writeRegion(yaml, "center-region", arena.centerRegion());

        // A team whose spawn and gate are both null writes nothing here, so it is absent after a
        // reload.
        for (Map.Entry<TeamColor, TeamArenaData> entry : arena.teams().entrySet()) {
            String base = "teams." + entry.getKey().name().toLowerCase(Locale.ROOT);
            writeSpawn(yaml, base + ".spawn", entry.getValue().spawn());
            writeRegion(yaml, base + ".gate", entry.getValue().gateRegion());
        }

        Path target = arenasDirectory.resolve(safeId + ".yml");
        // Replaces any existing file of the same name.
        yaml.save(target.toFile());
    }

    /**
     * Removes a stored arena YAML file from disk.
     */
    public boolean delete(@NotNull String arenaId) throws IOException {
        // Uses the same sanitization as save, so delete("Castle") removes castle.yml.
        String safeId = sanitizeId(arenaId);
        if (safeId.isEmpty()) {
            return false;
        }
        // Returns false when there was no such file to remove.
        return Files.deleteIfExists(arenasDirectory.resolve(safeId + ".yml"));
    }

    /**
     * Returns a filesystem-safe arena id by lowercasing and stripping unsafe
     * characters. The result is safe to use as a filename component.
     */
    @NotNull
    public static String sanitizeId(@Nullable String raw) {
        if (raw == null) {
            return "";
        }
        // Lowercase, trim, and strip every character that is not a letter,
        // digit, underscore, or dash. This guarantees a path-safe filename.
        return raw.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "");
    }

    /**
     * All three coordinates must be present, or the spawn is treated as missing. Yaw and pitch
     * default to 0 and are narrowed to float.
     */
    @Nullable
    private static SpawnPoint readSpawn(@Nullable ConfigurationSection section) {
        if (section == null || !section.contains("x") || !section.contains("y") || !section.contains("z")) {
            return null;
        }
        return new SpawnPoint(
            section.getDouble("x"),
            section.getDouble("y"),
            section.getDouble("z"),
            (float) section.getDouble("yaw", 0.0),
            (float) section.getDouble("pitch", 0.0)
        );
    }

    /**
     * The five keys written here are the same keys readSpawn reads.
     */
    private static void writeSpawn(@NotNull YamlConfiguration yaml, @NotNull String path, @Nullable SpawnPoint spawn) {
        if (spawn == null) {
            return;
        }
        yaml.set(path + ".x", spawn.x());
        yaml.set(path + ".y", spawn.y());
        yaml.set(path + ".z", spawn.z());
        yaml.set(path + ".yaw", spawn.yaw());
        yaml.set(path + ".pitch", spawn.pitch());
    }

    /**
     * Both the min and max sections are required. A coordinate missing inside either section reads
     * as 0 through getInt's default.
     */
    @Nullable
    private static CuboidRegion readRegion(@Nullable ConfigurationSection section) {
        if (section == null) {
            return null;
        }
        ConfigurationSection minSec = section.getConfigurationSection("min");
        ConfigurationSection maxSec = section.getConfigurationSection("max");
        if (minSec == null || maxSec == null) {
            return null;
        }
        return new CuboidRegion(
            new BlockPos(minSec.getInt("x"), minSec.getInt("y"), minSec.getInt("z")),
            new BlockPos(maxSec.getInt("x"), maxSec.getInt("y"), maxSec.getInt("z"))
        );
    }

    /**
     * Writes six integer keys under min and max, which is the layout readRegion expects.
     */
    private static void writeRegion(@NotNull YamlConfiguration yaml, @NotNull String path,
                                    @Nullable CuboidRegion region) {
        if (region == null) {
            return;
        }
        yaml.set(path + ".min.x", region.min().x());
        yaml.set(path + ".min.y", region.min().y());
        yaml.set(path + ".min.z", region.min().z());
        yaml.set(path + ".max.x", region.max().x());
        yaml.set(path + ".max.y", region.max().y());
        yaml.set(path + ".max.z", region.max().z());
    }

    /**
     * getDeclaringClass returns the enum type even for a constant that has its own body, so
     * valueOf receives the correct class.
     */
    @NotNull
    private static <E extends Enum<E>> E parseEnum(@Nullable String raw, @NotNull E fallback) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        try {
            Class<E> enumType = fallback.getDeclaringClass();
            // Trimming and upper-casing let " concrete " match CONCRETE.
            return Enum.valueOf(enumType, raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return fallback;
        }
    }

    @NotNull
    private static String stripYmlExtension(@NotNull String name) {
        // Only a lowercase ".yml" suffix is removed, so "Arena.YML" keeps its full name.
        if (name.endsWith(".yml")) {
            return name.substring(0, name.length() - 4);
        }
        return name;
    }
}
