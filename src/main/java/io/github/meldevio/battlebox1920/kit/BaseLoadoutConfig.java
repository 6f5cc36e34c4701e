package io.github.meldevio.battlebox1920.kit;

import java.util.Objects;

import org.bukkit.Material;
import org.jetbrains.annotations.NotNull;

/**
 * The base loadout (melee weapon + center tool + center blocks) defined once in
 * {@code kits.yml} under {@code base-loadout:}, applied before any kit items.
 */
public record BaseLoadoutConfig(
        @NotNull Material meleeWeapon,
        int centerBlocksAmount,
        int toolEfficiencyLevel,
        boolean unbreakable
) {

    /**
     * Only the weapon is null-checked here. The numeric fields are not clamped in this record; the
     * repository clamps them when parsing, and the applier clamps the block amount again.
     */
    public BaseLoadoutConfig {
        Objects.requireNonNull(meleeWeapon, "meleeWeapon");
    }

    /** Hardcoded fallback used when {@code kits.yml} is missing or has no base loadout. */
    @NotNull
    public static BaseLoadoutConfig defaults() {
        // Order matches the record: stone sword, 64 center blocks, efficiency 2, unbreakable gear.
        return new BaseLoadoutConfig(Material.STONE_SWORD, 64, 2, true);
    }
}
