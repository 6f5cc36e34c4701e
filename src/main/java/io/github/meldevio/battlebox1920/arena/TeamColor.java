/*
 * Fixes the four team colors and, for each, its display name, chat text color, RGB particle dust
 * color and the concrete, wool, glass and pane block types used to draw it. Static helpers go the
 * other way: requiredTeams picks which colors a game mode uses, and fromBlockMaterial maps a
 * placed block back to its team. The declaration order of the constants is part of the behavior,
 * because next() cycles through them by ordinal.
 */
package io.github.meldevio.battlebox1920.arena;

import io.github.meldevio.battlebox1920.config.GameModeType;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Color;
import org.bukkit.Material;
import org.jetbrains.annotations.NotNull;

/**
 * Supported team colors.
 */
public enum TeamColor {
    /**
     * Order matters: next() follows RED, BLUE, LIME, YELLOW, so inserting or reordering constants
     * changes the rotation.
     */
    RED("Red", NamedTextColor.RED, Color.fromRGB(0xFF5555), Material.RED_CONCRETE, Material.RED_WOOL, Material.RED_STAINED_GLASS, Material.RED_STAINED_GLASS_PANE),
    BLUE("Blue", NamedTextColor.BLUE, Color.fromRGB(0x5555FF), Material.BLUE_CONCRETE, Material.BLUE_WOOL, Material.BLUE_STAINED_GLASS, Material.BLUE_STAINED_GLASS_PANE),
    LIME("Lime", NamedTextColor.GREEN, Color.fromRGB(0x55FF55), Material.LIME_CONCRETE, Material.LIME_WOOL, Material.LIME_STAINED_GLASS, Material.LIME_STAINED_GLASS_PANE),
    YELLOW("Yellow", NamedTextColor.YELLOW, Color.fromRGB(0xFFFF55), Material.YELLOW_CONCRETE, Material.YELLOW_WOOL, Material.YELLOW_STAINED_GLASS, Material.YELLOW_STAINED_GLASS_PANE);

    /**
     * Each field is set once in the constructor and only read through its matching accessor.
     */
    private final String displayName;
    private final NamedTextColor textColor;
    private final Color dustColor;
    private final Material concreteMaterial;
    private final Material woolMaterial;
    private final Material glassMaterial;
    private final Material glassPaneMaterial;

    TeamColor(
            @NotNull String displayName,
            @NotNull NamedTextColor textColor,
            @NotNull Color dustColor,
            @NotNull Material concreteMaterial,
            @NotNull Material woolMaterial,
            @NotNull Material glassMaterial,
            @NotNull Material glassPaneMaterial
    ) {
        this.displayName = displayName;
        this.textColor = textColor;
        this.dustColor = dustColor;
        this.concreteMaterial = concreteMaterial;
        this.woolMaterial = woolMaterial;
        this.glassMaterial = glassMaterial;
        this.glassPaneMaterial = glassPaneMaterial;
    }

    @NotNull
    public String displayName() {
        return displayName;
    }

    @NotNull
    public NamedTextColor textColor() {
        return textColor;
    }

    @NotNull
    public Color dustColor() {
        return dustColor;
    }

    @NotNull
    public Material concreteMaterial() {
        return concreteMaterial;
    }

    @NotNull
    public Material woolMaterial() {
        return woolMaterial;
    }

    @NotNull
    public Material glassMaterial() {
        return glassMaterial;
    }

    @NotNull
    public Material glassPaneMaterial() {
        return glassPaneMaterial;
    }

    @NotNull
    public TeamColor next() {
        // Wraps past the last constant: YELLOW has ordinal 3, (3 + 1) % 4 = 0, so it returns RED.
        TeamColor[] values = TeamColor.values();
        return values[(ordinal() + 1) % values.length];
    }

    @NotNull
    public static List<TeamColor> requiredTeams(@NotNull GameModeType gameMode) {
        Objects.requireNonNull(gameMode, "gameMode");
        // With no default branch, a new GameModeType constant must be given a case here before
        // this switch compiles.
        return switch (gameMode) {
            case STANDALONE_4V4 -> List.of(RED, BLUE);
            case ROUND_ROBIN_4X4 -> List.of(RED, BLUE, LIME, YELLOW);
        };
    }

    /**
     * Recognizes more block types than a color stores: concrete powder, terracotta and carpet also
     * count, so LIME_CARPET yields LIME, while WHITE_WOOL or any other material yields an empty
     * result.
     */
    @NotNull
    public static Optional<TeamColor> fromBlockMaterial(@NotNull Material material) {
        Objects.requireNonNull(material, "material");
        return switch (material) {
            case RED_WOOL, RED_CONCRETE, RED_CONCRETE_POWDER, RED_STAINED_GLASS, RED_STAINED_GLASS_PANE, RED_TERRACOTTA, RED_CARPET -> Optional.of(RED);
            case BLUE_WOOL, BLUE_CONCRETE, BLUE_CONCRETE_POWDER, BLUE_STAINED_GLASS, BLUE_STAINED_GLASS_PANE, BLUE_TERRACOTTA, BLUE_CARPET -> Optional.of(BLUE);
            case LIME_WOOL, LIME_CONCRETE, LIME_CONCRETE_POWDER, LIME_STAINED_GLASS, LIME_STAINED_GLASS_PANE, LIME_TERRACOTTA, LIME_CARPET -> Optional.of(LIME);
            case YELLOW_WOOL, YELLOW_CONCRETE, YELLOW_CONCRETE_POWDER, YELLOW_STAINED_GLASS, YELLOW_STAINED_GLASS_PANE, YELLOW_TERRACOTTA, YELLOW_CARPET -> Optional.of(YELLOW);
            default -> Optional.empty();
        };
    }
}
