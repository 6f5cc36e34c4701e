/* Stand-in for Paper API org.bukkit.potion.PotionEffectType (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.potion;

import org.jetbrains.annotations.NotNull;

public abstract class PotionEffectType implements org.bukkit.Keyed {
    public abstract @NotNull PotionEffectTypeCategory getCategory();
}
