/* Stand-in for Paper API org.bukkit.event.entity.EntityDamageByEntityEvent (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.event.entity;

import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;

public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageCause cause, DamageSource damageSource, double damage) {
        super(damagee, cause, damageSource, damage);
        this.damager = damager;
    }

    public Entity getDamager() { return damager; }
}
