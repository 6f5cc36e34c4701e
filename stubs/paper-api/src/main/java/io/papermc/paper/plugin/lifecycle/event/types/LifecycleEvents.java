/* Stand-in for Paper API io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents (1.21.11): only the members that BattleBox1920 and bStats call. */
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;

public final class LifecycleEvents {
    public static final LifecycleEventType.Prioritizable<LifecycleEventOwner, ReloadableRegistrarEvent<Commands>> COMMANDS = prioritized("commands");

    private LifecycleEvents() {
    }

    private static <O extends LifecycleEventOwner, E extends LifecycleEvent> LifecycleEventType.Prioritizable<O, E> prioritized(String name) {
        // Paper gets this type from the server; here a local object only names itself.
        return new LifecycleEventType.Prioritizable<>() {
            @Override
            public String toString() {
                return "LifecycleEventType[" + name + "]";
            }
        };
    }
}
