/*
 * Holds the sidebar title, the action-bar template and the per-phase sidebar line lists, and
 * builds them from a YAML file. loadFromFile puts a bundled default file in place when none
 * exists, then hands the parsed YAML to loadFromConfiguration. That method reads each phase list
 * and falls back to the built-in defaults() for any key it can't use. The compact constructor
 * freezes the phase map, and linesFor resolves a phase to its lines, borrowing a related phase's
 * lines when one is absent. Brace placeholders and angle-bracket tags are stored as plain,
 * unexpanded text.
 */
package io.github.meldevio.battlebox1920.config;

import io.github.meldevio.battlebox1920.game.MatchState;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Immutable scoreboard/action-bar templates loaded from {@code scoreboard.yml}.
 */
public record ScoreboardConfig(
        boolean enabled,
        @NotNull String title,
        @NotNull String foliaActionBar,
        @NotNull Map<MatchState, List<String>> phaseLines
) {

    /**
     * Used by defaults() and as the fallback when the file has no title key.
     */
    private static final String DEFAULT_TITLE = "<gradient:#ff5555:#ffaa00><bold>BATTLE BOX</bold></gradient>";
    /**
     * The concatenation builds a single one-line template, used when the file has no
     * folia-actionbar key.
     */
    private static final String DEFAULT_ACTION_BAR = "<{team_color}><bold>{team}</bold></{team_color}>"
            + " <dark_gray>|</dark_gray> <gray>R</gray><white>{round}/{max_rounds}</white>"
            + " <dark_gray>|</dark_gray> <yellow>{time}</yellow>"
            + " <dark_gray>|</dark_gray> <gray>Pts:</gray> <gold>{points}</gold>"
            + " <dark_gray>|</dark_gray> <gray>K:</gray> <red>{kills}</red>"
            + " <dark_gray>|</dark_gray> <gray>Center:</gray> <aqua>{center_progress}</aqua>";

    /**
     * The null checks run before the copy, so a null argument fails with its parameter name
     * instead of failing inside the loop.
     */
    public ScoreboardConfig {
        Objects.requireNonNull(title, "title");
        Objects.requireNonNull(foliaActionBar, "foliaActionBar");
        Objects.requireNonNull(phaseLines, "phaseLines");

        // Each list is copied with List.copyOf and then the map with Map.copyOf, so later changes
        // to the caller's map or lists can't reach the record. Both copies reject null keys, lists
        // and elements. The stored map is not an EnumMap, so its iteration order is unspecified.
        EnumMap<MatchState, List<String>> copy = new EnumMap<>(MatchState.class);
        for (Map.Entry<MatchState, List<String>> entry : phaseLines.entrySet()) {
            copy.put(entry.getKey(), List.copyOf(entry.getValue()));
        }
        phaseLines = Map.copyOf(copy);
    }

    /**
     * Returns the sidebar lines for the given phase, falling back to a related phase's layout.
     */
    public @NotNull List<String> linesFor(@NotNull MatchState state) {
        // A configured list is returned as is, even when it is empty.
        List<String> direct = this.phaseLines.get(state);
        if (direct != null) {
            return direct;
        }
        // Each missing state borrows a related layout: a missing STARTING uses WAITING, a missing
        // RESETTING uses ROUND_END, and any other missing state uses ACTIVE. If that state is
        // absent too, the result is an empty list.
        return switch (state) {
            case STARTING -> this.phaseLines.getOrDefault(MatchState.WAITING, List.of());
            case RESETTING -> this.phaseLines.getOrDefault(MatchState.ROUND_END, List.of());
            default -> this.phaseLines.getOrDefault(MatchState.ACTIVE, List.of());
        };
    }

    /**
     * Built-in defaults used when the file is missing or cannot be read.
     */
    public static @NotNull ScoreboardConfig defaults() {
        // WAITING and STARTING share one list, and the five in-match states share the other.
        EnumMap<MatchState, List<String>> phases = new EnumMap<>(MatchState.class);
        List<String> waiting = List.of(
                "<gray>Arena:</gray> <white>{arena}</white>",
                "<gray>Status:</gray> <yellow>{state}</yellow>",
                "<gray>Players:</gray> <green>{players}</green><gray>/</gray><white>{max_players}</white>",
                "",
                "<gray>Team:</gray> <{team_color}><bold>{team}</bold></{team_color}>"
        );
        List<String> active = List.of(
                "<gray>Arena:</gray> <white>{arena}</white>",
                "<gray>Phase:</gray> <aqua>{state}</aqua>",
                "<gray>Round:</gray> <yellow>{round}/{max_rounds}</yellow> <dark_gray>(</dark_gray><white>{time}</white><dark_gray>)</dark_gray>",
                "",
                "<gray>Team:</gray> <{team_color}><bold>{team}</bold></{team_color}>",
                "<gray>Team Score:</gray> <gold>{team_points}</gold>",
                "<gray>Your Points:</gray> <yellow>{points}</yellow>",
                "<gray>Kills / Deaths:</gray> <green>{kills}</green><gray>/</gray><red>{deaths}</red>",
                "<gray>Alive:</gray> <green>{teammates_alive}</green> <dark_gray>vs</dark_gray> <red>{opponents_alive}</red>",
                "",
                "<gray>Center 3x3:</gray> <aqua>{center_progress}</aqua>"
        );
        phases.put(MatchState.WAITING, waiting);
        phases.put(MatchState.STARTING, waiting);
        phases.put(MatchState.KIT_SELECTION, active);
        phases.put(MatchState.ACTIVE, active);
        phases.put(MatchState.ROUND_END, active);
        phases.put(MatchState.MATCH_END, active);
        phases.put(MatchState.RESETTING, active);
        return new ScoreboardConfig(true, DEFAULT_TITLE, DEFAULT_ACTION_BAR, phases);
    }

    /**
     * Loads or creates {@code scoreboard.yml} and parses it with safe fallbacks.
     */
    public static @NotNull ScoreboardConfig loadFromFile(
            @NotNull Path file,
            @NotNull Supplier<@Nullable InputStream> defaultStreamSupplier,
            @Nullable Logger logger
    ) {
        Objects.requireNonNull(file, "file");
        Objects.requireNonNull(defaultStreamSupplier, "defaultStreamSupplier");

        try {
            // An existing file is never overwritten. Parent directories are created first because
            // Files.copy needs them to exist.
            if (Files.notExists(file)) {
                Path parent = file.getParent();
                if (parent != null) {
                    Files.createDirectories(parent);
                }
                // If the supplier returns null, try-with-resources skips closing it and nothing is
                // written.
                try (InputStream fallback = defaultStreamSupplier.get()) {
                    if (fallback != null) {
                        Files.copy(fallback, file);
                    }
                }
            }

            // This is checked again because the copy may have been skipped. With no file on disk,
            // control reaches defaults() below.
            if (Files.exists(file)) {
                YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file.toFile());
                return loadFromConfiguration(yaml);
            }
        } catch (IOException ex) {
            if (logger != null) {
                logger.warning("Failed to load scoreboard.yml (" + ex.getMessage() + "), using defaults.");
            }
        }

        return defaults();
    }

    /**
     * Parses scoreboard YAML into lines per state, using defaults for missing entries.
     */
    public static @NotNull ScoreboardConfig loadFromConfiguration(@NotNull FileConfiguration yaml) {
        Objects.requireNonNull(yaml, "yaml");
        // The defaults are built once per call and serve as the fallback for every missing value.
        ScoreboardConfig defs = defaults();

        // A missing enabled key leaves the scoreboard on.
        boolean enabled = yaml.getBoolean("enabled", true);
        String title = yaml.getString("title", defs.title());
        String actionBar = yaml.getString("folia-actionbar", defs.foliaActionBar());

        EnumMap<MatchState, List<String>> phases = new EnumMap<>(MatchState.class);
        // This is null when there is no phases key, and readLines then returns the fallback for
        // every phase.
        ConfigurationSection section = yaml.getConfigurationSection("phases");

        List<String> waiting = readLines(section, "waiting", defs.linesFor(MatchState.WAITING));
        List<String> kitSelection = readLines(section, "kit_selection", defs.linesFor(MatchState.KIT_SELECTION));
        List<String> active = readLines(section, "active", defs.linesFor(MatchState.ACTIVE));
        List<String> roundEnd = readLines(section, "round_end", defs.linesFor(MatchState.ROUND_END));
        List<String> matchEnd = readLines(section, "match_end", defs.linesFor(MatchState.MATCH_END));

        phases.put(MatchState.WAITING, waiting);
        // STARTING falls back to the parsed waiting list, not the built-in one. For example, a
        // file that sets only phases.waiting also shows those lines while STARTING. RESETTING
        // likewise inherits roundEnd.
        phases.put(MatchState.STARTING, readLines(section, "starting", waiting));
        phases.put(MatchState.KIT_SELECTION, kitSelection);
        phases.put(MatchState.ACTIVE, active);
        phases.put(MatchState.ROUND_END, roundEnd);
        phases.put(MatchState.MATCH_END, matchEnd);
        phases.put(MatchState.RESETTING, readLines(section, "resetting", roundEnd));

        return new ScoreboardConfig(enabled, title, actionBar, phases);
    }

    private static @NotNull List<String> readLines(
            @Nullable ConfigurationSection section,
            @NotNull String key,
            @NotNull List<String> fallback
    ) {
        // A key holding a non-list value, such as a single string, is treated as missing. An empty
        // list in the file counts as a list, so it yields an empty sidebar, not the fallback.
        if (section == null || !section.isList(key)) {
            return fallback;
        }
        return section.getStringList(key);
    }

    /**
     * These accessors return the same fields the record's implicit accessors would.
     */
    public @NotNull String title() {
        return this.title;
    }

    public @NotNull String foliaActionBar() {
        return this.foliaActionBar;
    }

    public @NotNull Map<MatchState, List<String>> phaseLines() {
        return this.phaseLines;
    }
}
