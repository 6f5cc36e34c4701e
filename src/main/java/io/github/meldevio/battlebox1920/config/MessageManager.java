/*
 * Resolves message keys to MiniMessage text and Adventure Components. It looks in the loaded
 * messages first, then in the bundled defaults, and finally uses the key itself. Static factories
 * build instances from a file in the data folder, from streams, or from the bundled classpath
 * resource. The file path copies the bundled file when the target is absent and persists any
 * default keys it lacked. A volatile static holds the process-wide instance, which setGlobal
 * replaces. format and send add the prefix; formatRaw and sendRaw do not.
 */
package io.github.meldevio.battlebox1920.config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * MiniMessage-backed message provider with YAML file support and per-key fallback
 * to bundled defaults.
 *
 * <p>Defaults come from the bundled {@code messages.yml} so that any key missing
 * in the on-disk file still resolves to a MiniMessage string.</p>
 */
public final class MessageManager {

    /**
     * One shared parser serves every instance and call.
     */
    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();

    /**
     * Used only when neither YAML source defines a prefix key.
     */
    private static final String FALLBACK_PREFIX =
            "<gradient:#ff5555:#ffaa00><bold>BattleBox</bold></gradient> <dark_gray>»</dark_gray> ";

    /** Process-wide instance, initialised from the bundled {@code messages.yml} resource. */
    private static volatile MessageManager globalInstance = loadFromBundledResource();

    /**
     * The user-facing YAML is consulted first, and defaults second. Several factories pass the
     * same object as both.
     */
    private final YamlConfiguration messages;
    private final YamlConfiguration defaults;

    /**
     * The given objects are kept by reference, so later changes to them show in lookups.
     */
    public MessageManager(@NotNull YamlConfiguration messages, @NotNull YamlConfiguration defaults) {
        this.messages = Objects.requireNonNull(messages, "messages");
        this.defaults = Objects.requireNonNull(defaults, "defaults");
    }

    /** Replaces the process-wide message manager. */
    public static void setGlobal(@NotNull MessageManager manager) {
        // The volatile field makes the new instance visible to threads that later call global().
        globalInstance = Objects.requireNonNull(manager, "manager");
    }

    /** Returns the process-wide message manager. Falls back to bundled resources if not explicitly configured. */
    public static @NotNull MessageManager global() {
        return globalInstance;
    }

    /**
     * Loads {@code messages.yml} from the data folder, copying the bundled default if missing.
     * Missing keys are automatically merged in from the bundled resource and persisted.
     */
    public static @NotNull MessageManager loadFromFile(
            @NotNull Path targetFile,
            @NotNull Supplier<@Nullable InputStream> defaultStreamSupplier,
            @Nullable Logger logger) {
        // The supplier may be called twice, once for defaults and once for the copy. Each call
        // must return a fresh stream, because the first one is closed after parsing.
        Objects.requireNonNull(targetFile, "targetFile");
        Objects.requireNonNull(defaultStreamSupplier, "defaultStreamSupplier");

        // Load bundled defaults first — needed for merge.
        YamlConfiguration defaultYaml = loadBundledDefaults(defaultStreamSupplier, logger);

        // The bundled file is copied only when no file exists, so user edits are never overwritten
        // here.
        if (!Files.exists(targetFile)) {
            try (InputStream copyStream = defaultStreamSupplier.get()) {
                if (copyStream != null) {
                    Path parent = targetFile.getParent();
                    if (parent != null) {
                        // Creates missing data-folder directories so the copy below does not fail
                        // on a fresh install.
                        Files.createDirectories(parent);
                    }
                    // Without replace options this copy fails if the target exists; the exists
                    // check above avoids that.
                    Files.copy(copyStream, targetFile);
                }
            } catch (IOException ex) {
                (logger != null ? new io.github.meldevio.battlebox1920.core.ErrorLogger(logger)
                        : io.github.meldevio.battlebox1920.core.ErrorLogger.global())
                        .log("saving default messages.yml", ex);
            }
        }

        // Reached when the supplier gave no stream or the copy failed. The defaults then serve as
        // both sources, and nothing is written.
        if (!Files.exists(targetFile)) {
            return new MessageManager(defaultYaml, defaultYaml);
        }

        YamlConfiguration loaded = new YamlConfiguration();
        boolean loadFailed = false;
        try {
            // A read or parse failure is logged and loading continues with whatever the object
            // holds, so lookups and the merge below rely on the bundled defaults. The file is then
            // left as it is, so the user's text is not overwritten.
            loaded.load(targetFile.toFile());
        } catch (IOException | InvalidConfigurationException ex) {
            loadFailed = true;
            (logger != null ? new io.github.meldevio.battlebox1920.core.ErrorLogger(logger)
                    : io.github.meldevio.battlebox1920.core.ErrorLogger.global())
                    .log("loading messages.yml (falling back to defaults)", ex);
        }

        // Saves only when a key was added, so an up-to-date file is not rewritten on each load.
        boolean addedMissing = mergeMissingDefaults(loaded, defaultYaml);
        if (addedMissing && !loadFailed) {
            try {
                loaded.save(targetFile.toFile());
            } catch (IOException ex) {
                (logger != null ? new io.github.meldevio.battlebox1920.core.ErrorLogger(logger)
                        : io.github.meldevio.battlebox1920.core.ErrorLogger.global())
                        .log("saving merged default keys to messages.yml", ex);
            }
        }

        return new MessageManager(loaded, defaultYaml);
    }

    /** Assembles a manager from a YAML stream, merging missing keys from the optional default stream. */
    public static @NotNull MessageManager loadFromStream(@NotNull InputStream stream, @Nullable InputStream defaultStream) {
        // Closes both streams through loadYaml. Without a default stream, the loaded YAML is its
        // own defaults and the merge changes nothing.
        YamlConfiguration loaded = loadYaml(stream);
        YamlConfiguration defaults = defaultStream != null ? loadYaml(defaultStream) : loaded;
        mergeMissingDefaults(loaded, defaults);
        return new MessageManager(loaded, defaults);
    }

    /**
     * Lookup chain: configured value, then bundled default, then the key string itself. A key
     * missing from both, such as "game.start", is therefore shown as the literal text
     * "game.start".
     */
    public @NotNull String raw(@NotNull String key) {
        Objects.requireNonNull(key, "key");
        String configured = messages.getString(key);
        if (configured != null) {
            return configured;
        }
        String fallback = defaults.getString(key);
        return fallback != null ? fallback : key;
    }

    /** Returns the raw {@code prefix} configured for this manager (with defaults fallback). */
    public @NotNull String prefix() {
        // Same chain as raw, but the last resort is FALLBACK_PREFIX instead of the key.
        String configured = messages.getString("prefix");
        if (configured != null) {
            return configured;
        }
        String fallback = defaults.getString("prefix");
        return fallback != null ? fallback : FALLBACK_PREFIX;
    }

    /** Deserializes MiniMessage text for key and prepends the prefix. */
    public @NotNull Component format(@NotNull String key, TagResolver... resolvers) {
        // Prefix and message are parsed as one string, so the resolvers apply to placeholders in
        // both.
        return MINI_MESSAGE.deserialize(prefix() + raw(key), resolvers);
    }

    /** Deserializes MiniMessage text without prepending the prefix. */
    public @NotNull Component formatRaw(@NotNull String key, TagResolver... resolvers) {
        return MINI_MESSAGE.deserialize(raw(key), resolvers);
    }

    public @NotNull Component parse(@NotNull String miniMessage, TagResolver... resolvers) {
        return MINI_MESSAGE.deserialize(miniMessage, resolvers);
    }

    public void send(@NotNull CommandSender sender, @NotNull String key, TagResolver... resolvers) {
        sender.sendMessage(format(key, resolvers));
    }

    public void sendRaw(@NotNull CommandSender sender, @NotNull String key, TagResolver... resolvers) {
        sender.sendMessage(formatRaw(key, resolvers));
    }

    /**
     * Checks only the primary YAML, not the defaults. After a merge, every default leaf is present
     * there too.
     */
    public boolean hasKey(@NotNull String key) {
        return messages.contains(key);
    }

    /**
     * Walks every leaf key in {@code defaults} and copies any missing key into {@code target}.
     *
     * @return true if at least one new key was inserted (caller should persist)
     */
    private static boolean mergeMissingDefaults(
            @NotNull ConfigurationSection target,
            @NotNull ConfigurationSection defaults) {
        // getKeys(true) lists full dotted paths, and section paths are skipped so only leaves are
        // copied. Existing values are never overwritten. For example, if the defaults hold
        // game.start and game.end and the target holds only game.end, only game.start is added.
        boolean changed = false;
        for (String key : defaults.getKeys(true)) {
            if (defaults.isConfigurationSection(key)) {
                continue;
            }
            if (!target.contains(key)) {
                target.set(key, defaults.get(key));
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Runs during class initialisation to seed the global instance. A missing or unreadable
     * resource yields empty YAML, so raw returns the keys themselves and prefix falls back to
     * FALLBACK_PREFIX.
     */
    private static @NotNull MessageManager loadFromBundledResource() {
        try (InputStream stream = MessageManager.class.getClassLoader().getResourceAsStream("messages.yml")) {
            if (stream != null) {
                YamlConfiguration yaml = loadYaml(stream);
                return new MessageManager(yaml, yaml);
            }
        } catch (IOException ignored) {
        }
        YamlConfiguration empty = new YamlConfiguration();
        return new MessageManager(empty, empty);
    }

    private static @NotNull YamlConfiguration loadBundledDefaults(
            @NotNull Supplier<InputStream> supplier,
            @Nullable Logger logger) {
        // A null stream or a close failure leaves empty defaults, which turns merging into a
        // no-op.
        try (InputStream stream = supplier.get()) {
            if (stream != null) {
                return loadYaml(stream);
            }
        } catch (IOException ex) {
            (logger != null ? new io.github.meldevio.battlebox1920.core.ErrorLogger(logger)
                    : io.github.meldevio.battlebox1920.core.ErrorLogger.global())
                    .log("loading bundled default messages.yml", ex);
        }
        return new YamlConfiguration();
    }

    /**
     * Closes the stream through the reader. A parse error discards any partial content and returns
     * empty YAML after logging through the global ErrorLogger.
     */
    private static @NotNull YamlConfiguration loadYaml(@Nullable InputStream stream) {
        if (stream == null) {
            return new YamlConfiguration();
        }
        YamlConfiguration yaml = new YamlConfiguration();
        try (java.io.Reader reader = new java.io.InputStreamReader(stream, StandardCharsets.UTF_8)) {
            yaml.load(reader);
            return yaml;
        } catch (IOException | InvalidConfigurationException ex) {
            io.github.meldevio.battlebox1920.core.ErrorLogger.global()
                    .log("parsing YAML stream (using empty fallback)", ex);
            return new YamlConfiguration();
        }
    }
}
