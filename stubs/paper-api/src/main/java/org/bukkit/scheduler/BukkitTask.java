/* Stand-in for Paper API org.bukkit.scheduler.BukkitTask (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.scheduler;

public interface BukkitTask {
}
