/* Stand-in for Paper API org.bukkit.entity.ThrowableProjectile (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public interface ThrowableProjectile extends Projectile {
    void setItem(@NotNull ItemStack item);
}
