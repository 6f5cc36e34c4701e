/*
 * Cancels every inventory click or drag while the kit selector GUI is open, and forwards clicks in
 * the GUI's own inventory to it. Outside that GUI, it blocks clicks, number-key swaps, offhand
 * swaps and drags that would move an item KitLoadoutApplier reports as locked armor.
 */
package io.github.meldevio.battlebox1920.kit;

import io.github.meldevio.battlebox1920.core.ErrorLogger;

import java.util.Objects;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public final class KitGuiListener implements Listener {

    private final KitLoadoutApplier loadoutApplier;

    public KitGuiListener(@NotNull KitLoadoutApplier loadoutApplier) {
        this.loadoutApplier = Objects.requireNonNull(loadoutApplier, "loadoutApplier");
    }

    @EventHandler
    public void onInventoryClick(@NotNull InventoryClickEvent event) {
        // Clicks in the player's own inventory are also cancelled while the selector is open, but
        // only clicks in the GUI inventory reach handleClick.
        if (event.getInventory().getHolder() instanceof KitSelectorGui gui) {
            event.setCancelled(true);
            if (event.getClickedInventory() == event.getInventory() && event.getWhoClicked() instanceof Player player) {
                try {
                    gui.handleClick(event, player);
                } catch (Throwable t) {
                    // The player is notified and the error logged; the click stays cancelled.
                    ErrorLogger.global().logAndNotify(player,
                            "handling kit selector GUI click", "Failed to select kit.", t);
                }
            }
            // Returns early, so the locked-armor checks never apply to selector clicks.
            return;
        }

        // Prevent moving locked armor
        if (loadoutApplier.isLockedArmor(event.getCurrentItem())
                || loadoutApplier.isLockedArmor(event.getCursor())) {
            event.setCancelled(true);
            return;
        }

        // Hotbar number key swaps involving a locked hotbar item
        if (event.getClick() == ClickType.NUMBER_KEY && event.getWhoClicked() instanceof Player player) {
            // Only a non-negative index names a hotbar slot. This catches a locked item being
            // pulled from the hotbar into the clicked slot, which the checks above do not see.
            int button = event.getHotbarButton();
            if (button >= 0) {
                ItemStack hotbarItem = player.getInventory().getItem(button);
                if (loadoutApplier.isLockedArmor(hotbarItem)) {
                    event.setCancelled(true);
                }
            }
        }

        // Offhand swapping
        if (event.getClick() == ClickType.SWAP_OFFHAND
                && event.getWhoClicked() instanceof Player player) {
            // An offhand-swap click exchanges the clicked item with the offhand, so it is blocked
            // if either side is locked.
            ItemStack offhand = player.getInventory().getItemInOffHand();
            if (loadoutApplier.isLockedArmor(offhand)
                    || loadoutApplier.isLockedArmor(event.getCurrentItem())) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler
    public void onInventoryDrag(@NotNull InventoryDragEvent event) {
        // Any drag while the selector is open is cancelled.
        if (event.getInventory().getHolder() instanceof KitSelectorGui) {
            event.setCancelled(true);
            return;
        }

        // The old cursor is the item being dragged, so a locked piece cannot be spread into slots.
        if (loadoutApplier.isLockedArmor(event.getOldCursor())) {
            event.setCancelled(true);
        }
    }

    /**
     * Already-cancelled swaps are skipped. Otherwise a swap is blocked if either hand holds a
     * locked item.
     */
    @EventHandler(ignoreCancelled = true)
    public void onSwapHandItems(@NotNull PlayerSwapHandItemsEvent event) {
        if (loadoutApplier.isLockedArmor(event.getMainHandItem())
                || loadoutApplier.isLockedArmor(event.getOffHandItem())) {
            event.setCancelled(true);
        }
    }
}
