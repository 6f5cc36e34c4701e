/*
 * Turns tagged items into effects through three entry points. A right-click with a recognised item
 * either applies a spark to the user or throws a snowball tagged with the item, the thrower and
 * the arena. A melee hit while holding a left-click spark applies it to the victim. A tagged
 * snowball that lands triggers an area effect or hands off to TimedOrbManager. Each trigger passes
 * the combat context checks and then the shared per-player cooldown, and it consumes one item from
 * the main hand outside creative mode.
 */
package io.github.meldevio.battlebox1920.item;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Central listener for custom combat items.
 *
 * <p>It intentionally does not inspect native vanilla items; every behavior starts from a PDC custom-item
 * identifier on the held stack or projectile.</p>
 *
 * <h2>Anti-spam</h2>
 * <p>Item triggers enforce a short per-player trigger cooldown. When {@link CustomItemDefinition#offensiveLeftClick()}
 * is enabled, spark uses left-click melee instead of right-click.</p>
 *
 * <h2>Arena gating</h2>
 * <p>Projectile effects are gated by {@link CombatContext#isArenaCombatActive(String)} using the arena id
 * stored on launched projectiles; projectiles whose arena is not in active combat are removed.</p>
 */
public final class CustomItemListener implements Listener {
    /**
     * Minimum gap between two triggers by one player, shared by all custom items. With a previous
     * trigger at 1000 ms, a use at 1100 ms is refused and one at 1150 ms is accepted.
     */
    private static final long INTERACT_COOLDOWN_MS = 150L;

    private final CustomItemRegistry registry;
    private final CustomItemFactory factory;
    private final TimedOrbManager timedOrbManager;
    private final Supplier<CombatContext> combatContextSupplier;
    /**
     * Last accepted trigger time per player, written only by consumeCooldown and dropped when the
     * player quits.
     */
    private final ConcurrentHashMap<UUID, Long> lastTriggerMillis = new ConcurrentHashMap<>();

    public CustomItemListener(
            @NotNull CustomItemRegistry registry,
            @NotNull CustomItemFactory factory,
            @NotNull TimedOrbManager timedOrbManager,
            @NotNull Supplier<CombatContext> combatContextSupplier
    ) {
        this.registry = Objects.requireNonNull(registry, "registry");
        this.factory = Objects.requireNonNull(factory, "factory");
        this.timedOrbManager = Objects.requireNonNull(timedOrbManager, "timedOrbManager");
        this.combatContextSupplier = Objects.requireNonNull(combatContextSupplier, "combatContextSupplier");
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerInteract(@NotNull PlayerInteractEvent event) {
        Action action = event.getAction();
        if (action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        ItemStack held = event.getItem();
        CustomItemDefinition def = registry.identify(held).orElse(null);
        if (def == null) {
            return;
        }
        // The vanilla use of a recognised item is cancelled for either hand, but the effect below
        // runs only for the main-hand event, so an item held in the off hand does nothing.
        event.setCancelled(true);
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }

        Player player = event.getPlayer();
        CombatContext context = combatContextSupplier.get();
        if (!context.canUseCustomItems(player)) {
            return;
        }

        // A spark used by right-click affects the user and bursts at their position. A spark
        // flagged for left-click is left to the melee handler.
        if (def.type() == CustomItemType.SPARK) {
            if (def.offensiveLeftClick()) {
                return;
            }
            if (!consumeCooldown(player.getUniqueId())) {
                return;
            }
            consumeOneFromMainHand(player);
            ItemEffectExecutor.applySingleTarget(def, player, player.getUniqueId(), player, context);
            ItemEffectExecutor.spawnBurstVisuals(def, player.getLocation());
            return;
        }

        // The cooldown is taken before the item is consumed, so a refused click keeps the item.
        if (!consumeCooldown(player.getUniqueId())) {
            return;
        }
        consumeOneFromMainHand(player);
        // The arena is resolved at launch and stored on the snowball, so the landing is gated by
        // where the snowball was thrown, not where it lands.
        String arenaId = context.activeArenaId(player.getLocation());
        player.launchProjectile(Snowball.class, player.getLocation().getDirection().multiply(1.45), snowball ->
                factory.tagProjectile(snowball, def, player.getUniqueId(), arenaId));
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_SNOWBALL_THROW, 0.9F, 1.15F);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDamageByEntity(@NotNull EntityDamageByEntityEvent event) {
        // Not run for events that are already cancelled, so a hit blocked elsewhere applies no
        // spark.
        if (!(event.getDamager() instanceof Player attacker) || !(event.getEntity() instanceof LivingEntity target)) {
            return;
        }
        ItemStack held = attacker.getInventory().getItemInMainHand();
        CustomItemDefinition def = registry.identify(held).orElse(null);
        if (def == null || def.type() != CustomItemType.SPARK || !def.offensiveLeftClick()) {
            return;
        }
        CombatContext context = combatContextSupplier.get();
        // The target checks come before the cooldown, so hitting a target the filter excludes
        // neither starts the cooldown nor spends an item.
        if (!context.canUseCustomItems(attacker) || !context.canAffect(attacker.getUniqueId(), target, def.targetFilter())) {
            return;
        }
        if (!consumeCooldown(attacker.getUniqueId())) {
            return;
        }
        consumeOneFromMainHand(attacker);
        // Records the hit in the context's damage history before the effect runs.
        context.recordDamage(target.getUniqueId(), attacker.getUniqueId());
        ItemEffectExecutor.applySingleTarget(def, target, attacker.getUniqueId(), attacker, context);
        ItemEffectExecutor.spawnBurstVisuals(def, target.getLocation());
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onProjectileHit(@NotNull ProjectileHitEvent event) {
        if (!(event.getEntity() instanceof Snowball snowball)) {
            return;
        }
        String rawId = snowball.getPersistentDataContainer().get(registry.itemKey(), PersistentDataType.STRING);
        // Only snowballs carrying a registered item id go on.
        CustomItemDefinition def = registry.find(rawId).orElse(null);
        if (def == null) {
            return;
        }
        // A missing or malformed thrower id becomes null, which the target filters treat as a
        // source with no allies.
        UUID throwerUuid = parseUuid(snowball.getPersistentDataContainer().get(registry.throwerKey(), PersistentDataType.STRING));
        String arenaId = snowball.getPersistentDataContainer().get(registry.arenaKey(), PersistentDataType.STRING);
        Location impact = snowball.getLocation();
        // Passed only to timed orbs; it may be null when the snowball hit an entity rather than a
        // block.
        BlockFace hitFace = event.getHitBlockFace();
        CombatContext context = combatContextSupplier.get();

        // A snowball thrown outside any arena carries null here, which the default context treats
        // as active.
        if (!context.isArenaCombatActive(arenaId)) {
            snowball.remove();
            return;
        }

        // Types other than ORB and TIMED_ORB do nothing on landing.
        if (def.type() == CustomItemType.ORB) {
            ItemEffectExecutor.triggerAreaOfEffect(def, impact, throwerUuid, snowball, context);
        } else if (def.type() == CustomItemType.TIMED_ORB) {
            timedOrbManager.spawnTimedOrb(def, impact, hitFace, throwerUuid, arenaId, context);
        }
    }

    @EventHandler
    public void onPlayerQuit(@NotNull PlayerQuitEvent event) {
        lastTriggerMillis.remove(event.getPlayer().getUniqueId());
    }

    /**
     * @return {@code true} when the trigger cooldown has expired; the new trigger time is then recorded.
     */
    private boolean consumeCooldown(@NotNull UUID playerId) {
        long now = System.currentTimeMillis();
        Long previous = lastTriggerMillis.get(playerId);
        // A player with no recorded time can always trigger.
        if (previous != null && now - previous < INTERACT_COOLDOWN_MS) {
            return false;
        }
        lastTriggerMillis.put(playerId, now);
        return true;
    }

    private static void consumeOneFromMainHand(@NotNull Player player) {
        // Creative players keep their items.
        if (player.getGameMode() == GameMode.CREATIVE) {
            return;
        }
        ItemStack hand = player.getInventory().getItemInMainHand();
        // The last item is replaced by an empty stack rather than left at amount zero.
        if (hand.getAmount() <= 1) {
            player.getInventory().setItemInMainHand(ItemStack.empty());
        } else {
            hand.setAmount(hand.getAmount() - 1);
        }
    }

    @Nullable
    private static UUID parseUuid(@Nullable String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
