/* Stand-in for Paper API org.bukkit.inventory.Inventory (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.inventory;

import java.util.HashMap;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Inventory extends Iterable<ItemStack> {
    int getSize();

    @Nullable ItemStack getItem(int index);

    void setItem(int index, @Nullable ItemStack item);

    @NotNull HashMap<Integer, ItemStack> addItem(@NotNull ItemStack... items) throws IllegalArgumentException;

    @Nullable ItemStack @NotNull [] getContents();

    @Nullable ItemStack @NotNull [] getStorageContents();

    void setStorageContents(@Nullable ItemStack @NotNull [] items) throws IllegalArgumentException;

    void clear();

    @Nullable InventoryHolder getHolder();
}
