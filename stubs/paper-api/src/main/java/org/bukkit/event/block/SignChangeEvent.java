/* Stand-in for Paper API org.bukkit.event.block.SignChangeEvent (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.event.block;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.block.Block;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class SignChangeEvent extends BlockEvent implements org.bukkit.event.Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final List<Component> lines;
    private boolean cancelled;

    /**
     * The side argument is dropped in this stub, whereas Bukkit keeps it for getSide.
     */
    public SignChangeEvent(Block theBlock, Player thePlayer, List<Component> adventure$lines, Side side) {
        super(theBlock);
        this.player = thePlayer;
        this.lines = adventure$lines;
    }

    public final Player getPlayer() { return player; }
    public Component line(int index) throws IndexOutOfBoundsException { return lines.get(index); }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
