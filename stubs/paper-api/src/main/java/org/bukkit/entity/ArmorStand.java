/* Stand-in for Paper API org.bukkit.entity.ArmorStand (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.entity;

public interface ArmorStand extends LivingEntity {
}
