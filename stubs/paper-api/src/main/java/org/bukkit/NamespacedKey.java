/* Stand-in for Paper API org.bukkit.NamespacedKey (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit;

import java.util.Locale;
import java.util.regex.Pattern;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

public final class NamespacedKey implements net.kyori.adventure.key.Key {
    private static final Pattern VALID_NAMESPACE = Pattern.compile("[a-z0-9._-]+");
    private static final Pattern VALID_KEY = Pattern.compile("[a-z0-9/._-]+");

    private final String namespace;
    private final String key;

    /**
     * Paper also rejects a key whose full namespace:key text reaches 256 characters; this stub
     * sets no length limit.
     */
    public NamespacedKey(@NotNull String namespace, @NotNull String key) {
        if (!VALID_NAMESPACE.matcher(namespace).matches()) {
            throw new IllegalArgumentException("Invalid namespace. Must be [a-z0-9._-]: " + namespace);
        }
        if (!VALID_KEY.matcher(key).matches()) {
            throw new IllegalArgumentException("Invalid key. Must be [a-z0-9/._-]: " + key);
        }
        this.namespace = namespace;
        this.key = key;
    }

    public NamespacedKey(@NotNull Plugin plugin, @NotNull String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }

    public static @NotNull NamespacedKey minecraft(@NotNull String key) {
        return new NamespacedKey(MINECRAFT_NAMESPACE, key);
    }

    public @NotNull String getNamespace() {
        return namespace;
    }

    public @NotNull String getKey() {
        return key;
    }

    @Override
    public @NotNull String namespace() {
        return namespace;
    }

    @Override
    public @NotNull String value() {
        return key;
    }

    @Override
    public @NotNull String asString() {
        return namespace + ':' + key;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof net.kyori.adventure.key.Key other && namespace.equals(other.namespace()) && key.equals(other.value());
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + key.hashCode();
    }

    @Override
    public String toString() {
        return asString();
    }
}
