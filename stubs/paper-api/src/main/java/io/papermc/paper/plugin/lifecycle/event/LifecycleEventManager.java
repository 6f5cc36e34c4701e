/* Stand-in for Paper API io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager (1.21.11): only the members that BattleBox1920 and bStats call. */
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;
import org.jetbrains.annotations.NotNull;

public interface LifecycleEventManager<O extends LifecycleEventOwner> {
    <E extends LifecycleEvent> void registerEventHandler(@NotNull LifecycleEventType<? super O, ? extends E, ?> eventType,
                                                         @NotNull LifecycleEventHandler<? super E> eventHandler);
}
