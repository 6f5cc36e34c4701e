/* Stand-in server: an inventory of slots with its holder and title; stored stacks are copies, read stacks are live. */
package standin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Keeps one array of slots and treats empty stacks as null on both read and write; addItem first
 * tops up similar stacks through the live objects getItem returns, then fills empty slots, and
 * storageSize lets a subclass limit which slots addItem and the storage contents use.
 */
public class StandInInventory implements Inventory {
    private final InventoryHolder holder;
    private final Component title;
    private final ItemStack[] items;

    /** A menu inventory, as Server.createInventory makes: 9 to 54 slots, a multiple of 9. */
    public StandInInventory(InventoryHolder holder, int size, Component title) {
        this(holder, size, title, true);
    }

    StandInInventory(InventoryHolder holder, int size, Component title, boolean checkSize) {
        if (checkSize && (size < 9 || size > 54 || size % 9 != 0)) {
            throw new IllegalArgumentException("Invalid inventory size (" + size + "); must be a multiple of 9 between 9 and 54");
        }
        this.holder = holder;
        this.title = title;
        this.items = new ItemStack[size];
    }

    public Component title() {
        return title;
    }

    /** The slots addItem and the storage contents use. */
    protected int storageSize() {
        return items.length;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int index) {
        ItemStack item = items[index];
        return item == null || item.isEmpty() ? null : item;
    }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.isEmpty() ? null : item.clone();
    }

    /** Fills similar stacks first, then empty slots; what does not fit comes back by argument index. */
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            ItemStack item = stacks[i];
            if (item == null) {
                throw new IllegalArgumentException("Item cannot be null");
            }
            int amount = item.getAmount();
            int max = item.getType().getMaxStackSize();
            for (int slot = 0; slot < storageSize() && amount > 0; slot++) {
                ItemStack current = getItem(slot);
                if (current != null && current.getAmount() < max && current.isSimilar(item)) {
                    int add = Math.min(amount, max - current.getAmount());
                    current.setAmount(current.getAmount() + add);
                    amount -= add;
                }
            }
            for (int slot = 0; slot < storageSize() && amount > 0; slot++) {
                if (getItem(slot) == null) {
                    ItemStack put = item.clone();
                    put.setAmount(Math.min(amount, max));
                    items[slot] = put;
                    amount -= put.getAmount();
                }
            }
            if (amount > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(amount);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    @Override
    public ItemStack[] getContents() {
        return range(0, items.length);
    }

    public void setContents(ItemStack[] contents) {
        fill(0, items.length, contents);
    }

    @Override
    public ItemStack[] getStorageContents() {
        return range(0, storageSize());
    }

    @Override
    public void setStorageContents(ItemStack[] contents) {
        fill(0, storageSize(), contents);
    }

    protected ItemStack[] range(int from, int to) {
        ItemStack[] copy = new ItemStack[to - from];
        Arrays.setAll(copy, i -> getItem(from + i));
        return copy;
    }

    /** Sets slots from..to-1 from the array; slots past its end are emptied. */
    protected void fill(int from, int to, ItemStack[] contents) {
        if (contents.length > to - from) {
            throw new IllegalArgumentException("Invalid inventory size (" + contents.length + "); expected " + (to - from) + " or less");
        }
        for (int i = from; i < to; i++) {
            setItem(i, i - from < contents.length ? contents[i - from] : null);
        }
    }

    @Override
    public void clear() {
        Arrays.fill(items, null);
    }

    public void clear(int index) {
        items[index] = null;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    /** The first slot holding the material, or -1. */
    public int first(Material material) {
        for (int slot = 0; slot < items.length; slot++) {
            ItemStack item = getItem(slot);
            if (item != null && item.getType() == material) {
                return slot;
            }
        }
        return -1;
    }

    public int firstEmpty() {
        for (int slot = 0; slot < storageSize(); slot++) {
            if (getItem(slot) == null) {
                return slot;
            }
        }
        return -1;
    }

    public boolean contains(Material material) {
        return first(material) >= 0;
    }

    @Override
    public Iterator<ItemStack> iterator() {
        return Arrays.asList(getContents()).iterator();
    }
}
