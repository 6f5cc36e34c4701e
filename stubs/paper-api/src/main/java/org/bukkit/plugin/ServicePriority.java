/* Stand-in for Paper API org.bukkit.plugin.ServicePriority (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.plugin;

public enum ServicePriority {
    Normal
}
