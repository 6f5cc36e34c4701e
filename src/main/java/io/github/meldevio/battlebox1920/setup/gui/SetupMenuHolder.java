package io.github.meldevio.battlebox1920.setup.gui;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

/**
 * Inventory holder for BattleBox setup GUIs. Implementations receive click events from
 * {@link SetupGuiListener} for menus they open.
 */
public interface SetupMenuHolder extends InventoryHolder {

    /**
     * Called only for player clicks in the menu's own inventory, and only after the event has
     * already been cancelled.
     */
    void handleClick(@NotNull InventoryClickEvent event, @NotNull Player player);
}
