/* Stand-in server: the global, region, entity, async and Bukkit schedulers, all run by ticks from StandInServer.tick. */
package standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class StandInScheduler implements GlobalRegionScheduler, RegionScheduler, BukkitScheduler {
    enum Kind { GLOBAL, REGION, ENTITY, ASYNC }

    private final StandInServer server;
    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
        Thread thread = new Thread(r, "StandIn-async");
        thread.setDaemon(true);
        return thread;
    });
    private long tick;
    private int running;

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    /** One scheduled run (or a repeating one when period > 0). */
    final class Task implements ScheduledTask, BukkitTask {
        final Plugin plugin;
        final Kind kind;
        final Consumer<ScheduledTask> body;
        final Entity entity;
        final Runnable retired;
        final long period;
        long due;
        ExecutionState state = ExecutionState.IDLE;

        Task(Plugin plugin, Kind kind, Consumer<ScheduledTask> body, Entity entity, Runnable retired, long due, long period) {
            this.plugin = plugin;
            this.kind = kind;
            this.body = body;
            this.entity = entity;
            this.retired = retired;
            this.due = due;
            this.period = period;
        }

        @Override
        public CancelledState cancel() {
            synchronized (StandInScheduler.this) {
                switch (state) {
                    case IDLE -> {
                        state = ExecutionState.CANCELLED;
                        return CancelledState.CANCELLED_BY_CALLER;
                    }
                    case RUNNING -> {
                        if (period <= 0) {
                            return CancelledState.RUNNING;
                        }
                        state = ExecutionState.CANCELLED_RUNNING;
                        return CancelledState.NEXT_RUNS_CANCELLED;
                    }
                    case CANCELLED_RUNNING -> {
                        return CancelledState.NEXT_RUNS_CANCELLED_ALREADY;
                    }
                    case CANCELLED -> {
                        return CancelledState.CANCELLED_ALREADY;
                    }
                    default -> {
                        return CancelledState.ALREADY_EXECUTED;
                    }
                }
            }
        }

        @Override
        public ExecutionState getExecutionState() {
            synchronized (StandInScheduler.this) {
                return state;
            }
        }

        boolean begin() {
            synchronized (StandInScheduler.this) {
                if (state != ExecutionState.IDLE) {
                    return false;
                }
                state = ExecutionState.RUNNING;
                return true;
            }
        }

        void exec() {
            try {
                body.accept(this);
            } catch (Throwable t) {
                server.error("[" + plugin.getName() + "] A " + kind.name().toLowerCase() + " task threw", t);
            }
            synchronized (StandInScheduler.this) {
                if (period > 0 && state == ExecutionState.RUNNING) {
                    state = ExecutionState.IDLE;
                    due = tick + period;
                } else {
                    state = state == ExecutionState.CANCELLED_RUNNING ? ExecutionState.CANCELLED : ExecutionState.FINISHED;
                }
            }
        }
    }

    private synchronized Task add(Plugin plugin, Kind kind, Consumer<ScheduledTask> body, Entity entity, Runnable retired,
                                  long delay, long period) {
        // As on Paper, a disabled plugin (also while its onDisable runs) may not schedule anything.
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(plugin, kind, body, entity, retired, tick + delay, period);
        tasks.add(task);
        return task;
    }

    synchronized long currentTick() {
        return tick;
    }

    /** Runs the given number of ticks: the due tasks of each in scheduling order, then waits for async ones. */
    void tick(int ticks) {
        // Time moves only when tick is called, unlike Paper, whose schedulers run on their own
        // every 50 ms of real time; each tick here runs its due global, region and entity tasks on
        // the caller's thread.
        for (int i = 0; i < ticks; i++) {
            List<Task> due;
            synchronized (this) {
                tick++;
                due = tasks.stream().filter(t -> t.state == ScheduledTask.ExecutionState.IDLE && t.due <= tick).toList();
            }
            for (Task task : due) {
                if (task.kind == Kind.ENTITY && !task.entity.isValid()) {
                    if (task.cancel() == ScheduledTask.CancelledState.CANCELLED_BY_CALLER && task.retired != null) {
                        task.retired.run();
                    }
                } else if (task.kind == Kind.ASYNC) {
                    submit(task);
                } else if (task.begin()) {
                    task.exec();
                }
            }
            synchronized (this) {
                tasks.removeIf(t -> t.state == ScheduledTask.ExecutionState.FINISHED
                        || t.state == ScheduledTask.ExecutionState.CANCELLED);
            }
            // Each tick blocks for up to 10 seconds until the async tasks it started have
            // finished, so their effects are visible once tick returns; Paper never waits on its
            // async scheduler.
            awaitAsync();
        }
    }

    private void submit(Task task) {
        if (!task.begin()) {
            return;
        }
        synchronized (this) {
            running++;
        }
        pool.execute(() -> {
            try {
                task.exec();
            } finally {
                synchronized (this) {
                    running--;
                    notifyAll();
                }
            }
        });
    }

    synchronized void awaitAsync() {
        long end = System.currentTimeMillis() + 10_000;
        while (running > 0 && System.currentTimeMillis() < end) {
            try {
                wait(Math.max(1, end - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Cancels every task of a disabled plugin. */
    synchronized void cancelAll(Plugin plugin) {
        tasks.stream().filter(t -> t.plugin == plugin).toList().forEach(Task::cancel);
    }

    private synchronized void cancel(Plugin plugin, Kind kind) {
        tasks.stream().filter(t -> t.plugin == plugin && t.kind == kind).toList().forEach(Task::cancel);
    }

    void shutdown() {
        awaitAsync();
        pool.shutdownNow();
    }

    // GlobalRegionScheduler

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
        return add(plugin, Kind.GLOBAL, task, null, null, 1, 0);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        return add(plugin, Kind.GLOBAL, task, null, null, Math.max(1, delayTicks), 0);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        return add(plugin, Kind.GLOBAL, task, null, null, Math.max(1, initialDelayTicks), Math.max(1, periodTicks));
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        cancel(plugin, Kind.GLOBAL);
    }

    // RegionScheduler

    @Override
    public ScheduledTask run(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task) {
        // The world and chunk coordinates are ignored, so region tasks share the global queue and
        // run on the caller's thread, whereas Folia runs them on the thread that owns that region.
        return add(plugin, Kind.REGION, task, null, null, 1, 0);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task, long delayTicks) {
        return add(plugin, Kind.REGION, task, null, null, Math.max(1, delayTicks), 0);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task,
                                       long initialDelayTicks, long periodTicks) {
        return add(plugin, Kind.REGION, task, null, null, Math.max(1, initialDelayTicks), Math.max(1, periodTicks));
    }

    // BukkitScheduler

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return add(plugin, Kind.GLOBAL, ignored -> task.run(), null, null, 1, 0);
    }

    /** The scheduler of one entity: its tasks retire (run the retired callback instead) once the entity is gone. */
    EntityScheduler forEntity(Entity entity) {
        return new EntityScheduler() {
            @Override
            public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
                return runDelayed(plugin, task, retired, 1);
            }

            @Override
            public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
                return entity.isValid() ? add(plugin, Kind.ENTITY, task, entity, retired, Math.max(1, delayTicks), 0) : null;
            }

            @Override
            public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired,
                                                long initialDelayTicks, long periodTicks) {
                return entity.isValid() ? add(plugin, Kind.ENTITY, task, entity, retired, Math.max(1, initialDelayTicks),
                        Math.max(1, periodTicks)) : null;
            }
        };
    }

    /** The async scheduler: time is counted in ticks of 50 ms; tasks due now start at once on the worker threads. */
    AsyncScheduler async() {
        return new AsyncScheduler() {
            @Override
            public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
                return runDelayed(plugin, task, 0, TimeUnit.MILLISECONDS);
            }

            @Override
            public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit) {
                return runAtFixedRate(plugin, task, delay, 0, unit);
            }

            @Override
            public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period,
                                                TimeUnit unit) {
                Task created = add(plugin, Kind.ASYNC, task, null, null, ticks(initialDelay, unit),
                        period > 0 ? Math.max(1, ticks(period, unit)) : 0);
                if (created.due <= currentTick()) {
                    submit(created);
                }
                return created;
            }

            @Override
            public void cancelTasks(Plugin plugin) {
                cancel(plugin, Kind.ASYNC);
            }
        };
    }

    private static long ticks(long amount, TimeUnit unit) {
        // Async delays become whole ticks, rounded up, instead of the wall-clock time Paper uses:
        // 120 ms gives (120 + 49) / 50 = 3 ticks, 0 ms gives 0 so the task starts at once, and a
        // negative amount counts as 0.
        return (unit.toMillis(Math.max(0, amount)) + 49) / 50;
    }
}
