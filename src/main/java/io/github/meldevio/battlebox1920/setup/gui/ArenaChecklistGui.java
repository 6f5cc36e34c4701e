/*
 * Builds a 27-slot menu that shows an arena's validation checks and sends clicks on to the next
 * step of setup. open picks which copy of the arena to show and builds the menu, and the
 * constructor fills the menu once through populate. handleClick maps a click's raw slot to another
 * menu, the settings dialog or a quick test. The items are a snapshot taken at construction, and
 * nothing here redraws them while the menu is open, so a new menu must be opened to see changed
 * checks.
 */
package io.github.meldevio.battlebox1920.setup.gui;

import io.github.meldevio.battlebox1920.arena.ArenaDefinition;
import io.github.meldevio.battlebox1920.arena.ArenaManager;
import io.github.meldevio.battlebox1920.arena.ArenaValidationResult;
import io.github.meldevio.battlebox1920.config.BattleBoxConfig;
import io.github.meldevio.battlebox1920.core.FoliaScheduler;
import io.github.meldevio.battlebox1920.setup.ArenaSettingsDialog;
import io.github.meldevio.battlebox1920.setup.SetupMessages;
import io.github.meldevio.battlebox1920.setup.SetupSession;
import io.github.meldevio.battlebox1920.setup.SetupSessionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;

/**
 * Checklist menu for one arena: each validation check as passed or missing, plus back, settings,
 * quick test and delete.
 */
public final class ArenaChecklistGui implements SetupMenuHolder {

    /**
     * Checks fill the first two rows in validation order; the bottom row of the 27-slot menu holds
     * the actions. Slots are used both to place items and to read clicks.
     */
    private static final int CHECK_SLOTS = 18;
    /**
     * Shares the value 18 with CHECK_SLOTS: the check loop writes only slots 0 to 17, so the back
     * button, which starts the bottom row, never overwrites a check.
     */
    private static final int BACK_SLOT = 18;
    private static final int SETTINGS_SLOT = 21;
    private static final int QUICK_TEST_SLOT = 23;
    private static final int DELETE_SLOT = 26;

    private final Inventory inventory;
    private final ArenaDefinition arena;
    private final ArenaManager arenaManager;
    private final SetupSessionManager setupManager;
    private final FoliaScheduler scheduler;
    private final Supplier<BattleBoxConfig> configSupplier;

    private ArenaChecklistGui(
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
        // Passing this menu as the holder links the inventory back to this object, so code that
        // receives the inventory can reach it through getHolder.
        this.inventory = Bukkit.createInventory(
                this,
                27,
                SetupMessages.parse(
                        "<gold><bold>Checklist:</bold></gold> <yellow><id></yellow>",
                        Placeholder.unparsed("id", arena.id())));
        // Called last, after every field is set, because populate reads arena and writes into
        // inventory.
        populate();
    }

    /**
     * When the player is editing this arena in setup, the session's working copy is shown instead
     * of the given one, so unsaved tool changes count.
     */
    public static void open(
            @NotNull Player player,
            @NotNull ArenaDefinition arena,
            @NotNull ArenaManager arenaManager,
            @NotNull SetupSessionManager setupManager,
            @NotNull FoliaScheduler scheduler,
            @NotNull Supplier<BattleBoxConfig> configSupplier) {
        // Only a session working copy with the same id replaces the argument, so a player editing
        // a different arena sees the given definition.
        ArenaDefinition shown = setupManager.activeSession(player)
                .map(SetupSession::workingArena)
                .filter(working -> working.id().equals(arena.id()))
                .orElse(arena);
        ArenaChecklistGui gui = new ArenaChecklistGui(shown, arenaManager, setupManager, scheduler, configSupplier);
        player.openInventory(gui.inventory);
    }

    @Override
    @NotNull
    public Inventory getInventory() {
        return inventory;
    }

    @Override
    public void handleClick(@NotNull InventoryClickEvent event, @NotNull Player player) {
        // Raw slots 0 to 26 are this menu's own slots, and clicks in the player's inventory below
        // it get raw slots of 27 and up. Those clicks and the check slots 0 to 17 fall to the
        // default branch and do nothing.
        switch (event.getRawSlot()) {
            case BACK_SLOT -> ArenaDashboardGui.open(player, arenaManager, setupManager, scheduler, configSupplier);
            // Receives the arena that is shown, which may be the player's unsaved working copy
            // rather than the stored one.
            case DELETE_SLOT -> DeleteConfirmGui.open(player, arena, arenaManager, setupManager, scheduler,
                    configSupplier);
            // These two close the menu, which is done on the next entity tick rather than inside
            // the click event.
            case SETTINGS_SLOT -> scheduler.runForEntity(player, () -> {
                player.closeInventory();
                ArenaSettingsDialog.openEditDialog(player, arena, arenaManager, setupManager, scheduler,
                        configSupplier);
            }, null);
            case QUICK_TEST_SLOT -> scheduler.runForEntity(player, () -> {
                player.closeInventory();
                // quickTest checks readiness again and saves and leaves any setup session before
                // joining, so this button works for a player who is still in setup.
                setupManager.quickTest(player, arena);
            }, null);
            default -> {
            }
        }
    }

    private void populate() {
        // The checks come from validating the arena that is shown, so for a player in setup they
        // include unsaved tool changes.
        List<ArenaValidationResult.ValidationCheck> checks = arena.validate().checks();
        // With more than 18 checks, the extra ones are not shown, because slot 18 onward is the
        // action row; with fewer, the remaining top slots stay empty.
        for (int i = 0; i < Math.min(checks.size(), CHECK_SLOTS); i++) {
            inventory.setItem(i, checkItem(checks.get(i)));
        }

        inventory.setItem(BACK_SLOT, button(Material.ARROW, "<gray><bold>Back</bold></gray>",
                "<gray>Return to the arena list.</gray>"));
        inventory.setItem(SETTINGS_SLOT, button(Material.COMPARATOR, "<aqua><bold>Settings</bold></aqua>",
                "<gray>Name, mode, center material, timers and enabled.</gray>"));
        inventory.setItem(QUICK_TEST_SLOT, button(Material.ENDER_PEARL, "<green><bold>Quick Test</bold></green>",
                "<gray>Saves and leaves setup, then joins and force-starts this arena.</gray>",
                "<gray>The arena must be complete and enabled.</gray>"));
        inventory.setItem(DELETE_SLOT, button(Material.BARRIER, "<red><bold>Delete Arena</bold></red>",
                "<gray>Asks for confirmation first.</gray>"));
    }

    @NotNull
    private static ItemStack checkItem(@NotNull ArenaValidationResult.ValidationCheck check) {
        // Lime dye marks a passed check and red dye a missing one; the colour of the name and the
        // first lore line follow the same flag.
        ItemStack item = new ItemStack(check.passed() ? Material.LIME_DYE : Material.RED_DYE);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(SetupMessages.guiText(
                check.passed() ? "<green><bold><label></bold></green>" : "<red><bold><label></bold></red>",
                Placeholder.unparsed("label", check.label())));
        List<Component> lore = new ArrayList<>();
        lore.add(SetupMessages.guiText(check.passed() ? "<green>Passed</green>" : "<red>Missing</red>"));
        // A null or blank detail adds no second lore line, so such a check shows only its status.
        if (check.detail() != null && !check.detail().isBlank()) {
            lore.add(SetupMessages.guiText("<gray><detail></gray>", Placeholder.unparsed("detail", check.detail())));
        }
        meta.lore(lore);
        item.setItemMeta(meta);
        return item;
    }

    @NotNull
    private static ItemStack button(@NotNull Material material, @NotNull String name, @NotNull String... lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(SetupMessages.guiText(name));
        List<Component> lines = new ArrayList<>();
        // Each vararg string becomes one lore line, in the order given; with no strings the lore
        // list is empty.
        for (String line : lore) {
            lines.add(SetupMessages.guiText(line));
        }
        meta.lore(lines);
        item.setItemMeta(meta);
        return item;
    }
}
