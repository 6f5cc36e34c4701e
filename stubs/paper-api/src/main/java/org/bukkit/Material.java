/* Stand-in for Paper API org.bukkit.Material (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public enum Material implements Keyed {
    AIR,
    // team and neutral blocks
    WHITE_CONCRETE, GRAY_CONCRETE, RED_CONCRETE, BLUE_CONCRETE, LIME_CONCRETE, YELLOW_CONCRETE,
    RED_CONCRETE_POWDER, BLUE_CONCRETE_POWDER, LIME_CONCRETE_POWDER, YELLOW_CONCRETE_POWDER,
    WHITE_WOOL, RED_WOOL, BLUE_WOOL, LIME_WOOL, YELLOW_WOOL,
    RED_TERRACOTTA, BLUE_TERRACOTTA, LIME_TERRACOTTA, YELLOW_TERRACOTTA,
    RED_CARPET, BLUE_CARPET, LIME_CARPET, YELLOW_CARPET,
    RED_STAINED_GLASS, BLUE_STAINED_GLASS, LIME_STAINED_GLASS, YELLOW_STAINED_GLASS,
    BLACK_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE, BLUE_STAINED_GLASS_PANE, LIME_STAINED_GLASS_PANE, YELLOW_STAINED_GLASS_PANE,
    STONE, OAK_PLANKS, OAK_SIGN, OAK_WALL_SIGN, CHEST, COBWEB, PLAYER_HEAD, TNT, BARRIER, COMPARATOR, GRASS_BLOCK, RED_BED,
    // items
    STONE_SWORD, WOODEN_SWORD, IRON_SWORD, IRON_AXE, IRON_PICKAXE, SHEARS, BOW, CROSSBOW, ARROW, SHIELD, FISHING_ROD, TRIDENT,
    LEATHER_HELMET, LEATHER_CHESTPLATE, LEATHER_LEGGINGS, LEATHER_BOOTS,
    SNOWBALL, ENDER_PEARL, WIND_CHARGE, COOKED_BEEF, GOLDEN_APPLE,
    BLAZE_POWDER, BLAZE_ROD, BREEZE_ROD, BOOK, COMPASS, EMERALD, NETHER_STAR, GLISTERING_MELON_SLICE, SHULKER_SHELL, SLIME_BALL,
    GRAY_DYE, LIME_DYE, LIGHT_BLUE_DYE, LIGHT_GRAY_DYE, MAGENTA_DYE, PINK_DYE, RED_DYE;

    private static final Map<String, Material> BY_NAME = new HashMap<>();
    private static final Set<Material> NON_BLOCKS = EnumSet.range(STONE_SWORD, RED_DYE);
    private static final Set<Material> UNSTACKABLE = EnumSet.of(STONE_SWORD, WOODEN_SWORD, IRON_SWORD, IRON_AXE, IRON_PICKAXE,
            SHEARS, BOW, CROSSBOW, SHIELD, FISHING_ROD, TRIDENT, RED_BED, LEATHER_HELMET, LEATHER_CHESTPLATE, LEATHER_LEGGINGS, LEATHER_BOOTS);
    private static final Set<Material> STACK_16 = EnumSet.of(SNOWBALL, ENDER_PEARL);

    static {
        for (Material material : values()) {
            BY_NAME.put(material.name(), material);
        }
    }

    public static Material matchMaterial(String name) {
        if (name == null) {
            throw new IllegalArgumentException("Name cannot be null");
        }
        String filtered = name.startsWith("minecraft:") ? name.substring("minecraft:".length()) : name;
        filtered = filtered.toUpperCase(Locale.ENGLISH).replaceAll("\\s+", "_").replaceAll("\\W", "");
        return BY_NAME.get(filtered);
    }

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    public boolean isBlock() {
        return !NON_BLOCKS.contains(this);
    }

    /**
     * Paper gives false for wall signs, which have no item form, so OAK_WALL_SIGN answers
     * differently from Paper here.
     */
    public boolean isItem() {
        // every constant declared here, AIR included, has an item form
        return true;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public int getMaxStackSize() {
        // OAK_SIGN falls through to 64 here, while Paper stacks signs to 16.
        return UNSTACKABLE.contains(this) ? 1 : STACK_16.contains(this) ? 16 : 64;
    }
}
