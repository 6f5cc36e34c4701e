/* Stand-in server: item meta (name, lore, enchantments, flags, unbreakable, glint, data); Leather and Skull add colour and owner. */
package standin;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import net.kyori.adventure.text.Component;
import org.bukkit.Color;
import org.bukkit.OfflinePlayer;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Keeps every meta field, leather colour and head owner included, on this one class; Leather and
 * Skull only change the runtime type, which equals compares, so forMaterial chooses the kind and
 * asKindOf moves the shared fields into it.
 */
public class StandInItemMeta implements ItemMeta {
    private Component customName;
    private List<Component> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Boolean glintOverride;
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private boolean unbreakable;
    private Color color;
    private OfflinePlayer owner;
    private StandInDataContainer data = new StandInDataContainer();

    /** The meta kind the game gives the material: leather armour, player head or plain. */
    static StandInItemMeta forMaterial(org.bukkit.Material material) {
        if (material.name().startsWith("LEATHER_")) {
            return new Leather();
        }
        return material == org.bukkit.Material.PLAYER_HEAD ? new Skull() : new StandInItemMeta();
    }

    /** This meta's common data moved to the kind of meta the material takes. */
    StandInItemMeta asKindOf(StandInItemMeta kind) {
        if (kind.getClass() == getClass()) {
            return this;
        }
        StandInItemMeta copy = clone();
        kind.customName = copy.customName;
        kind.lore = copy.lore;
        kind.enchants = copy.enchants;
        kind.glintOverride = copy.glintOverride;
        kind.flags = copy.flags;
        kind.unbreakable = copy.unbreakable;
        kind.data = copy.data;
        return kind;
    }

    boolean isEmpty() {
        return sameData(new StandInItemMeta());
    }

    @Override
    public void customName(Component customName) {
        this.customName = customName;
    }

    public Component customName() {
        return customName;
    }

    public Component displayName() {
        return customName;
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    @Override
    public void lore(List<? extends Component> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    public List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // ignoreLevelRestriction is ignored and every level is stored, while Bukkit refuses a
        // level outside the enchantment's start-to-max range and returns false when the flag is
        // false.
        Integer old = enchants.put(enchantment, level);
        return old == null || old != level;
    }

    public Map<Enchantment, Integer> getEnchants() {
        return Map.copyOf(enchants);
    }

    public int getEnchantLevel(Enchantment enchantment) {
        return enchants.getOrDefault(enchantment, 0);
    }

    @Override
    public void setEnchantmentGlintOverride(Boolean override) {
        glintOverride = override;
    }

    public Boolean getEnchantmentGlintOverride() {
        return glintOverride;
    }

    @Override
    public void addItemFlags(ItemFlag... itemFlags) {
        flags.addAll(List.of(itemFlags));
    }

    public Set<ItemFlag> getItemFlags() {
        return EnumSet.copyOf(flags);
    }

    public boolean hasItemFlag(ItemFlag flag) {
        return flags.contains(flag);
    }

    @Override
    public void setUnbreakable(boolean unbreakable) {
        this.unbreakable = unbreakable;
    }

    public boolean isUnbreakable() {
        return unbreakable;
    }

    /** Leather armour colour (LeatherArmorMeta). */
    public void setColor(Color color) {
        this.color = color;
    }

    public Color getColor() {
        return color;
    }

    /** Head owner (SkullMeta). */
    public boolean setOwningPlayer(OfflinePlayer owner) {
        this.owner = owner;
        return true;
    }

    public OfflinePlayer getOwningPlayer() {
        return owner;
    }

    @Override
    public StandInDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = EnumSet.copyOf(flags);
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInItemMeta other && o.getClass() == getClass() && sameData(other);
    }

    private boolean sameData(StandInItemMeta other) {
        return Objects.equals(customName, other.customName) && Objects.equals(lore, other.lore)
                && enchants.equals(other.enchants) && Objects.equals(glintOverride, other.glintOverride)
                && flags.equals(other.flags) && unbreakable == other.unbreakable && Objects.equals(color, other.color)
                && Objects.equals(ownerId(), other.ownerId()) && data.equals(other.data);
    }

    private Object ownerId() {
        return owner == null ? null : owner.getUniqueId();
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass(), customName, lore, enchants, glintOverride, flags, unbreakable, color, ownerId(), data);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name=" + StandInPlayer.plain(customName) + ", enchants=" + enchants
                + ", flags=" + flags + ", unbreakable=" + unbreakable + ", color=" + color + ", data=" + data + "}";
    }

    /** Meta of leather armour. */
    public static class Leather extends StandInItemMeta implements LeatherArmorMeta {
        @Override
        public Leather clone() {
            return (Leather) super.clone();
        }
    }

    /** Meta of a player head. */
    public static class Skull extends StandInItemMeta implements SkullMeta {
        @Override
        public Skull clone() {
            return (Skull) super.clone();
        }
    }
}
