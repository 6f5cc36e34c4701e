/* Stand-in for Paper API org.bukkit.inventory.meta.SkullMeta (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.Nullable;

public interface SkullMeta extends ItemMeta {
    boolean setOwningPlayer(@Nullable OfflinePlayer owner);
}
