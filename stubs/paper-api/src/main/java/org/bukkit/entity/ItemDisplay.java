/* Stand-in for Paper API org.bukkit.entity.ItemDisplay (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

public interface ItemDisplay extends Display {
    void setItemStack(@Nullable ItemStack item);
}
