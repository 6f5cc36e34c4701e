/*
 * Wraps the Paper/Folia schedulers for one plugin: the global region scheduler, the region
 * scheduler for a location or chunk, the per-entity scheduler, and the async scheduler. Each
 * method checks its arguments for null and adapts a plain Runnable to the Consumer<ScheduledTask>
 * the schedulers expect. The timer variants take the Consumer directly, so a task can cancel
 * itself. Tick delays and periods are raised to at least one tick. Async delays are raised to at
 * least zero. Only runAtLocation and runForEntity check whether the plugin is enabled; they run
 * the task inline when it is not.
 */
package io.github.meldevio.battlebox1920.core;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class FoliaScheduler {

    private final Plugin plugin;

    public FoliaScheduler(@NotNull Plugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    @NotNull
    public ScheduledTask runGlobal(@NotNull Runnable task) {
        Objects.requireNonNull(task, "task");
        return plugin.getServer().getGlobalRegionScheduler().run(plugin, ignored -> task.run());
    }

    @NotNull
    public ScheduledTask runGlobalDelayed(@NotNull Runnable task, long delayTicks) {
        Objects.requireNonNull(task, "task");
        // Clamps to a minimum of one tick, for example 0 or -5 becomes 1, while 40 stays 40.
        long safeDelay = Math.max(1L, delayTicks);
        return plugin.getServer().getGlobalRegionScheduler().runDelayed(plugin, ignored -> task.run(), safeDelay);
    }

    @NotNull
    public ScheduledTask runGlobalTimer(
            @NotNull Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks
    ) {
        Objects.requireNonNull(task, "task");
        long safeDelay = Math.max(1L, initialDelayTicks);
        // Period is clamped the same way, so a period of 0 repeats every tick rather than failing.
        long safePeriod = Math.max(1L, periodTicks);
        return plugin.getServer().getGlobalRegionScheduler().runAtFixedRate(plugin, task, safeDelay, safePeriod);
    }

    @Nullable
    public ScheduledTask runAtLocation(@NotNull Location location, @NotNull Runnable task) {
        Objects.requireNonNull(location, "location");
        Objects.requireNonNull(task, "task");
        // When the plugin is disabled the task has already run synchronously on the calling
        // thread, and null tells the caller that nothing was scheduled.
        if (ranWhileDisabled(task)) {
            return null;
        }
        return plugin.getServer().getRegionScheduler().run(plugin, location, ignored -> task.run());
    }

    @NotNull
    public ScheduledTask runAtLocationDelayed(
            @NotNull Location location, @NotNull Runnable task, long delayTicks
    ) {
        Objects.requireNonNull(location, "location");
        Objects.requireNonNull(task, "task");
        long safeDelay = Math.max(1L, delayTicks);
        return plugin.getServer().getRegionScheduler().runDelayed(plugin, location, ignored -> task.run(), safeDelay);
    }

    @NotNull
    public ScheduledTask runAtChunk(
            @NotNull World world, int chunkX, int chunkZ, @NotNull Runnable task
    ) {
        Objects.requireNonNull(world, "world");
        Objects.requireNonNull(task, "task");
        // Chunk coordinates are passed through unchecked and are chunk indices, not block
        // coordinates.
        return plugin.getServer().getRegionScheduler().run(plugin, world, chunkX, chunkZ, ignored -> task.run());
    }

    @NotNull
    public ScheduledTask runAtLocationTimer(
            @NotNull Location location,
            @NotNull Consumer<ScheduledTask> task,
            long initialDelayTicks,
            long periodTicks
    ) {
        Objects.requireNonNull(location, "location");
        Objects.requireNonNull(task, "task");
        long safeDelay = Math.max(1L, initialDelayTicks);
        long safePeriod = Math.max(1L, periodTicks);
        // The task runs on whichever region owns the location each period; the location is fixed
        // when the timer is scheduled.
        return plugin.getServer().getRegionScheduler().runAtFixedRate(plugin, location, task, safeDelay, safePeriod);
    }

    @Nullable
    public ScheduledTask runForEntity(
            @NotNull Entity entity, @NotNull Runnable task, @Nullable Runnable retiredCallback
    ) {
        Objects.requireNonNull(entity, "entity");
        Objects.requireNonNull(task, "task");
        if (ranWhileDisabled(task)) {
            return null;
        }
        // The entity scheduler returns null when the entity has been removed, so the result can be
        // null even while the plugin is enabled. The retired callback runs instead of the task if
        // the entity is removed before the task runs.
        return entity.getScheduler().run(plugin, ignored -> task.run(), retiredCallback);
    }

    @Nullable
    public ScheduledTask runForEntityDelayed(
            @NotNull Entity entity,
            @NotNull Runnable task,
            @Nullable Runnable retiredCallback,
            long delayTicks
    ) {
        Objects.requireNonNull(entity, "entity");
        Objects.requireNonNull(task, "task");
        long safeDelay = Math.max(1L, delayTicks);
        // Unlike runForEntity, there is no enabled check here, so a null result comes only from
        // the entity scheduler itself.
        return entity.getScheduler().runDelayed(plugin, ignored -> task.run(), retiredCallback, safeDelay);
    }

    @Nullable
    public ScheduledTask runForEntityTimer(
            @NotNull Entity entity,
            @NotNull Consumer<ScheduledTask> task,
            @Nullable Runnable retiredCallback,
            long initialDelayTicks,
            long periodTicks
    ) {
        Objects.requireNonNull(entity, "entity");
        Objects.requireNonNull(task, "task");
        long safeDelay = Math.max(1L, initialDelayTicks);
        long safePeriod = Math.max(1L, periodTicks);
        // The task stops repeating when the entity is retired; the callback, if given, is then
        // run.
        return entity.getScheduler().runAtFixedRate(plugin, task, retiredCallback, safeDelay, safePeriod);
    }

    @NotNull
    public ScheduledTask runAsync(@NotNull Runnable task) {
        Objects.requireNonNull(task, "task");
        return plugin.getServer().getAsyncScheduler().runNow(plugin, ignored -> task.run());
    }

    @NotNull
    public ScheduledTask runAsyncDelayed(
            @NotNull Runnable task, long delay, @NotNull TimeUnit unit
    ) {
        Objects.requireNonNull(task, "task");
        Objects.requireNonNull(unit, "unit");
        // Async delays use the given TimeUnit and may be zero, for example -3 seconds becomes 0
        // and runs at once.
        return plugin.getServer().getAsyncScheduler().runDelayed(plugin, ignored -> task.run(), Math.max(0L, delay), unit);
    }

    @NotNull
    public ScheduledTask runAsyncTimer(
            @NotNull Consumer<ScheduledTask> task,
            long initialDelay,
            long period,
            @NotNull TimeUnit unit
    ) {
        Objects.requireNonNull(task, "task");
        Objects.requireNonNull(unit, "unit");
        return plugin.getServer().getAsyncScheduler().runAtFixedRate(
                plugin,
                task,
                Math.max(0L, initialDelay),
                Math.max(1L, period),
                unit
        );
    }

    /** A disabled plugin may not schedule, its onDisable included, so shutdown work runs right away. */
    private boolean ranWhileDisabled(@NotNull Runnable task) {
        // An enabled plugin schedules normally and the caller goes on to the scheduler call.
        if (plugin.isEnabled()) {
            return false;
        }
        task.run();
        return true;
    }

    /**
     * Only global and async tasks are cancelled by this call; region and entity tasks started
     * through this class are left alone.
     */
    public void cancelAll() {
        plugin.getServer().getGlobalRegionScheduler().cancelTasks(plugin);
        plugin.getServer().getAsyncScheduler().cancelTasks(plugin);
    }
}
