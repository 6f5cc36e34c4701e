/*
 * Shows a 27-slot menu that asks a player to confirm deleting one arena, with a confirm item in
 * slot 11 and a cancel item in slot 15. The static open method builds the menu and shows it to the
 * player; the constructor fills in the two items. The menu is its own inventory holder, so clicks
 * come back to handleClick through the setup GUI listener. Cancel reopens the arena checklist.
 * Confirm ends the player's setup session if it edits this arena, deletes the arena through the
 * arena manager and opens the dashboard; if deletion fails, it messages the player and leaves this
 * menu open. The scheduler and config supplier are only handed on to the next menus.
 */
package io.github.meldevio.battlebox1920.setup.gui;

import io.github.meldevio.battlebox1920.arena.ArenaDefinition;
import io.github.meldevio.battlebox1920.arena.ArenaManager;
import io.github.meldevio.battlebox1920.config.BattleBoxConfig;
import io.github.meldevio.battlebox1920.core.FoliaScheduler;
import io.github.meldevio.battlebox1920.setup.SetupMessages;
import io.github.meldevio.battlebox1920.setup.SetupSessionManager;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;

public final class DeleteConfirmGui implements SetupMenuHolder {

    /**
     * Raw slot indices in the three-row, nine-column top inventory, so 11 and 15 are in the middle
     * row, third and seventh from the left.
     */
    private static final int CONFIRM_SLOT = 11;
    private static final int CANCEL_SLOT = 15;

    private final Inventory inventory;
    private final ArenaDefinition arena;
    private final ArenaManager arenaManager;
    private final SetupSessionManager setupManager;
    private final FoliaScheduler scheduler;
    private final Supplier<BattleBoxConfig> configSupplier;

    private DeleteConfirmGui(
            @NotNull ArenaDefinition arena,
            @NotNull ArenaManager arenaManager,
            @NotNull SetupSessionManager setupManager,
            @NotNull FoliaScheduler scheduler,
            @NotNull Supplier<BattleBoxConfig> configSupplier) {
        this.arena = Objects.requireNonNull(arena, "arena");
        this.arenaManager = Objects.requireNonNull(arenaManager, "arenaManager");
        this.setupManager = Objects.requireNonNull(setupManager, "setupManager");
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
        this.configSupplier = Objects.requireNonNull(configSupplier, "configSupplier");
        // Passing this object as holder lets the listener find the menu through getHolder and send
        // clicks back here. The id is inserted unparsed, so any tags in an arena id show as plain
        // text.
        this.inventory = Bukkit.createInventory(
                this,
                27,
                SetupMessages.parse(
                        "<red><bold>Delete Arena <id>?</bold></red>",
                        Placeholder.unparsed("id", arena.id())));
        // Runs only after the inventory field is assigned, because it writes items into that
        // inventory.
        populate();
    }

    public static void open(
            @NotNull Player player,
            @NotNull ArenaDefinition arena,
            @NotNull ArenaManager arenaManager,
            @NotNull SetupSessionManager setupManager,
            @NotNull FoliaScheduler scheduler,
            @NotNull Supplier<BattleBoxConfig> configSupplier) {
        DeleteConfirmGui gui = new DeleteConfirmGui(
                arena, arenaManager, setupManager, scheduler, configSupplier);
        player.openInventory(gui.inventory);
    }

    @Override
    @NotNull
    public Inventory getInventory() {
        return inventory;
    }

    @Override
    public void handleClick(@NotNull InventoryClickEvent event, @NotNull Player player) {
        // Raw slots count the top inventory first, so 11 and 15 here are always the menu's own
        // slots. The listener only forwards clicks made in the top inventory.
        int slot = event.getRawSlot();
        // Any click on a slot other than these two does nothing; the listener has already
        // cancelled it.
        if (slot == CANCEL_SLOT) {
            ArenaChecklistGui.open(player, arena, arenaManager, setupManager, scheduler, configSupplier);
            return;
        }
        if (slot != CONFIRM_SLOT) {
            return;
        }
        try {
            // A session is ended only when its working arena has the same id as the one being
            // deleted, so a player editing a different arena keeps their session.
            setupManager.activeSession(player)
                    .filter(s -> s.workingArena().id().equals(arena.id()))
                    .ifPresent(ignored -> setupManager.exitSetup(player, false));
            // If this throws, the session exit above has already happened and is not undone; the
            // player stays in this menu with an error message.
            arenaManager.delete(arena.id());
            SetupMessages.send(player,
                    "<red>Deleted arena <yellow><id></yellow>.</red>",
                    Placeholder.unparsed("id", arena.id()));
            ArenaDashboardGui.open(player, arenaManager, setupManager, scheduler, configSupplier);
        } catch (IOException ex) {
            SetupMessages.send(player,
                    "<red>Failed to delete arena: <err></red>",
                    Placeholder.unparsed("err", ex.getMessage() != null ? ex.getMessage() : "IO error"));
        }
    }

    /**
     * Only the confirm and cancel slots get items; all other slots stay empty.
     */
    private void populate() {
        ItemStack confirm = new ItemStack(Material.RED_CONCRETE);
        ItemMeta confirmMeta = confirm.getItemMeta();
        confirmMeta.displayName(SetupMessages.guiText("<red><bold>Confirm Delete</bold></red>"));
        confirmMeta.lore(List.of(SetupMessages.guiText(
                "<gray>Permanently deletes <yellow><id>.yml</yellow></gray>",
                Placeholder.unparsed("id", arena.id()))));
        confirm.setItemMeta(confirmMeta);

        ItemStack cancel = new ItemStack(Material.GRAY_CONCRETE);
        ItemMeta cancelMeta = cancel.getItemMeta();
        cancelMeta.displayName(SetupMessages.guiText("<gray><bold>Cancel</bold></gray>"));
        cancelMeta.lore(List.of(SetupMessages.guiText("<gray>Return to arena checklist.</gray>")));
        cancel.setItemMeta(cancelMeta);

        inventory.setItem(CONFIRM_SLOT, confirm);
        inventory.setItem(CANCEL_SLOT, cancel);
    }
}
