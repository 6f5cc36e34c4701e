/* Stand-in for Paper API org.bukkit.scheduler.BukkitScheduler (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

public interface BukkitScheduler {
    @NotNull BukkitTask runTask(@NotNull Plugin plugin, @NotNull Runnable task) throws IllegalArgumentException;
}
