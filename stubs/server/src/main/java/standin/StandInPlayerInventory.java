/* Stand-in server: a player's inventory: slots 0-8 hotbar, 9-35 main, 36-39 boots/leggings/chestplate/helmet, 40 off hand. */
package standin;

import net.kyori.adventure.text.Component;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Keeps all player slots in one 41-slot inventory: the held hotbar index picks the main-hand slot,
 * and a null main or off hand reads as an empty stack.
 */
public class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    public static final int BOOTS = 36, LEGGINGS = 37, CHESTPLATE = 38, HELMET = 39, OFF_HAND = 40;
    private final StandInPlayer player;
    private int heldSlot;

    public StandInPlayerInventory(StandInPlayer player) {
        super(player, 41, Component.text("Inventory"), false);
        this.player = player;
    }

    @Override
    protected int storageSize() {
        return 36;
    }

    @Override
    public StandInPlayer getHolder() {
        return player;
    }

    public int getHeldItemSlot() {
        return heldSlot;
    }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        }
        // Only the index changes here, whereas Paper also tells the client about the new slot.
        heldSlot = slot;
    }

    @Override
    public ItemStack[] getArmorContents() {
        return range(BOOTS, OFF_HAND);
    }

    @Override
    public void setArmorContents(ItemStack[] items) {
        fill(BOOTS, OFF_HAND, items);
    }

    @Override
    public void setHelmet(ItemStack helmet) {
        setItem(HELMET, helmet);
    }

    @Override
    public void setChestplate(ItemStack chestplate) {
        setItem(CHESTPLATE, chestplate);
    }

    @Override
    public void setLeggings(ItemStack leggings) {
        setItem(LEGGINGS, leggings);
    }

    @Override
    public void setBoots(ItemStack boots) {
        setItem(BOOTS, boots);
    }

    public ItemStack getHelmet() {
        return getItem(HELMET);
    }

    public ItemStack getChestplate() {
        return getItem(CHESTPLATE);
    }

    public ItemStack getLeggings() {
        return getItem(LEGGINGS);
    }

    public ItemStack getBoots() {
        return getItem(BOOTS);
    }

    @Override
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(heldSlot);
        return item != null ? item : ItemStack.empty();
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(heldSlot, item);
    }

    @Override
    public ItemStack getItemInOffHand() {
        ItemStack item = getItem(OFF_HAND);
        return item != null ? item : ItemStack.empty();
    }

    @Override
    public void setItemInOffHand(ItemStack item) {
        setItem(OFF_HAND, item);
    }
}
