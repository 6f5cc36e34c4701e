/* Stand-in for Paper API org.bukkit.UnsafeValues (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit;

import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.jetbrains.annotations.NotNull;

public interface UnsafeValues {
    @NotNull DamageSource.Builder createDamageSourceBuilder(@NotNull DamageType damageType);
}
