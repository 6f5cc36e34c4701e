/* Stand-in for Paper API io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler (1.21.11): only the members that BattleBox1920 and bStats call. */
package io.papermc.paper.plugin.lifecycle.event.handler;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;
import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface LifecycleEventHandler<E extends LifecycleEvent> {
    void run(@NotNull E event);
}
