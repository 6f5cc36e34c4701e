/* Stand-in for Paper API org.bukkit.Registry (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Registry<T extends org.bukkit.Keyed> extends Iterable<T> {
    @Nullable T get(@NotNull NamespacedKey key);
}
