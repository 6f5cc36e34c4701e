/* Stand-in for Paper API org.bukkit.inventory.Recipe (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.inventory;

public interface Recipe {
}
