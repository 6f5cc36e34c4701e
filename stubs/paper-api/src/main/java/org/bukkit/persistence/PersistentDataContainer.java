/* Stand-in for Paper API org.bukkit.persistence.PersistentDataContainer (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;
import org.jetbrains.annotations.NotNull;

public interface PersistentDataContainer extends io.papermc.paper.persistence.PersistentDataContainerView {
    <P, C> void set(@NotNull NamespacedKey key, @NotNull PersistentDataType<P, C> type, @NotNull C value);
}
