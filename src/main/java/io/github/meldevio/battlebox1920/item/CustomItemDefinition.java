/*
 * Holds every tunable parameter of one custom item as an immutable record, covering its material,
 * display text, effect kind with amplifier, duration, amount, radius and fuse, and its target
 * filter and particle colour. The compact constructor fails fast on null for every reference
 * component except effectKey. The two predicates classify the item by type alone: SPARK is
 * instant, ORB and TIMED_ORB are thrown, so other code can pick a use path without switching on
 * the enum itself.
 */
package io.github.meldevio.battlebox1920.item;

import java.util.Objects;

import org.bukkit.Color;
import org.bukkit.Material;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Immutable definition of a custom item.
 */
public record CustomItemDefinition(
        @NotNull String id,
        @NotNull CustomItemType type,
        @NotNull Material material,
        @NotNull String displayName,
        @NotNull String description,
        @NotNull ItemEffectKind effectKind,
        @Nullable String effectKey,
        int amplifier,
        int durationTicks,
        double directAmount,
        double radius,
        int fuseTicks,
        @NotNull TargetFilter targetFilter,
        boolean offensiveLeftClick,
        @NotNull Color particleColor
) {

    /**
     * Throws NullPointerException naming the offending component; effectKey is left out because
     * non-potion items may have no key.
     */
    public CustomItemDefinition {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(material, "material");
        Objects.requireNonNull(displayName, "displayName");
        Objects.requireNonNull(description, "description");
        Objects.requireNonNull(effectKind, "effectKind");
        Objects.requireNonNull(targetFilter, "targetFilter");
        Objects.requireNonNull(particleColor, "particleColor");
    }

    /**
     * @return whether the item is instant (no projectile)
     */
    public boolean isInstant() {
        // Only the type decides this; effectKind and the other fields are ignored.
        return type == CustomItemType.SPARK;
    }

    /**
     * @return whether the item is a thrown variant
     */
    public boolean isProjectile() {
        // Both orb variants count as projectiles, so fuseTicks alone separates a timed orb from a
        // plain one in the stack's lore.
        return type == CustomItemType.ORB || type == CustomItemType.TIMED_ORB;
    }
}
