/* Stand-in for Paper API org.bukkit.event.inventory.InventoryInteractEvent (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryInteractEvent extends InventoryEvent implements org.bukkit.event.Cancellable {
    private boolean cancelled;

    public InventoryInteractEvent(InventoryView transaction) { super(transaction); }

    public final HumanEntity getWhoClicked() { return getView().getPlayer(); }
    /**
     * A plain flag here; Paper keeps cancellation as the Result DENY or DEFAULT.
     */
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean toCancel) { this.cancelled = toCancel; }
}
