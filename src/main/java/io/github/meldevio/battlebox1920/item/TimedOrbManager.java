/*
 * Spawns a glowing, non-persistent item marker where a thrown item lands, then drives it with a
 * repeating location-scoped timer. The timer ticks every two game ticks and draws a widening dust
 * ring with a rising-pitch sound. When the fuse runs out, it fires the definition's area effect.
 * Cancellation works through per-arena epoch counters: each spawn records the current epoch, and
 * cancelAllForArena or cancelAll increment it, so a pending spawn or a running timer stops at its
 * next check. Live orbs are tracked per arena key so cancellation can also stop their tasks and
 * remove their markers. Orbs without an arena share one global key.
 */
package io.github.meldevio.battlebox1920.item;

import io.github.meldevio.battlebox1920.core.ErrorLogger;
import io.github.meldevio.battlebox1920.core.FoliaScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Display;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Manages lifecycle for timed AoE orbs.
 */
public final class TimedOrbManager {

    /**
     * Key used for both epochs and active sets whenever arenaId is null or blank.
     */
    private static final String GLOBAL_ARENA_KEY = "__global__";
    /**
     * Timer period in ticks. It is also the amount each timer run adds to the elapsed count, and
     * the smallest allowed fuse.
     */
    private static final int TICK_PERIOD = 2;

    @Nullable
    private final FoliaScheduler scheduler;
    /**
     * Orbs whose marker exists and has not been cleaned up yet, grouped by arena key. The sets are
     * concurrent because entries are added from location tasks and removed from cancellation
     * calls.
     */
    private final ConcurrentHashMap<String, Set<ActiveTimedOrb>> activeByArena = new ConcurrentHashMap<>();
    /**
     * Per-key generation counters, created lazily at 0 and only ever incremented. A spawn keeps
     * the value it saw, and any later increment invalidates it.
     */
    private final ConcurrentHashMap<String, AtomicLong> arenaEpochs = new ConcurrentHashMap<>();

    /** No-arg constructor; without a scheduler no timed orbs are spawned. */
    public TimedOrbManager() {
        this.scheduler = null;
    }

    public TimedOrbManager(@NotNull FoliaScheduler scheduler) {
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
    }

    public void spawnTimedOrb(
            @NotNull CustomItemDefinition def,
            @NotNull Location impactLocation,
            @Nullable UUID throwerUuid,
            @Nullable String arenaId,
            @NotNull CombatContext combatContext
    ) {
        // No hit face means the anchor is the impact location itself.
        spawnTimedOrb(def, impactLocation, null, throwerUuid, arenaId, combatContext);
    }

    /**
     * Spawns and schedules a non-persistent visual orb marker at the given location.
     * The orb remains visible for the fuse duration, then triggers its area effect,
     * unless cancelled by the arena/context lifecycle.
     */
    public void spawnTimedOrb(
            @NotNull CustomItemDefinition def,
            @NotNull Location impactLocation,
            @Nullable BlockFace hitFace,
            @Nullable UUID throwerUuid,
            @Nullable String arenaId,
            @NotNull CombatContext combatContext
    ) {
        Objects.requireNonNull(def, "def");
        Objects.requireNonNull(impactLocation, "impactLocation");
        Objects.requireNonNull(combatContext, "combatContext");

        World world = impactLocation.getWorld();
        // With no world or no scheduler, nothing is spawned, scheduled or triggered.
        if (world == null || scheduler == null) return;

        Location anchor = computeAnchoredLocation(impactLocation, hitFace);
        String key = (arenaId == null || arenaId.isBlank()) ? GLOBAL_ARENA_KEY : arenaId;
        // The epoch is captured before scheduling. A cancellation that lands before the first
        // location run makes that run return without spawning a marker.
        long expectedEpoch = epochFor(key).get();
        // Raises short fuses so at least one visual tick happens. For example, a fuse of 0 or 1
        // becomes 2 and fires on the first timer run.
        int fuseTicks = Math.max(TICK_PERIOD, def.fuseTicks());
        scheduler.runAtLocation(anchor, () -> {
            if (epochFor(key).get() != expectedEpoch) {
                return; // cancelled before first location-scoped visual tick
            }
            // The marker floats 0.35 blocks above the anchor and is not saved with the chunk.
            ItemDisplay marker = world.spawn(anchor.clone().add(0.0, 0.35, 0.0), ItemDisplay.class, display -> {
                display.setItemStack(new ItemStack(def.material()));
                display.setBillboard(Display.Billboard.CENTER);
                display.setGlowing(true);
                display.setGlowColorOverride(def.particleColor());
                display.setPersistent(false);
            });
            ActiveTimedOrb entry = new ActiveTimedOrb(key, anchor, marker);
            // The set for a key is created on demand. cancelAllForArena removes the whole set, so
            // a later spawn starts a fresh one.
            activeByArena.computeIfAbsent(key, ignored -> ConcurrentHashMap.newKeySet()).add(entry);

            AtomicInteger elapsedTicks = new AtomicInteger(0);
            // First run comes 1 tick after scheduling, then every TICK_PERIOD ticks, on the
            // anchor's region.
            ScheduledTask task = scheduler.runAtLocationTimer(anchor, scheduledTask -> {
                try {
                    // Stops when the epoch has moved on, when arena combat is no longer active for
                    // an arena-bound orb, or when the marker entity no longer exists.
                    if (!shouldExecuteTick(key, expectedEpoch, arenaId, combatContext) || !marker.isValid()) {
                        cleanupEntry(entry);
                        scheduledTask.cancel();
                        return;
                    }

                    // Counts in steps of TICK_PERIOD whatever the real delay. With a fuse of 10,
                    // runs see 2, 4, 6, 8, 10, and the fifth run fires.
                    int elapsed = elapsedTicks.addAndGet(TICK_PERIOD);
                    // Clamped so an odd fuse does not overshoot: with a fuse of 5, elapsed reaches
                    // 6, giving min(1, 1.2) = 1.
                    double progress = Math.min(1.0, (double) elapsed / fuseTicks);
                    renderTickVisuals(def, anchor, progress);

                    if (elapsed >= fuseTicks) {
                        // Untracking and cancelling come before the effect, so the timer stops and
                        // the marker is gone even if the effect throws.
                        cleanupEntry(entry);
                        scheduledTask.cancel();
                        // Rechecked just before the effect, so it only fires while the epoch and
                        // arena combat state still match.
                        if (shouldExecuteTick(key, expectedEpoch, arenaId, combatContext)) {
                            ItemEffectExecutor.triggerAreaOfEffect(def, anchor, throwerUuid, null, combatContext);
                        }
                    }
                } catch (Throwable t) {
                    // A failure is logged with the item id and arena key, and the orb is torn down
                    // instead of ticking again.
                    ErrorLogger.global().log("ticking TimedOrb " + def.id() + " in " + key, t);
                    cleanupEntry(entry);
                    scheduledTask.cancel();
                }
            }, 1L, TICK_PERIOD);
            // Until this runs, the entry's task is null, so cancelTaskOnly does nothing; the epoch
            // check inside the timer is then what stops it.
            entry.setTask(task);
        });
    }

    /**
     * Slightly shifts the anchor outward along the hit-face normal.
     */
    public static @NotNull Location computeAnchoredLocation(
            @NotNull Location impactLocation,
            @Nullable BlockFace hitFace
    ) {
        // Works on a clone so the caller's Location is not moved.
        Location anchor = impactLocation.clone();
        if (hitFace != null) {
            // Pushes the anchor a quarter block off the face. For example, hitting UP gives
            // direction (0,1,0) times 0.25, raising the anchor by 0.25.
            anchor.add(hitFace.getDirection().multiply(0.25));
        }
        return anchor;
    }

    /**
     * The epoch is incremented first, so spawns not yet registered and running timers both see a
     * mismatch. The raw arenaId is used as the key, so orbs that were keyed under the global key
     * are untouched. Marker removal is queued at each anchor's location when a scheduler exists,
     * and done directly otherwise.
     */
    public void cancelAllForArena(@NotNull String arenaId) {
        Objects.requireNonNull(arenaId, "arenaId");
        epochFor(arenaId).incrementAndGet();
        Set<ActiveTimedOrb> set = activeByArena.remove(arenaId);
        if (set == null) {
            return;
        }
        for (ActiveTimedOrb entry : set) {
            entry.cancelTaskOnly();
            if (scheduler != null) {
                scheduler.runAtLocation(entry.anchor, entry::removeMarker);
            } else {
                entry.removeMarker();
            }
        }
    }

    /**
     * Increments every known epoch, the global one included, and removes markers directly on the
     * calling thread rather than through the scheduler. It iterates over a copy of the keys
     * because entries are removed during the loop.
     */
    public void cancelAll() {
        for (AtomicLong epoch : arenaEpochs.values()) {
            epoch.incrementAndGet();
        }
        for (String key : Set.copyOf(activeByArena.keySet())) {
            Set<ActiveTimedOrb> set = activeByArena.remove(key);
            if (set == null) continue;
            for (ActiveTimedOrb entry : set) {
                entry.cancelTaskOnly();
                entry.removeMarker();
            }
        }
    }

    /**
     * Creates the counter at 0 the first time a key is seen.
     */
    private @NotNull AtomicLong epochFor(@NotNull String key) {
        return arenaEpochs.computeIfAbsent(key, ignored -> new AtomicLong(0L));
    }

    /**
     * An orb with a null arenaId needs only a matching epoch. Any non-null arenaId, even a blank
     * one that was keyed as global, must also pass isArenaCombatActive.
     */
    public boolean shouldExecuteTick(
            @NotNull String arenaKey,
            long expectedEpoch,
            @Nullable String arenaId,
            @NotNull CombatContext combatContext
    ) {
        if (epochFor(arenaKey).get() != expectedEpoch) {
            return false;
        }
        return arenaId == null || combatContext.isArenaCombatActive(arenaId);
    }

    /**
     * Maps null or blank to the global key the same way spawning does, creating the counter if it
     * is absent.
     */
    public long currentEpoch(@NotNull String arenaId) {
        return epochFor(arenaId == null || arenaId.isBlank() ? GLOBAL_ARENA_KEY : arenaId).get();
    }

    /**
     * The arena set may already have been removed by a cancellation, in which case only the marker
     * is removed. Repeated calls just repeat no-op removals.
     */
    private void cleanupEntry(@NotNull ActiveTimedOrb entry) {
        Set<ActiveTimedOrb> set = activeByArena.get(entry.arenaKey);
        if (set != null) {
            set.remove(entry);
        }
        entry.removeMarker();
    }

    private static void renderTickVisuals(
            @NotNull CustomItemDefinition def,
            @NotNull Location center,
            double progress
    ) {
        World world = center.getWorld();
        if (world == null) return;

        // Pitch climbs linearly from 0.85 at the start to 2.0 at full progress.
        float pitch = (float) (0.85 + (progress * 1.15));
        world.playSound(center, Sound.BLOCK_NOTE_BLOCK_HAT, 0.85f, pitch);

        // Ring radius grows with progress but never drops below 0.4. For example, radius 4 at
        // progress 0.5 gives 2.0, and at progress 0.05 gives 0.2, raised to 0.4.
        double currentRadius = Math.max(0.4, def.radius() * progress);
        Particle.DustOptions dust = new Particle.DustOptions(def.particleColor(), 1.0f);
        // Twenty points spaced 18 degrees apart, drawn 0.12 above the center.
        int points = 20;
        for (int i = 0; i < points; i++) {
            double angle = (2.0 * Math.PI * i) / points;
            double x = center.getX() + (Math.cos(angle) * currentRadius);
            double z = center.getZ() + (Math.sin(angle) * currentRadius);
            world.spawnParticle(Particle.DUST, x, center.getY() + 0.12, z, 1, 0.0, 0.0, 0.0, 0.0, dust);
        }
    }

    /**
     * Has no equals override, so set removal matches only this exact instance.
     */
    private static final class ActiveTimedOrb {
        private final String arenaKey;
        private final Location anchor;
        private final ItemDisplay marker;
        /**
         * Volatile because it is written from the location task and read and cleared from
         * cancellation calls.
         */
        private volatile @Nullable ScheduledTask task;

        private ActiveTimedOrb(@NotNull String arenaKey, @NotNull Location anchor, @NotNull ItemDisplay marker) {
            this.arenaKey = arenaKey;
            this.anchor = anchor;
            this.marker = marker;
        }

        private void setTask(@NotNull ScheduledTask task) {
            this.task = task;
        }

        /**
         * Stops only the timer. Marker removal is separate so cancelAllForArena can queue it at
         * the anchor's location.
         */
        private void cancelTaskOnly() {
            if (task != null) {
                task.cancel();
                task = null;
            }
        }

        private void removeMarker() {
            if (marker.isValid()) {
                marker.remove();
            }
        }
    }
}
