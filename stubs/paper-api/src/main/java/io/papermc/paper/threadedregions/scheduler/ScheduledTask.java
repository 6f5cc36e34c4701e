/* Stand-in for Paper API io.papermc.paper.threadedregions.scheduler.ScheduledTask (1.21.11): only the members that BattleBox1920 and bStats call. */
package io.papermc.paper.threadedregions.scheduler;

import org.jetbrains.annotations.NotNull;

public interface ScheduledTask {
    @NotNull CancelledState cancel();

    @NotNull ExecutionState getExecutionState();

    default boolean isCancelled() {
        ExecutionState state = getExecutionState();
        return state == ExecutionState.CANCELLED || state == ExecutionState.CANCELLED_RUNNING;
    }

    enum CancelledState {
        CANCELLED_BY_CALLER,
        CANCELLED_ALREADY,
        RUNNING,
        ALREADY_EXECUTED,
        NEXT_RUNS_CANCELLED,
        NEXT_RUNS_CANCELLED_ALREADY
    }

    enum ExecutionState {
        IDLE,
        RUNNING,
        FINISHED,
        CANCELLED,
        CANCELLED_RUNNING
    }
}
