/* Stand-in for Paper API org.bukkit.block.sign.Side (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.block.sign;

public enum Side {
    FRONT, BACK
}
