/*
 * Turns a kit YAML document into an immutable pair of base-loadout settings and an ordered map of
 * kit definitions. Input can come from a file path, from a UTF-8 stream, or from an already parsed
 * section. A missing file can be seeded from a default stream first, and the first two paths both
 * end in load(ConfigurationSection). Parsing is lenient: unknown materials fall back to a default,
 * unknown items are dropped with a warning when a logger is present, and a missing source or an
 * unreadable stream yields default settings with no kits, while an unreadable file throws. The
 * only state is the registry used to check custom-item names and the optional logger.
 */
package io.github.meldevio.battlebox1920.kit;

import io.github.meldevio.battlebox1920.core.ErrorLogger;
import io.github.meldevio.battlebox1920.item.CustomItemRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Loads and parses kit definitions from a YAML resource.
 */
public final class KitRepository {

    private final CustomItemRegistry customItemRegistry;
    /**
     * May be null. Parse warnings are then not reported at all, while I/O failures go to
     * ErrorLogger.global() instead.
     */
    @Nullable private final Logger logger;

    public KitRepository(@NotNull CustomItemRegistry customItemRegistry, @Nullable Logger logger) {
        this.customItemRegistry = Objects.requireNonNull(customItemRegistry, "customItemRegistry");
        this.logger = logger;
    }

    /**
     * Result returned by every load path, holding the base-loadout settings and the kits keyed by
     * normalized id.
     */
    public record LoadedKits(@NotNull BaseLoadoutConfig baseLoadout, @NotNull Map<String, KitDefinition> kits) {
        public LoadedKits {
            Objects.requireNonNull(baseLoadout, "baseLoadout");
            // The kits are copied into a LinkedHashMap and wrapped unmodifiable. Later changes to
            // the caller's map do not show through, and kits keep their YAML declaration order.
            kits = Collections.unmodifiableMap(new LinkedHashMap<>(Objects.requireNonNull(kits, "kits")));
        }
    }

    /**
     * Loads kits from the given YAML file. If the file does not exist and a default
     * stream is supplied, that stream is written to the file first.
     *
     * @param kitsFile        target file (will be created if missing)
     * @param defaultStream   default resource stream (used to seed the file)
     * @throws IOException                   if the existing file cannot be read
     * @throws InvalidConfigurationException if the existing file is not valid YAML
     */
    @NotNull
    public LoadedKits loadFromFile(@NotNull Path kitsFile, @Nullable InputStream defaultStream)
            throws IOException, InvalidConfigurationException {
        Objects.requireNonNull(kitsFile, "kitsFile");

        // Seeding happens only when the file is absent; if it exists, defaultStream is neither
        // read nor closed here. A failed copy is logged and the method carries on, so the result
        // then depends on whether the file exists afterwards.
        if (!Files.exists(kitsFile) && defaultStream != null) {
            try {
                Files.createDirectories(kitsFile.getParent());
                Files.copy(defaultStream, kitsFile);
            } catch (IOException ex) {
                // fall back to the global ErrorLogger when no logger is injected
                (logger != null ? new ErrorLogger(logger) : ErrorLogger.global())
                        .log("saving default kits.yml", ex);
            }
        }

        // Checked again because the copy may have failed or no default stream was given. In either
        // case the caller gets default settings and an empty kit map. An existing file that cannot
        // be read or parsed throws, so a reload keeps the kits it had.
        if (Files.exists(kitsFile)) {
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.load(kitsFile.toFile());
            return load(yaml);
        }

        return new LoadedKits(BaseLoadoutConfig.defaults(), Map.of());
    }

    /**
     * Loads a {@link LoadedKits} result from a UTF-8 encoded YAML stream.
     */
    @NotNull
    public LoadedKits load(@NotNull InputStream stream) {
        Objects.requireNonNull(stream, "stream");
        // Closing the reader also closes the caller's stream, so the stream cannot be reused after
        // this call.
        try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return load(YamlConfiguration.loadConfiguration(reader));
        } catch (IOException ex) {
            // fall back to the global ErrorLogger when no logger is injected
            (logger != null ? new ErrorLogger(logger) : ErrorLogger.global())
                    .log("reading kits stream", ex);
            // Same empty result as a missing file: default base loadout and no kits.
            return new LoadedKits(BaseLoadoutConfig.defaults(), Map.of());
        }
    }

    /**
     * Parses a YAML configuration into a {@link LoadedKits} instance.
     */
    @NotNull
    public LoadedKits load(@NotNull ConfigurationSection root) {
        Objects.requireNonNull(root, "root");

        // A missing base-loadout section yields BaseLoadoutConfig.defaults() unchanged.
        BaseLoadoutConfig baseLoadout = parseBaseLoadout(root.getConfigurationSection("base-loadout"));

        Map<String, KitDefinition> kits = new LinkedHashMap<>();
        ConfigurationSection kitsSection = root.getConfigurationSection("kits");
        if (kitsSection != null) {
            // Only direct children are visited. Keys whose value is not a section, such as a plain
            // string, are skipped by the null check below.
            for (String rawId : kitsSection.getKeys(false)) {
                ConfigurationSection kitSec = kitsSection.getConfigurationSection(rawId);
                if (kitSec == null) {
                    continue;
                }
                // Ids are trimmed and lower-cased, so ' Archer' and 'archer' collide. The later
                // definition replaces the earlier one but keeps the first key's position in the
                // LinkedHashMap.
                String id = rawId.trim().toLowerCase(Locale.ROOT);
                // The display name defaults to the normalized id and the description to an empty
                // string. An absent or unknown icon becomes CHEST.
                String displayName = kitSec.getString("display-name", id);
                String description = kitSec.getString("description", "");
                Material icon = parseMaterial(kitSec.getString("icon"), Material.CHEST, "kits." + id + ".icon");
                // Bukkit's getMapList keeps only list elements that are maps, so a malformed item
                // line disappears without a warning.
                List<KitItemEntry> items = parseItems(id, kitSec.getMapList("items"));
                kits.put(id, new KitDefinition(id, displayName, description, icon, items));
            }
        }

        return new LoadedKits(baseLoadout, kits);
    }

    /**
     * Each field falls back to its default when absent, and the integers are clamped. Example:
     * center-blocks-amount 100 becomes 64 and 0 becomes 1; tool-efficiency-level -3 becomes 0 and
     * 15 becomes 10.
     */
    @NotNull
    private BaseLoadoutConfig parseBaseLoadout(@Nullable ConfigurationSection section) {
        BaseLoadoutConfig defaults = BaseLoadoutConfig.defaults();
        if (section == null) {
            return defaults;
        }

        Material melee = parseMaterial(section.getString("melee-weapon"), defaults.meleeWeapon(), "base-loadout.melee-weapon");
        int blocks = Math.clamp(section.getInt("center-blocks-amount", defaults.centerBlocksAmount()), 1, 64);
        int eff = Math.clamp(section.getInt("tool-efficiency-level", defaults.toolEfficiencyLevel()), 0, 10);
        boolean unbreakable = section.getBoolean("unbreakable", defaults.unbreakable());
        return new BaseLoadoutConfig(melee, blocks, eff, unbreakable);
    }

    /**
     * Builds entries in list order. When both are given, custom-item wins over material. An entry
     * naming neither is dropped silently, while an unknown name is dropped with a warning.
     */
    @NotNull
    private List<KitItemEntry> parseItems(@NotNull String kitId, @NotNull List<Map<?, ?>> rawList) {
        List<KitItemEntry> entries = new ArrayList<>();
        for (Map<?, ?> raw : rawList) {
            // Values are converted with String.valueOf, so a YAML number or boolean is accepted as
            // text.
            String customItem = raw.get("custom-item") != null ? String.valueOf(raw.get("custom-item")).trim() : null;
            String rawMat = raw.get("material") != null ? String.valueOf(raw.get("material")).trim() : null;
            int amount = parseInt(raw.get("amount"), 1);
            String displayName = raw.get("display-name") != null ? String.valueOf(raw.get("display-name")) : null;

            Map<String, Integer> enchants = new LinkedHashMap<>();
            Object rawEnchants = raw.get("enchantments");
            // Enchantment keys are trimmed and lower-cased, and a later duplicate key replaces an
            // earlier one. Levels are raised to at least 1, so 0, -2 or 'abc' all become 1.
            if (rawEnchants instanceof Map<?, ?> enchantMap) {
                for (Map.Entry<?, ?> entry : enchantMap.entrySet()) {
                    String key = String.valueOf(entry.getKey()).trim().toLowerCase(Locale.ROOT);
                    int level = Math.max(1, parseInt(entry.getValue(), 1));
                    enchants.put(key, level);
                }
            }

            if (customItem != null && !customItem.isBlank()) {
                // Names are upper-cased before the registry lookup and stored in that form, so
                // 'x_item' and 'X_ITEM' produce the same entry.
                String normalizedCustom = customItem.toUpperCase(Locale.ROOT);
                if (customItemRegistry.find(normalizedCustom).isEmpty()) {
                    if (logger != null) {
                        logger.warning("Kit '" + kitId + "' references unknown custom-item '" + normalizedCustom + "'; skipping entry.");
                    }
                    continue;
                }
                // Custom entries carry a null material and material entries a null custom id, so
                // exactly one of the two is set.
                entries.add(new KitItemEntry(null, normalizedCustom, amount, displayName, enchants));
                continue;
            }

            if (rawMat != null && !rawMat.isBlank()) {
                Material mat = Material.matchMaterial(rawMat.toUpperCase(Locale.ROOT));
                if (mat == null) {
                    if (logger != null) {
                        logger.warning("Kit '" + kitId + "' references unknown material '" + rawMat + "'; skipping entry.");
                    }
                    continue;
                }
                entries.add(new KitItemEntry(mat, null, amount, displayName, enchants));
            }
        }
        return entries;
    }

    /**
     * Blank or missing input returns the fallback without a warning. Only a non-blank name that
     * matches no material is logged, together with its YAML path such as 'kits.archer.icon'.
     */
    @NotNull
    private Material parseMaterial(@Nullable String raw, @NotNull Material fallback, @NotNull String path) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        Material matched = Material.matchMaterial(raw.trim().toUpperCase(Locale.ROOT));
        if (matched == null) {
            if (logger != null) {
                logger.warning("Unknown material '" + raw + "' at '" + path + "'; using " + fallback.name());
            }
            return fallback;
        }
        return matched;
    }

    /**
     * Numbers are truncated by intValue, so 2.9 gives 2. Strings are trimmed and parsed, so ' 5 '
     * gives 5, while '5.0', null or a list gives the fallback.
     */
    private static int parseInt(@Nullable Object value, int fallback) {
        if (value instanceof Number number) {
            return number.intValue();
        }
        if (value instanceof String str) {
            try {
                return Integer.parseInt(str.trim());
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }
        return fallback;
    }
}
