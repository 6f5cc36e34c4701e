/*
 * Builds a player's match loadout in a fixed order: clear the inventory, equip team-colored
 * leather armor, add the base weapon, center tool and center blocks, then add kit items.
 * Armor-type kit items replace the matching armor slot instead of going into the inventory. Armor
 * equipped here carries a byte 1 under lockedArmorKey in its persistent data, which isLockedArmor
 * reads. Vanilla items share one builder that clamps amounts, applies an optional name and
 * unbreakability, and resolves enchantments by key.
 */
package io.github.meldevio.battlebox1920.kit;

import io.github.meldevio.battlebox1920.arena.TeamColor;
import io.github.meldevio.battlebox1920.config.CenterMaterialType;
import io.github.meldevio.battlebox1920.item.CustomItemDefinition;
import io.github.meldevio.battlebox1920.item.CustomItemFactory;
import io.github.meldevio.battlebox1920.item.CustomItemRegistry;
import io.github.meldevio.battlebox1920.setup.SetupMessages;
import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import java.util.Map;
import java.util.Objects;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class KitLoadoutApplier {

    private final CustomItemRegistry itemRegistry;
    private final CustomItemFactory itemFactory;
    /**
     * Persistent-data key whose byte value 1 marks an item as locked armor.
     */
    private final NamespacedKey lockedArmorKey;

    public KitLoadoutApplier(
            @NotNull Plugin plugin,
            @NotNull CustomItemRegistry itemRegistry,
            @NotNull CustomItemFactory itemFactory
    ) {
        // Uses the key "locked_armor" in the plugin's namespace.
        this(new NamespacedKey(Objects.requireNonNull(plugin, "plugin"), "locked_armor"),
                itemRegistry, itemFactory);
    }

    public KitLoadoutApplier(
            @NotNull NamespacedKey lockedArmorKey,
            @NotNull CustomItemRegistry itemRegistry,
            @NotNull CustomItemFactory itemFactory
    ) {
        this.lockedArmorKey = Objects.requireNonNull(lockedArmorKey, "lockedArmorKey");
        this.itemRegistry = Objects.requireNonNull(itemRegistry, "itemRegistry");
        this.itemFactory   = Objects.requireNonNull(itemFactory,   "itemFactory");
    }

    /**
     * Null, air or meta-less stacks are never locked. Otherwise the result is true only when the
     * stored byte is exactly 1.
     */
    public boolean isLockedArmor(@Nullable ItemStack stack) {
        if (stack == null || stack.getType().isAir() || !stack.hasItemMeta()) {
            return false;
        }
        Byte flag = stack.getItemMeta().getPersistentDataContainer()
                .get(lockedArmorKey, PersistentDataType.BYTE);
        return flag != null && flag == 1;
    }

    /**
     * Applies the full loadout to a player:
     * 1. Clears inventory.
     * 2. Applies locked leather armour colored to the player's team.
     * 3. Gives the base melee weapon unless the kit provides a sword.
     * 4. Gives the center-tool (shears or pickaxe).
     * 5. Fills center-block stacks.
     * 6. Apply kit item entries; armor tagged to equip in armor slots.
     */

    public void applyLoadout(
            @NotNull Player player,
            @NotNull TeamColor team,
            @NotNull CenterMaterialType centerMaterial,
            @NotNull BaseLoadoutConfig baseLoadout,
            @NotNull KitDefinition kit
    ) {
        Objects.requireNonNull(player,         "player");
        Objects.requireNonNull(team,           "team");
        Objects.requireNonNull(centerMaterial, "centerMaterial");
        Objects.requireNonNull(baseLoadout,    "baseLoadout");
        Objects.requireNonNull(kit,            "kit");

        PlayerInventory inv = player.getInventory();
        // Starting from an empty inventory lets addItem fill the first free slots in a predictable
        // order.
        inv.clear();
        inv.setItemInOffHand(ItemStack.empty());

        // Locked leather armor colored to team
        Color color = team.dustColor();
        // These default pieces can be replaced later by armor kit items.
        inv.setHelmet(createLockedArmorPiece(Material.LEATHER_HELMET, color, baseLoadout.unbreakable()));
        inv.setChestplate(createLockedArmorPiece(Material.LEATHER_CHESTPLATE, color, baseLoadout.unbreakable()));
        inv.setLeggings(createLockedArmorPiece(Material.LEATHER_LEGGINGS, color, baseLoadout.unbreakable()));
        inv.setBoots(createLockedArmorPiece(Material.LEATHER_BOOTS, color, baseLoadout.unbreakable()));

        // Base melee weapon (skip if the kit provides its own sword)
        boolean hasKitSword = false;
        // Only vanilla entries are checked, by suffix, such as DIAMOND_SWORD. A custom item never
        // suppresses the base weapon.
        for (KitItemEntry entry : kit.items()) {
            if (!entry.isCustomItem() && entry.material() != null
                    && entry.material().name().endsWith("_SWORD")) {
                hasKitSword = true;
                break;
            }
        }
        if (!hasKitSword) {
            // The base weapon is a single item with no custom name and no enchantments.
            inv.addItem(createVanillaItem(baseLoadout.meleeWeapon(), 1, null, Map.of(), baseLoadout.unbreakable()));
        }

        // Center-tool: shears for wool, iron pickaxe for concrete; Efficiency at the configured level if above 0
        inv.addItem(createCenterTool(centerMaterial, baseLoadout.toolEfficiencyLevel(), baseLoadout.unbreakable()));

        // Team-colored center blocks
        Material centerBlock = (centerMaterial == CenterMaterialType.WOOL)
                ? team.woolMaterial()
                : team.concreteMaterial();
        // Amount clamped to one stack: 0 becomes 1, and 100 becomes 64.
        inv.addItem(new ItemStack(centerBlock, Math.clamp(baseLoadout.centerBlocksAmount(), 1, 64)));

        // Kit-specific items; armor auto-equips into armor slots
        for (KitItemEntry entry : kit.items()) {
            // Unknown custom ids and entries with neither a custom id nor a material give an empty
            // stack, which is skipped.
            ItemStack stack = createKitItemStack(entry, baseLoadout);
            if (stack.isEmpty()) {
                continue;
            }
            // Armor goes straight into its slot, overwriting the team leather piece; everything
            // else is added to the inventory.
            if (!equipArmorOverrideIfApplicable(inv, stack)) {
                inv.addItem(stack);
            }
        }

        // Resends the whole inventory to the client after the bulk changes.
        player.updateInventory();
    }

    /**
     * Custom entries go through the registry and factory, with the amount passed as given. Vanilla
     * entries use createVanillaItem with the entry's name and enchantments, plus the base
     * loadout's unbreakable setting.
     */
    public @NotNull ItemStack createKitItemStack(
            @NotNull KitItemEntry entry,
            @NotNull BaseLoadoutConfig baseLoadout
    ) {
        Objects.requireNonNull(entry, "entry");
        Objects.requireNonNull(baseLoadout, "baseLoadout");

        if (entry.isCustomItem()) {
            CustomItemDefinition def = itemRegistry.find(entry.customItemId()).orElse(null);
            // An id missing from the registry gives an empty stack rather than an error.
            return def != null ? itemFactory.createItem(def, entry.amount()) : ItemStack.empty();
        }

        if (entry.material() != null) {
            return createVanillaItem(
                    entry.material(),
                    entry.amount(),
                    entry.displayName(),
                    entry.enchantments(),
                    baseLoadout.unbreakable()
            );
        }

        return ItemStack.empty();
    }

    /**
     * The slot is chosen from the material name suffix, for example DIAMOND_CHESTPLATE goes to the
     * chestplate slot. Names without one of the four suffixes return false.
     */
    private boolean equipArmorOverrideIfApplicable(
            @NotNull PlayerInventory inv,
            @NotNull ItemStack stack
    ) {
        String typeName = stack.getType().name();
        if (typeName.endsWith("_HELMET")) {
            inv.setHelmet(lockArmorPiece(stack));
            return true;
        }
        if (typeName.endsWith("_CHESTPLATE")) {
            inv.setChestplate(lockArmorPiece(stack));
            return true;
        }
        if (typeName.endsWith("_LEGGINGS")) {
            inv.setLeggings(lockArmorPiece(stack));
            return true;
        }
        if (typeName.endsWith("_BOOTS")) {
            inv.setBoots(lockArmorPiece(stack));
            return true;
        }
        return false;
    }

    /**
     * Tags and returns the same stack. A stack without meta is returned unlocked.
     */
    private @NotNull ItemStack lockArmorPiece(@NotNull ItemStack piece) {
        ItemMeta meta = piece.getItemMeta();
        if (meta != null) {
            meta.getPersistentDataContainer().set(lockedArmorKey, PersistentDataType.BYTE, (byte) 1);
            piece.setItemMeta(meta);
        }
        return piece;
    }

    /**
     * Color, unbreakability, hidden flags and the lock tag are applied only when the meta is
     * leather armor meta. Otherwise a plain, unlocked piece comes back.
     */
    private @NotNull ItemStack createLockedArmorPiece(@NotNull Material material, @NotNull Color color, boolean unbreakable) {
        ItemStack piece = new ItemStack(material);
        if (piece.getItemMeta() instanceof LeatherArmorMeta meta) {
            meta.setColor(color);
            meta.setUnbreakable(unbreakable);
            meta.addItemFlags(ItemFlag.HIDE_UNBREAKABLE, ItemFlag.HIDE_DYE);
            meta.getPersistentDataContainer().set(lockedArmorKey, PersistentDataType.BYTE, (byte) 1);
            piece.setItemMeta(meta);
        }
        return piece;
    }

    private static @NotNull ItemStack createCenterTool(
            @NotNull CenterMaterialType centerMaterial,
            int efficiencyLevel,
            boolean unbreakable
    ) {
        // Wool gets shears; every other center material gets an iron pickaxe.
        Material toolMat = (centerMaterial == CenterMaterialType.WOOL)
                ? Material.SHEARS
                : Material.IRON_PICKAXE;
        // A level of zero or below adds no enchantment.
        Map<String, Integer> enchants = efficiencyLevel > 0
                ? Map.of("efficiency", efficiencyLevel)
                : Map.of();
        return createVanillaItem(toolMat, 1, null, enchants, unbreakable);
    }

    private static @NotNull ItemStack createVanillaItem(
            @NotNull Material material,
            int amount,
            @Nullable String displayName,
            @NotNull Map<String, Integer> enchantments,
            boolean unbreakable
    ) {
        // Amount clamped to 1..64, so a zero or negative amount still gives one item.
        ItemStack stack = new ItemStack(material, Math.clamp(amount, 1, 64));
        ItemMeta meta = stack.getItemMeta();

        if (displayName != null && !displayName.isBlank()) {
            // A blank name leaves the default item name.
            meta.displayName(SetupMessages.guiText(displayName));
        }

        // Only items that stack to 1 are made unbreakable, so stackable items such as blocks keep
        // plain meta.
        if (unbreakable && material.getMaxStackSize() == 1) {
            meta.setUnbreakable(true);
            meta.addItemFlags(ItemFlag.HIDE_UNBREAKABLE);
        }

        if (!enchantments.isEmpty()) {
            Registry<Enchantment> registry =
                    RegistryAccess.registryAccess().getRegistry(RegistryKey.ENCHANTMENT);
            for (Map.Entry<String, Integer> entry : enchantments.entrySet()) {
                // Names resolve in the minecraft namespace, for example "efficiency" becomes
                // minecraft:efficiency. Unknown names are skipped. Passing true lets levels exceed
                // the normal maximum.
                Enchantment ench = registry.get(NamespacedKey.minecraft(entry.getKey()));
                if (ench != null) {
                    meta.addEnchant(ench, entry.getValue(), true);
                }
            }
        }

        stack.setItemMeta(meta);
        return stack;
    }
}
