/* Stand-in for Paper API org.bukkit.event.player.PlayerAdvancementDoneEvent (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.advancement.Advancement;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerAdvancementDoneEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private Component message;

    /**
     * The advancement argument is dropped and there is no getAdvancement, unlike Paper.
     */
    public PlayerAdvancementDoneEvent(Player player, Advancement advancement, Component message) {
        super(player);
        this.message = message;
    }

    public Component message() { return message; }
    public void message(Component message) { this.message = message; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
