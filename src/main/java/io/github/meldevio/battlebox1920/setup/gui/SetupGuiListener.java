/*
 * Keeps players from moving items in any inventory whose holder is a setup menu, and sends clicks
 * made in that menu's own slots to the holder.
 */
package io.github.meldevio.battlebox1920.setup.gui;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.jetbrains.annotations.NotNull;

public final class SetupGuiListener implements Listener {

    @EventHandler
    public void onInventoryClick(@NotNull InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof SetupMenuHolder holder)) {
            return;
        }
        // Cancelling comes before the clicked-inventory check, so clicks in the player's own
        // inventory below, such as shift-clicks, cannot move items into the menu either.
        event.setCancelled(true);
        if (event.getClickedInventory() != event.getInventory()) {
            return;
        }
        if (event.getWhoClicked() instanceof Player player) {
            holder.handleClick(event, player);
        }
    }

    @EventHandler
    public void onInventoryDrag(@NotNull InventoryDragEvent event) {
        // Drags are cancelled whole and are never passed to the holder.
        if (event.getInventory().getHolder() instanceof SetupMenuHolder) {
            event.setCancelled(true);
        }
    }
}
