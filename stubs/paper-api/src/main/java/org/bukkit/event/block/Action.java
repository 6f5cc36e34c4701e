/* Stand-in for Paper API org.bukkit.event.block.Action (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.event.block;

public enum Action {
    LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK, LEFT_CLICK_AIR, RIGHT_CLICK_AIR, PHYSICAL
}
