/* Stand-in for Paper API org.bukkit.event.EventPriority (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
