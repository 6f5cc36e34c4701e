/* Stand-in for Paper API org.bukkit.inventory.ItemFlag (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ENCHANTS,
    HIDE_ATTRIBUTES,
    HIDE_UNBREAKABLE,
    HIDE_DYE
}
