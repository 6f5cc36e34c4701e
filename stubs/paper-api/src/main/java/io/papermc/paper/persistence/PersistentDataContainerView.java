/* Stand-in for Paper API io.papermc.paper.persistence.PersistentDataContainerView (1.21.11): only the members that BattleBox1920 and bStats call. */
package io.papermc.paper.persistence;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PersistentDataContainerView {
    <P, C> @Nullable C get(@NotNull NamespacedKey key, @NotNull PersistentDataType<P, C> type);
}
