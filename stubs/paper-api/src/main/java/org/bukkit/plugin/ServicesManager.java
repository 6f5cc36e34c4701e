/* Stand-in for Paper API org.bukkit.plugin.ServicesManager (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.plugin;

import org.jetbrains.annotations.NotNull;

public interface ServicesManager {
    <T> void register(@NotNull Class<T> service, @NotNull T provider, @NotNull Plugin plugin, @NotNull ServicePriority priority);

    void unregisterAll(@NotNull Plugin plugin);

    @org.jetbrains.annotations.Nullable <T> T load(@NotNull Class<T> service);
}
