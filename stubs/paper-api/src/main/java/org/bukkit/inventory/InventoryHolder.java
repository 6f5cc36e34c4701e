/* Stand-in for Paper API org.bukkit.inventory.InventoryHolder (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.inventory;

import org.jetbrains.annotations.NotNull;

public interface InventoryHolder {
    @NotNull Inventory getInventory();
}
