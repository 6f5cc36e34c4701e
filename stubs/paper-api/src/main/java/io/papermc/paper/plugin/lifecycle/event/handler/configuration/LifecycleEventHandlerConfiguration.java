/* Stand-in for Paper API io.papermc.paper.plugin.lifecycle.event.handler.configuration.LifecycleEventHandlerConfiguration (1.21.11): only the members that BattleBox1920 and bStats call. */
package io.papermc.paper.plugin.lifecycle.event.handler.configuration;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;

public interface LifecycleEventHandlerConfiguration<O extends LifecycleEventOwner> {
}
