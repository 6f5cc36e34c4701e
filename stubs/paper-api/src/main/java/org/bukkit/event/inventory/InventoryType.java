/* Stand-in for Paper API org.bukkit.event.inventory.InventoryType (1.21.11): only the members that BattleBox1920 calls. */
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST, PLAYER, CRAFTING;

    public enum SlotType { RESULT, CRAFTING, ARMOR, CONTAINER, QUICKBAR, OUTSIDE, FUEL }
}
