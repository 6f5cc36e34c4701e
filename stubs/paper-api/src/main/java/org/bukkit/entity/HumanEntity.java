/* Stand-in for Paper API org.bukkit.entity.HumanEntity (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface HumanEntity extends LivingEntity, org.bukkit.inventory.InventoryHolder {
    @Override
    @NotNull PlayerInventory getInventory();

    @NotNull InventoryView getOpenInventory();

    @Nullable InventoryView openInventory(@NotNull Inventory inventory);

    void closeInventory();

    void setItemOnCursor(@Nullable ItemStack item);

    @NotNull GameMode getGameMode();

    void setGameMode(@NotNull GameMode mode);

    float getSaturation();

    void setSaturation(float value);

    int getFoodLevel();

    void setFoodLevel(int value);
}
