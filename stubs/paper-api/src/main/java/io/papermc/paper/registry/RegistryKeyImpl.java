/* Stand-in for Paper API io.papermc.paper.registry.RegistryKeyImpl (1.21.11): the key record behind the RegistryKey constants. */
package io.papermc.paper.registry;

import net.kyori.adventure.key.Key;
import org.jetbrains.annotations.NotNull;

record RegistryKeyImpl<T>(@NotNull Key key) implements RegistryKey<T> {
    static <T> RegistryKey<T> create(String key) {
        return new RegistryKeyImpl<>(Key.key(Key.MINECRAFT_NAMESPACE, key));
    }
}
