/* Stand-in for Paper API org.bukkit.entity.Item (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.entity;

public interface Item extends Entity {
}
