/* Stand-in server: a living entity (health, max health attribute, potion effects, damage, projectiles) and the armour stand. */
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.damage.DamageSource;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public abstract class StandInLivingEntity extends StandInEntity implements LivingEntity {
    private final Attr maxHealth = new Attr(20.0);
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private double health = 20.0;
    private double absorption;
    private int arrowsInBody;
    private int noDamageTicks;
    private boolean collidable = true;
    private Player killer;

    protected StandInLivingEntity(StandInServer server, UUID uuid, Location location, String kind) {
        super(server, uuid, location, kind);
    }

    protected double eyeHeight() {
        return 1.0;
    }

    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        // Only max health exists in this stub, and any other attribute gives null; Paper entities
        // also carry other attributes, such as movement speed.
        return attribute == Attribute.MAX_HEALTH ? maxHealth : null;
    }

    @Override
    public double getHealth() {
        return health;
    }

    @Override
    public void setHealth(double value) {
        if (value < 0 || value > maxHealth.getValue()) {
            throw new IllegalArgumentException("Health must be between 0 and " + maxHealth.getValue() + "(" + value + ")");
        }
        double before = health;
        health = value;
        if (value == 0 && before > 0) {
            died(null);
        }
    }

    @Override
    public void setAbsorptionAmount(double amount) {
        absorption = Math.max(0, amount);
    }

    public double getAbsorptionAmount() {
        return absorption;
    }

    /** Damage without a source. */
    public void damage(double amount) {
        hurt(amount, null);
    }

    @Override
    public void damage(double amount, DamageSource source) {
        Entity causer = source.getCausingEntity() != null ? source.getCausingEntity() : source.getDirectEntity();
        hurt(amount, causer);
    }

    /** Whether damage applies now (invulnerable entities take none). */
    protected boolean canBeHurt() {
        return !isInvulnerable();
    }

    private void hurt(double amount, Entity causer) {
        // This stub ignores armour, resistance and no-damage ticks and fires no damage event, so
        // the full amount less absorption comes off health; the game reduces the amount first and
        // fires EntityDamageEvent.
        if (!isValid() || health <= 0 || amount <= 0 || !canBeHurt()) {
            return;
        }
        if (causer instanceof Player player && causer != this) {
            killer = player;
        }
        double absorbed = Math.min(absorption, amount);
        absorption -= absorbed;
        health = Math.max(0, health - (amount - absorbed));
        if (health <= 0) {
            died(causer);
        }
    }

    /** Runs when health reaches 0; a plain living entity is removed. */
    protected void died(Entity killerEntity) {
        remove();
    }

    /** After a respawn the last attacker no longer counts. */
    protected void forgetKiller() {
        killer = null;
    }

    @Override
    public Player getKiller() {
        return killer;
    }

    @Override
    public void setArrowsInBody(int count, boolean fireEvent) {
        // fireEvent is ignored here, while Paper fires ArrowBodyCountChangeEvent when it is true.
        arrowsInBody = count;
    }

    public int getArrowsInBody() {
        return arrowsInBody;
    }

    @Override
    public void setNoDamageTicks(int ticks) {
        noDamageTicks = ticks;
    }

    public int getNoDamageTicks() {
        return noDamageTicks;
    }

    @Override
    public void setCollidable(boolean collidable) {
        this.collidable = collidable;
    }

    public boolean isCollidable() {
        return collidable;
    }

    /** Adds the effect as the game does: a stronger or (same level) longer effect replaces the active one. */
    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        PotionEffect old = effects.get(effect.getType());
        if (old != null && (effect.getAmplifier() < old.getAmplifier()
                || effect.getAmplifier() == old.getAmplifier() && length(effect) <= length(old))) {
            return false;
        }
        // Effects stay until they are removed, because durations never count down here; the server
        // lets them expire.
        effects.put(effect.getType(), effect);
        return true;
    }

    private static long length(PotionEffect effect) {
        return effect.getDuration() < 0 ? Long.MAX_VALUE : effect.getDuration();
    }

    @Override
    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    @Override
    public Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(effects.values());
    }

    public boolean hasPotionEffect(PotionEffectType type) {
        return effects.containsKey(type);
    }

    public PotionEffect getPotionEffect(PotionEffectType type) {
        return effects.get(type);
    }

    public void clearPotionEffects() {
        effects.clear();
    }

    /** Launches from the eye: the function runs first, then ProjectileLaunchEvent; a cancelled launch is not added. */
    @Override
    public <T extends Projectile> T launchProjectile(Class<? extends T> type, Vector velocity, Consumer<? super T> function) {
        Location eye = getLocation().add(0, eyeHeight(), 0);
        T projectile = StandInEntity.create(server, type, eye);
        ((ProjectileEntity) projectile).setShooter(this);
        projectile.setVelocity(velocity != null ? velocity : eye.getDirection().multiply(1.5));
        if (function != null) {
            function.accept(projectile);
        }
        if (server.callEvent(new ProjectileLaunchEvent(projectile)).isCancelled()) {
            ((StandInEntity) projectile).setValid(false);
        } else {
            ((StandInWorld) eye.getWorld()).addEntity(projectile);
        }
        return projectile;
    }

    /** An attribute value (only max health here). */
    public static final class Attr implements AttributeInstance {
        private double base;

        Attr(double base) {
            this.base = base;
        }

        @Override
        public double getValue() {
            return base;
        }

        public double getBaseValue() {
            return base;
        }

        public void setBaseValue(double value) {
            base = value;
        }
    }

    /** An armour stand. */
    public static class ArmorStandEntity extends StandInLivingEntity implements ArmorStand {
        ArmorStandEntity(StandInServer server, UUID uuid, Location location) {
            super(server, uuid, location, "ArmorStand");
        }
    }
}
