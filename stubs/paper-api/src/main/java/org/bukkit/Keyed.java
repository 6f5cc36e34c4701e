/* Stand-in for Paper API org.bukkit.Keyed (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit;

import org.jetbrains.annotations.NotNull;

public interface Keyed extends net.kyori.adventure.key.Keyed {
    @NotNull NamespacedKey getKey();

    @Override
    default net.kyori.adventure.key.@NotNull Key key() {
        return getKey();
    }
}
