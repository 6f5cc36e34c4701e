/* Stand-in for Paper API org.bukkit.event.HandlerList (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.event;

public class HandlerList {
    public HandlerList() {
    }
}
