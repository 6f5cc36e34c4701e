/* Stand-in for Paper API org.bukkit.potion.PotionEffect (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.potion;

import org.jetbrains.annotations.NotNull;

/**
 * Equality here is object identity, unlike Bukkit's PotionEffect, whose equals compares the
 * effects' values.
 */
public class PotionEffect {
    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;

    public PotionEffect(@NotNull PotionEffectType type, int duration, int amplifier) {
        if (type == null) {
            throw new IllegalArgumentException("effect type cannot be null");
        }
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public @NotNull PotionEffectType getType() {
        return type;
    }

    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }
}
