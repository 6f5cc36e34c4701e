/* Stand-in for Paper API org.bukkit.plugin.PluginManager (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.jetbrains.annotations.NotNull;

public interface PluginManager {
    @org.jetbrains.annotations.Nullable Plugin getPlugin(@NotNull String name);

    boolean isPluginEnabled(@NotNull String name);

    void callEvent(@NotNull Event event) throws IllegalStateException;

    void registerEvents(@NotNull Listener listener, @NotNull Plugin plugin);

    void registerEvent(@NotNull Class<? extends Event> event, @NotNull Listener listener,
                       @NotNull org.bukkit.event.EventPriority priority, @NotNull EventExecutor executor, @NotNull Plugin plugin);
}
