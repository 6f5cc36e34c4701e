/* Stand-in for Paper API org.bukkit.event.entity.FoodLevelChangeEvent (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.event.entity;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public class FoodLevelChangeEvent extends EntityEvent implements org.bukkit.event.Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;

    /**
     * Level and item are ignored in this stub, while Bukkit stores them for getFoodLevel and
     * getItem.
     */
    public FoodLevelChangeEvent(HumanEntity what, int level, ItemStack item) { super(what); }

    @Override public HumanEntity getEntity() { return (HumanEntity) entity; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
