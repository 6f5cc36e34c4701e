/* Stand-in for Paper API org.bukkit.entity.Damageable (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.entity;

import org.bukkit.damage.DamageSource;
import org.jetbrains.annotations.NotNull;

public interface Damageable extends Entity {
    void damage(double amount, @NotNull DamageSource damageSource);

    double getHealth();

    void setHealth(double health);

    void setAbsorptionAmount(double amount);
}
