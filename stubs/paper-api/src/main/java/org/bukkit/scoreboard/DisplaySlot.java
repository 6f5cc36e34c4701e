/* Stand-in for Paper API org.bukkit.scoreboard.DisplaySlot (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.scoreboard;

public enum DisplaySlot {
    SIDEBAR
}
