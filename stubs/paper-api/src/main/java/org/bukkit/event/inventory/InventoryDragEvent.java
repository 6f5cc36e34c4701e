/* Stand-in for Paper API org.bukkit.event.inventory.InventoryDragEvent (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.event.inventory;

import java.util.Map;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryInteractEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final ItemStack oldCursor;

    /**
     * Only oldCursor is kept; Paper also stores the new cursor, the right-click flag and the slot
     * map.
     */
    public InventoryDragEvent(InventoryView what, ItemStack newCursor, ItemStack oldCursor, boolean right, Map<Integer, ItemStack> slots) {
        super(what);
        this.oldCursor = oldCursor;
    }

    public ItemStack getOldCursor() { return oldCursor.clone(); }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
