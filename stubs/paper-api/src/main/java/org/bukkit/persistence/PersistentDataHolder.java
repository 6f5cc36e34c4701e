/* Stand-in for Paper API org.bukkit.persistence.PersistentDataHolder (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.persistence;

import org.jetbrains.annotations.NotNull;

public interface PersistentDataHolder {
    @NotNull PersistentDataContainer getPersistentDataContainer();
}
