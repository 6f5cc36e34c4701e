/* Stand-in for Paper API org.bukkit.Difficulty (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit;

public enum Difficulty {
    PEACEFUL, EASY, NORMAL, HARD
}
