/* Stand-in for Paper API org.bukkit.event.player.PlayerQuitEvent (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerQuitEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public PlayerQuitEvent(Player who, Component quitMessage, QuitReason quitReason) { super(who); }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }

    public enum QuitReason { DISCONNECTED, KICKED, TIMED_OUT, ERRONEOUS_STATE }
}
