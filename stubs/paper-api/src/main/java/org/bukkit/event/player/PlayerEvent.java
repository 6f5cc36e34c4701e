/* Stand-in for Paper API org.bukkit.event.player.PlayerEvent (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public abstract class PlayerEvent extends org.bukkit.event.Event {
    protected Player player;

    public PlayerEvent(Player who) { this.player = who; }

    public final Player getPlayer() { return player; }
}
