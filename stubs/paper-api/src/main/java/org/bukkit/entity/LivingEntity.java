/* Stand-in for Paper API org.bukkit.entity.LivingEntity (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.entity;

import java.util.Collection;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface LivingEntity extends org.bukkit.attribute.Attributable, Damageable, org.bukkit.projectiles.ProjectileSource {
    default void setArrowsInBody(int count) {
        setArrowsInBody(count, false);
    }

    void setArrowsInBody(int count, boolean fireEvent);

    void setNoDamageTicks(int ticks);

    @Nullable Player getKiller();

    boolean addPotionEffect(@NotNull PotionEffect effect);

    void removePotionEffect(@NotNull PotionEffectType type);

    @NotNull Collection<PotionEffect> getActivePotionEffects();

    void setCollidable(boolean collidable);
}
