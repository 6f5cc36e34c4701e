/* Stand-in for Paper API org.bukkit.inventory.InventoryView (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface InventoryView {
    @NotNull Inventory getTopInventory();

    @NotNull HumanEntity getPlayer();

    @Nullable Inventory getInventory(int rawSlot);

    @Nullable ItemStack getItem(int slot);

    @Nullable ItemStack getCursor();
}
