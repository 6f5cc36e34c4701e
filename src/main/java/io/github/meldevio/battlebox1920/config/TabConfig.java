/*
 * Holds the tab-list settings: three on/off flags, header and footer line lists, and three
 * per-state name formats with brace placeholders. loadFromFile writes a bundled default file when
 * none exists, then parses it through loadFromConfiguration. Any key that is absent falls back to
 * the value from defaults(). An IOException anywhere in that path yields defaults() instead of an
 * exception, so callers always get a usable instance.
 */
package io.github.meldevio.battlebox1920.config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public record TabConfig(
        boolean enabled,
        boolean sortByTeam,
        boolean teamNametagPrefixes,
        @NotNull List<String> header,
        @NotNull List<String> footer,
        @NotNull String playerFormat,
        @NotNull String spectatorFormat,
        @NotNull String lobbyFormat
) {

    /**
     * Nulls are rejected here, before the copies. List.copyOf also throws on null elements and
     * returns an unmodifiable list, so later changes to the caller's list never reach this record.
     */
    public TabConfig {
        Objects.requireNonNull(header, "header");
        Objects.requireNonNull(footer, "footer");
        Objects.requireNonNull(playerFormat, "playerFormat");
        Objects.requireNonNull(spectatorFormat, "spectatorFormat");
        Objects.requireNonNull(lobbyFormat, "lobbyFormat");
        header = List.copyOf(header);
        footer = List.copyOf(footer);
    }

    /**
     * Builds a fresh instance on each call. loadFromConfiguration uses it for the fallback value
     * of every list and string key.
     */
    @NotNull
    public static TabConfig defaults() {
        return new TabConfig(
                true,
                true,
                true,
                List.of(
                        "<gradient:#ff5555:#ffaa00><bold>BATTLE BOX</bold></gradient>",
                        "<gray>Arena:</gray> <white>{arena}</white> <dark_gray>|</dark_gray> "
                                + "<gray>Round</gray> <yellow>{round}/{max_rounds}</yellow> "
                                + "<dark_gray>|</dark_gray> <white>{time}</white>"
                ),
                List.of(
                        "<gray>Team:</gray> <{team_color}><bold>{team}</bold></{team_color}> "
                                + "<dark_gray>|</dark_gray> <gray>Points:</gray> <gold>{points}</gold> "
                                + "<dark_gray>|</dark_gray> <gray>K/D:</gray> "
                                + "<green>{kills}</green><gray>/</gray><red>{deaths}</red>",
                        "<dark_gray>play.arena.example</dark_gray>"
                ),
                "<{team_color}>[{team_short}]</{team_color}> <white>{player}</white> <gray>({points})</gray>",
                "<gray>[SPEC] {player}</gray>",
                "<gray>[LOBBY] {player}</gray>"
        );
    }

    @NotNull
    public static TabConfig loadFromFile(
            @NotNull Path file,
            @NotNull Supplier<@Nullable InputStream> defaultStreamSupplier,
            @Nullable Logger logger
    ) {
        Objects.requireNonNull(file, "file");
        Objects.requireNonNull(defaultStreamSupplier, "defaultStreamSupplier");
        // Seeding happens only when the file is missing, so an existing file is never overwritten
        // by the bundled one.
        try {
            if (Files.notExists(file)) {
                Path parent = file.getParent();
                if (parent != null) {
                    Files.createDirectories(parent);
                }
                // A null stream is allowed by try-with-resources and is skipped. Nothing is copied
                // then, the exists check below fails, and the method returns defaults().
                try (InputStream defaultStream = defaultStreamSupplier.get()) {
                    if (defaultStream != null) {
                        // Throws FileAlreadyExistsException if the file appears after the check;
                        // that lands in the catch and gives defaults().
                        Files.copy(defaultStream, file);
                    }
                }
            }
            // Not the inverse of the notExists check above: when the file's status cannot be
            // determined, both return false and defaults are used.
            if (Files.exists(file)) {
                YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file.toFile());
                return loadFromConfiguration(yaml);
            }
        } catch (IOException ex) {
            // With a null logger the fallback to defaults is silent.
            if (logger != null) {
                logger.warning("Failed to load tab.yml (" + ex.getMessage() + "), using defaults.");
            }
        }
        return defaults();
    }

    @NotNull
    public static TabConfig loadFromConfiguration(@NotNull FileConfiguration yaml) {
        Objects.requireNonNull(yaml, "yaml");
        TabConfig defs = defaults();

        // These defaults of true are written out here rather than read from defs; they match what
        // defaults() sets.
        boolean enabled = yaml.getBoolean("enabled", true);
        boolean sortByTeam = yaml.getBoolean("sort-by-team", true);
        boolean teamNametagPrefixes = yaml.getBoolean("team-nametag-prefixes", true);

        // isList guards the fallback: a missing key, or a scalar such as header: "x", keeps the
        // default lines instead of becoming an empty list.
        List<String> header = yaml.isList("header") ?
                yaml.getStringList("header") : defs.header();
        List<String> footer = yaml.isList("footer") ?
                yaml.getStringList("footer") : defs.footer();

        String playerFormat = yaml.getString("player-format", defs.playerFormat());
        String spectatorFormat = yaml.getString("spectator-format", defs.spectatorFormat());
        String lobbyFormat = yaml.getString("lobby-format", defs.lobbyFormat());

        return new TabConfig(
                enabled,
                sortByTeam,
                teamNametagPrefixes,
                header,
                footer,
                playerFormat,
                spectatorFormat,
                lobbyFormat
        );
    }

    /**
     * These accessors return the fields as normalized by the compact constructor, so header and
     * footer are the unmodifiable copies.
     */
    @Override
    @NotNull 
    public List<String> header() {
        return header;
    }

    @Override
    @NotNull 
    public List<String> footer() {
        return footer;
    }

    @Override
    @NotNull 
    public String playerFormat() {
        return playerFormat;
    }

    @Override
    @NotNull 
    public String spectatorFormat() {
        return spectatorFormat;
    }

    @Override
    @NotNull 
    public String lobbyFormat() {
        return lobbyFormat;
    }
}
