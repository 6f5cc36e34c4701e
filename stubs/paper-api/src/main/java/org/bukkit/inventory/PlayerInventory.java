/* Stand-in for Paper API org.bukkit.inventory.PlayerInventory (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.inventory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PlayerInventory extends Inventory {
    @Nullable ItemStack @NotNull [] getArmorContents();

    void setArmorContents(@Nullable ItemStack @NotNull [] items);

    void setHelmet(@Nullable ItemStack helmet);

    void setChestplate(@Nullable ItemStack chestplate);

    void setLeggings(@Nullable ItemStack leggings);

    void setBoots(@Nullable ItemStack boots);

    @NotNull ItemStack getItemInMainHand();

    void setItemInMainHand(@Nullable ItemStack item);

    @NotNull ItemStack getItemInOffHand();

    void setItemInOffHand(@Nullable ItemStack item);
}
