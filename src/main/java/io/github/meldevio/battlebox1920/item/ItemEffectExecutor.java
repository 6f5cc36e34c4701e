/*
 * Turns a custom item definition into in-game results. applySingleTarget applies one effect kind
 * to one living entity. triggerAreaOfEffect collects living entities in a sphere, filters them
 * through the CombatContext and runs applySingleTarget on each. It then shows particles and a
 * sound and, outside any active arena, reports the hit count to the thrower. The CombatContext
 * carries damage attribution to the source UUID through every call.
 */
package io.github.meldevio.battlebox1920.item;

import io.github.meldevio.battlebox1920.setup.SetupMessages;
import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionEffectTypeCategory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ItemEffectExecutor {
    private ItemEffectExecutor() {
    }

    public static void applySingleTarget(
            final @NotNull CustomItemDefinition def,
            final @NotNull LivingEntity target,
            final @Nullable UUID sourceUuid,
            final @Nullable Entity directCausingEntity
    ) {
        // Falls back to CombatContext.DEFAULT, whose recordDamage does nothing, so callers without
        // a context record no attribution.
        applySingleTarget(def, target, sourceUuid, directCausingEntity, CombatContext.DEFAULT);
    }

    public static void applySingleTarget(
            final @NotNull CustomItemDefinition def,
            final @NotNull LivingEntity target,
            final @Nullable UUID sourceUuid,
            final @Nullable Entity directCausingEntity,
            final @NotNull CombatContext combatContext
    ) {
        Objects.requireNonNull(def, "def");
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(combatContext, "combatContext");

        switch (def.effectKind()) {
            case POTION_EFFECT -> {
                PotionEffectType type = resolvePotionEffectType(def.effectKey());
                if (type != null) {
                    // Duration is floored at one tick and amplifier at zero, so a 0-tick
                    // definition still applies for 1 tick; amplifier 1 means level II.
                    target.addPotionEffect(new PotionEffect(type, Math.max(1, def.durationTicks()), Math.max(0, def.amplifier())));
                }
                // Recorded even if the effect type didn't resolve, but only for ENEMIES_ONLY
                // definitions, so an ALL-filter effect leaves no attribution.
                if (def.targetFilter() == TargetFilter.ENEMIES_ONLY && sourceUuid != null) {
                    combatContext.recordDamage(target.getUniqueId(), sourceUuid);
                }
            }
            case INSTANT_DAMAGE -> {
                // Recorded before damage is dealt, so the attribution already exists when the hit
                // lands.
                if (sourceUuid != null) {
                    combatContext.recordDamage(target.getUniqueId(), sourceUuid);
                }
                // With a UUID, the causer is that entity if loaded, otherwise null. Example: an
                // orb projectile passed with its thrower's UUID gives direct = projectile and
                // causer = thrower. A UUID alone makes the thrower both.
                Entity causer = sourceUuid != null ? Bukkit.getEntity(sourceUuid) : directCausingEntity;
                Entity direct = directCausingEntity != null ? directCausingEntity : causer;
                DamageSource.Builder builder = DamageSource.builder(DamageType.MAGIC);
                if (direct != null) {
                    builder.withDirectEntity(direct);
                }
                if (causer != null) {
                    builder.withCausingEntity(causer);
                }
                // Amount is in health points, so 6 is three hearts.
                target.damage(def.directAmount(), builder.build());
            }
            case INSTANT_HEAL -> {
                AttributeInstance maxAttr = target.getAttribute(Attribute.MAX_HEALTH);
                double max = maxAttr != null ? maxAttr.getValue() : 20.0;
                // Capped because setHealth rejects values above max; falls back to 20 without the
                // attribute. Example: 15 health + 6 with max 20 gives 20.
                double next = Math.min(max, target.getHealth() + def.directAmount());
                target.setHealth(next);
            }
            case CLEANSE_NEGATIVE -> {
                // Iterate over a copy, since effects are removed while looping
                for (PotionEffect active : ListCopyHelper.copy(target.getActivePotionEffects())) {
                    // Only HARMFUL effects are removed; beneficial and neutral ones stay.
                    if (active.getType().getCategory() == PotionEffectTypeCategory.HARMFUL) {
                        target.removePotionEffect(active.getType());
                    }
                }
            }
            default -> {
            }
        }
    }

    public static int triggerAreaOfEffect(
            final @NotNull CustomItemDefinition def,
            final @NotNull Location center,
            final @Nullable UUID sourceUuid,
            final @Nullable Entity directSource,
            final @NotNull CombatContext combatContext
    ) {
        World world = center.getWorld();
        if (world == null) {
            return 0;
        }
        // The 0.5 floor keeps a zero or negative radius from querying an empty area.
        double radius = Math.max(0.5, def.radius());
        int hitCount = 0;
        // The query is a box, and the squared-distance check trims it to a sphere. With radius
        // 3.5, an entity 3 blocks off on both x and z is inside the box, but its squared distance
        // of 18 exceeds 12.25, so it is skipped.
        for (Entity nearby : world.getNearbyEntities(center, radius, radius, radius)) {
            if (!(nearby instanceof LivingEntity living)) {
                continue;
            }
            if (living instanceof ArmorStand
                    || living.getLocation().distanceSquared(center) > radius * radius) {
                continue;
            }
            // Rejected entities are neither affected nor counted.
            if (!combatContext.canAffect(sourceUuid, living, def.targetFilter())) {
                continue;
            }
            applySingleTarget(def, living, sourceUuid, directSource, combatContext);
            hitCount++;
        }

        // Visuals play even when nothing was hit.
        spawnBurstVisuals(def, center);
        // The message goes only to a known, online thrower, and only when no arena is active at
        // the center.
        if (sourceUuid != null && combatContext.activeArenaId(center) == null) {
            Player thrower = Bukkit.getPlayer(sourceUuid);
            if (thrower != null && thrower.isOnline()) {
                thrower.sendActionBar(SetupMessages.parse(
                        "<gray>[<aqua><item></aqua>] Hit <yellow><count></yellow> entity(ies)</gray>",
                        Placeholder.unparsed("item", def.id()),
                        Placeholder.unparsed("count", String.valueOf(hitCount))
                ));
            }
        }
        return hitCount;
    }

    public static void spawnBurstVisuals(
            final @NotNull CustomItemDefinition def,
            final @NotNull Location center
    ) {
        World world = center.getWorld();
        if (world == null) {
            return;
        }

        Particle.DustOptions dust = new Particle.DustOptions(def.particleColor(), 1.3f);
        // Example: radius 3.5 gives a spread of 1.575, and radius 1 is floored to 0.6. Radius 0
        // falls back to 0.45 with 18 particles instead of 36.
        double spread = def.radius() > 0.0 ? Math.max(0.6, def.radius() * 0.45) : 0.45;
        int count = def.radius() > 0.0 ? 36 : 18;
        // Cloned because add mutates the Location, which would otherwise change the caller's
        // center.
        world.spawnParticle(Particle.DUST, center.clone().add(0.0, 0.4, 0.0), count, spread, 0.35, spread, 0.0, dust);

        // Sparks pick a sound by offensiveLeftClick, orbs get the splash sound, and every other
        // type, including TIMED_ORB, gets the explosion.
        if (def.type() == CustomItemType.SPARK) {
            Sound sound = def.offensiveLeftClick()
                    ? Sound.ENTITY_PHANTOM_BITE
                    : Sound.ENTITY_EXPERIENCE_ORB_PICKUP;
            world.playSound(center, sound, 1.0f, 1.35f);
        } else if (def.type() == CustomItemType.ORB) {
            world.playSound(center, Sound.ENTITY_SPLASH_POTION_BREAK, 1.0f, 1.05f);
        } else {
            world.playSound(center, Sound.ENTITY_GENERIC_EXPLODE, 0.85f, 1.4f);
        }
    }

    private static @Nullable PotionEffectType resolvePotionEffectType(final @Nullable String key) {
        if (key == null || key.isBlank()) {
            return null;
        }
        // Looks up the minecraft namespace of Paper's mob effect registry, so the key must be a
        // bare vanilla key such as speed; unknown keys give null.
        return RegistryAccess.registryAccess()
                .getRegistry(RegistryKey.MOB_EFFECT)
                .get(NamespacedKey.minecraft(key));
    }

    private static final class ListCopyHelper {
        private static List<PotionEffect> copy(Collection<PotionEffect> effects) {
            return List.copyOf(effects);
        }
    }
}
