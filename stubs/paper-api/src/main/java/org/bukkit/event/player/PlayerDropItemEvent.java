/* Stand-in for Paper API org.bukkit.event.player.PlayerDropItemEvent (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.event.player;

import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerDropItemEvent extends PlayerEvent implements org.bukkit.event.Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;

    /**
     * The drop is ignored here; Paper returns it from getItemDrop.
     */
    public PlayerDropItemEvent(Player player, Item drop) { super(player); }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
