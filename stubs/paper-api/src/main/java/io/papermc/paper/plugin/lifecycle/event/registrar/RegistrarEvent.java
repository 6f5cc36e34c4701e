/* Stand-in for Paper API io.papermc.paper.plugin.lifecycle.event.registrar.RegistrarEvent (1.21.11): only the members that BattleBox1920 and bStats call. */
package io.papermc.paper.plugin.lifecycle.event.registrar;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;
import org.jetbrains.annotations.NotNull;

public interface RegistrarEvent<R extends Registrar> extends LifecycleEvent {
    @NotNull R registrar();
}
