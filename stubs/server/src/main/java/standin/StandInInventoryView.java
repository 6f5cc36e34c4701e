/* Stand-in server: an open inventory view: raw slots 0..size-1 are the top, then the player's 27 main slots, then the 9 hotbar slots. */
package standin;

import net.kyori.adventure.text.Component;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Maps a raw slot to the top inventory or the player's inventory with getInventory, then to that
 * inventory's own index with convertSlot; getItem, setItem and slotType all go through those two
 * steps, and the crafting flag switches to the player's own layout.
 */
public class StandInInventoryView implements InventoryView {
    public static final int OUTSIDE = -999;
    private final StandInPlayer player;
    private final Inventory top;
    // The player's own view: top = 5 crafting slots (0 result, 1-4 grid), raw 5-8 armour (helmet first), 9-44 as usual, 45 off hand.
    private final boolean crafting;

    public StandInInventoryView(StandInPlayer player, Inventory top) {
        this(player, top, false);
    }

    StandInInventoryView(StandInPlayer player, Inventory top, boolean crafting) {
        this.player = player;
        this.top = top;
        this.crafting = crafting;
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    public StandInPlayerInventory getBottomInventory() {
        return player.getInventory();
    }

    @Override
    public StandInPlayer getPlayer() {
        return player;
    }

    public Component title() {
        return top instanceof StandInInventory inventory ? inventory.title() : Component.empty();
    }

    /** How many raw slots the view has. */
    public int countSlots() {
        return crafting ? 46 : top.getSize() + 36;
    }

    @Override
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) {
            return null;
        }
        return rawSlot < top.getSize() ? top : player.getInventory();
    }

    /** The slot index inside the inventory that the raw slot belongs to. */
    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) {
            return rawSlot;
        }
        if (crafting && rawSlot < 9) {
            return StandInPlayerInventory.HELMET - (rawSlot - 5);
        }
        if (crafting && rawSlot == 45) {
            return StandInPlayerInventory.OFF_HAND;
        }
        int index = rawSlot - (crafting ? 9 : top.getSize());
        return index < 27 ? index + 9 : index - 27;
    }

    public SlotType slotType(int rawSlot) {
        if (getInventory(rawSlot) == null) {
            return SlotType.OUTSIDE;
        }
        if (crafting && rawSlot < 9) {
            return rawSlot == 0 ? SlotType.RESULT : rawSlot < 5 ? SlotType.CRAFTING : SlotType.ARMOR;
        }
        int slot = convertSlot(rawSlot);
        return rawSlot >= top.getSize() && slot < 9 ? SlotType.QUICKBAR : SlotType.CONTAINER;
    }

    @Override
    public ItemStack getItem(int rawSlot) {
        Inventory inventory = getInventory(rawSlot);
        return inventory == null ? null : inventory.getItem(convertSlot(rawSlot));
    }

    public void setItem(int rawSlot, ItemStack item) {
        Inventory inventory = getInventory(rawSlot);
        if (inventory != null) {
            inventory.setItem(convertSlot(rawSlot), item);
        }
    }

    @Override
    public ItemStack getCursor() {
        return player.getItemOnCursor();
    }

    public void setCursor(ItemStack item) {
        player.setItemOnCursor(item);
    }
}
