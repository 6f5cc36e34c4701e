/* Stand-in for Paper API org.bukkit.GameMode (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit;

public enum GameMode {
    CREATIVE, SURVIVAL, ADVENTURE, SPECTATOR
}
