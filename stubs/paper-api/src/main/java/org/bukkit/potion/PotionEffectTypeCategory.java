/* Stand-in for Paper API org.bukkit.potion.PotionEffectTypeCategory (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.potion;

public enum PotionEffectTypeCategory {
    BENEFICIAL,
    HARMFUL,
    NEUTRAL
}
