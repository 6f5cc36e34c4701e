/* Stand-in for Paper API org.bukkit.event.inventory.InventoryClickEvent (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final InventoryType.SlotType slotType;
    private final ClickType click;
    private final int rawSlot;
    private final int hotbarKey;

    public InventoryClickEvent(InventoryView view, InventoryType.SlotType type, int slot, ClickType click, InventoryAction action) {
        this(view, type, slot, click, action, -1);
    }

    /**
     * The action argument is dropped and there is no getAction here, while Paper's event keeps the
     * action and returns it from getAction.
     */
    public InventoryClickEvent(InventoryView view, InventoryType.SlotType type, int slot, ClickType click, InventoryAction action, int key) {
        super(view);
        this.slotType = type;
        this.rawSlot = slot;
        this.click = click;
        this.hotbarKey = key;
    }

    public InventoryType.SlotType getSlotType() { return slotType; }
    public ItemStack getCursor() { return getView().getCursor(); }
    public ItemStack getCurrentItem() { return slotType == InventoryType.SlotType.OUTSIDE ? null : getView().getItem(rawSlot); }
    public Inventory getClickedInventory() { return getView().getInventory(rawSlot); }
    public int getRawSlot() { return rawSlot; }
    public int getHotbarButton() { return hotbarKey; }
    public ClickType getClick() { return click; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
