/* Stand-in for Paper API io.papermc.paper.plugin.lifecycle.event.LifecycleEvent (1.21.11): only the members that BattleBox1920 and bStats call. */
package io.papermc.paper.plugin.lifecycle.event;

public interface LifecycleEvent {
}
