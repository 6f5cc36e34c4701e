/* Stand-in for Paper API io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner (1.21.11): only the members that BattleBox1920 and bStats call. */
package io.papermc.paper.plugin.lifecycle.event;

import org.jetbrains.annotations.NotNull;

public interface LifecycleEventOwner {
    @NotNull LifecycleEventManager<? extends LifecycleEventOwner> getLifecycleManager();
}
