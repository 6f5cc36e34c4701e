/* Stand-in for Paper API org.bukkit.inventory.ItemStack (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.inventory;

import java.util.Objects;
import java.util.function.Consumer;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ItemStack implements Cloneable {
    private Material type = Material.AIR;
    private int amount = 0;
    // Only meta that differs from the material's default is kept; the server's ItemFactory decides.
    private ItemMeta meta;

    protected ItemStack() {
    }

    public ItemStack(@NotNull Material type) {
        this(type, 1);
    }

    public ItemStack(@NotNull Material type, int amount) {
        this.type = Objects.requireNonNull(type, "Material cannot be null");
        this.amount = amount;
    }

    public static @NotNull ItemStack empty() {
        return new ItemStack();
    }

    public @NotNull Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public boolean isEmpty() {
        return type.isAir() || amount <= 0;
    }

    public @Nullable ItemMeta getItemMeta() {
        return meta != null ? meta.clone() : Bukkit.getItemFactory().getItemMeta(type);
    }

    public boolean hasItemMeta() {
        return meta != null && !Bukkit.getItemFactory().equals(meta, null);
    }

    public boolean setItemMeta(@Nullable ItemMeta itemMeta) {
        if (itemMeta == null) {
            meta = null;
            return true;
        }
        ItemFactory factory = Bukkit.getItemFactory();
        if (!factory.isApplicable(itemMeta, type)) {
            return false;
        }
        ItemMeta stored = factory.asMetaFor(itemMeta, type);
        // Keep a private copy so later changes to the caller's meta do not reach this stack.
        if (stored == itemMeta) {
            stored = itemMeta.clone();
        }
        meta = stored == null || factory.equals(stored, null) ? null : stored;
        return true;
    }

    public boolean editMeta(@NotNull Consumer<? super ItemMeta> consumer) {
        ItemMeta edited = getItemMeta();
        if (edited == null) {
            return false;
        }
        consumer.accept(edited);
        setItemMeta(edited);
        return true;
    }

    public boolean isSimilar(@Nullable ItemStack stack) {
        if (stack == this) {
            return true;
        }
        if (stack == null || type != stack.type || hasItemMeta() != stack.hasItemMeta()) {
            return false;
        }
        return !hasItemMeta() || Bukkit.getItemFactory().equals(meta, stack.meta);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ItemStack other && amount == other.amount && isSimilar(other);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, hasItemMeta() ? meta : null);
    }

    @Override
    public @NotNull ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            if (meta != null) {
                copy.meta = meta.clone();
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
