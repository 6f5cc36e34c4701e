/* Stand-in for Paper API org.bukkit.event.Listener (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.event;

public interface Listener {
}
