/*
 * Builds a chest menu sized to the current arena count, with one status item per arena in list
 * order and a create button alone in the middle of the extra bottom row. The menu passes itself as
 * the inventory holder, and handleClick turns a click into one of two actions: the create slot
 * schedules the create dialog on the player's entity scheduler, and an arena slot looks the arena
 * up by id and opens its checklist. Each open builds a fresh instance from arenaManager.all(), so
 * the slot map and the items belong to that one menu and are not shared.
 */
package io.github.meldevio.battlebox1920.setup.gui;

import io.github.meldevio.battlebox1920.arena.ArenaDefinition;
import io.github.meldevio.battlebox1920.arena.ArenaManager;
import io.github.meldevio.battlebox1920.arena.ArenaValidationResult;
import io.github.meldevio.battlebox1920.config.BattleBoxConfig;
import io.github.meldevio.battlebox1920.config.GameModeType;
import io.github.meldevio.battlebox1920.core.FoliaScheduler;
import io.github.meldevio.battlebox1920.setup.ArenaSettingsDialog;
import io.github.meldevio.battlebox1920.setup.SetupMessages;
import io.github.meldevio.battlebox1920.setup.SetupSessionManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
 * Entry menu of /bb setup: one item per arena with its status, which opens that arena's
 * checklist, and a create button for the create dialog.
 */
public final class ArenaDashboardGui implements SetupMenuHolder {

    /**
     * Arenas fill the rows above the last one, so at most five rows of nine are shown; the last
     * row holds only the create button, in its middle.
     */
    private static final int COLUMNS = 9;
    private static final int MAX_ARENA_ROWS = 5;

    private final Inventory inventory;
    private final int createSlot;
    private final ArenaManager arenaManager;
    private final SetupSessionManager setupManager;
    private final FoliaScheduler scheduler;
    private final Supplier<BattleBoxConfig> configSupplier;
    /**
     * Slot to arena id. The arena is looked up again on click, so an arena deleted since the menu
     * opened is not shown stale.
     */
    private final Map<Integer, String> slotToArenaId = new HashMap<>();

    private ArenaDashboardGui(
            @NotNull ArenaManager arenaManager,
            @NotNull SetupSessionManager setupManager,
            @NotNull FoliaScheduler scheduler,
            @NotNull Supplier<BattleBoxConfig> configSupplier) {
        this.arenaManager = Objects.requireNonNull(arenaManager, "arenaManager");
        this.setupManager = Objects.requireNonNull(setupManager, "setupManager");
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
        this.configSupplier = Objects.requireNonNull(configSupplier, "configSupplier");
        List<ArenaDefinition> arenas = arenaManager.all();
        // Rounds the arena count up to whole rows and keeps it between 1 and 5: 0 arenas give (0 +
        // 8) / 9 = 0, raised to 1; 10 arenas give 18 / 9 = 2; 50 arenas give 58 / 9 = 6, cut to 5.
        int arenaRows = Math.clamp((arenas.size() + COLUMNS - 1) / COLUMNS, 1, MAX_ARENA_ROWS);
        // One more row than the arenas need, for the create button; 2 arena rows make a 27-slot
        // menu.
        int size = (arenaRows + 1) * COLUMNS;
        // COLUMNS / 2 is 4, so the slot is size minus 5: in a 27-slot menu that is 22, the fifth
        // of the last row's slots 18 to 26.
        this.createSlot = size - COLUMNS / 2 - 1;
        this.inventory = Bukkit.createInventory(
                this,
                size,
                SetupMessages.parse(
                        "<gold><bold>Battle Box Arenas</bold></gold> <dark_gray>(<count>)</dark_gray>",
                        Placeholder.unparsed("count", String.valueOf(arenas.size()))));
        // Passes the arena row capacity, so at most 45 arenas get items and any beyond that are
        // left out.
        populate(arenas, arenaRows * COLUMNS);
    }

    public static void open(
            @NotNull Player player,
            @NotNull ArenaManager arenaManager,
            @NotNull SetupSessionManager setupManager,
            @NotNull FoliaScheduler scheduler,
            @NotNull Supplier<BattleBoxConfig> configSupplier) {
        // A new instance on every open means a reopen reflects arenas created, changed or deleted
        // since the last menu.
        ArenaDashboardGui gui = new ArenaDashboardGui(arenaManager, setupManager, scheduler, configSupplier);
        player.openInventory(gui.inventory);
    }

    @Override
    @NotNull
    public Inventory getInventory() {
        return inventory;
    }

    @Override
    public void handleClick(@NotNull InventoryClickEvent event, @NotNull Player player) {
        // Raw slots number the menu from 0 and the player's own inventory after it, so clicks
        // below the menu never match createSlot or a map key.
        int slot = event.getRawSlot();
        if (slot == createSlot) {
            // The dialog replaces the menu, so the menu is closed first; that is done on the next
            // entity tick rather than inside the click event.
            scheduler.runForEntity(player, () -> {
                player.closeInventory();
                ArenaSettingsDialog.openCreateDialog(
                        player, configSupplier.get(), arenaManager, setupManager, scheduler);
            }, null);
            return;
        }
        String arenaId = slotToArenaId.get(slot);
        if (arenaId == null) {
            return;
        }
        // A missing arena means it was deleted after the menu was built; rebuilding and reopening
        // the dashboard drops its stale item instead of opening a checklist for it.
        arenaManager.find(arenaId).ifPresentOrElse(
                arena -> ArenaChecklistGui.open(player, arena, arenaManager, setupManager, scheduler, configSupplier),
                () -> open(player, arenaManager, setupManager, scheduler, configSupplier));
    }

    private void populate(@NotNull List<ArenaDefinition> arenas, int arenaSlots) {
        // The menu slot equals the list index, so items keep the order arenaManager.all() returns.
        for (int i = 0; i < Math.min(arenas.size(), arenaSlots); i++) {
            ArenaDefinition arena = arenas.get(i);
            inventory.setItem(i, arenaItem(arena));
            slotToArenaId.put(i, arena.id());
        }

        // The create button is placed even when there are no arenas, so an empty menu still offers
        // it.
        ItemStack create = new ItemStack(Material.EMERALD);
        ItemMeta createMeta = create.getItemMeta();
        createMeta.displayName(SetupMessages.guiText("<green><bold>Create Arena</bold></green>"));
        createMeta.lore(List.of(SetupMessages.guiText("<gray>Opens the form for a new arena in your world.</gray>")));
        create.setItemMeta(createMeta);
        inventory.setItem(createSlot, create);
    }

    /**
     * Status follows /bb list: an invalid arena is INCOMPLETE even when enabled, then DISABLED,
     * otherwise ready.
     */
    @NotNull
    private static ItemStack arenaItem(@NotNull ArenaDefinition arena) {
        ArenaValidationResult validation = arena.validate();
        Material material;
        String status;
        if (!validation.valid()) {
            material = Material.YELLOW_CONCRETE;
            // The count is the number of failed checks, for example 3 missing spawns and gates
            // show as INCOMPLETE (3 missing).
            status = "<yellow>INCOMPLETE (" + validation.missingChecks().size() + " missing)</yellow>";
        } else if (!arena.enabled()) {
            material = Material.GRAY_CONCRETE;
            status = "<gray>DISABLED</gray>";
        } else {
            material = Material.LIME_CONCRETE;
            status = "<green>READY</green>";
        }
        // STANDALONE_4V4 shows as 4v4 and every other mode as 4x4.
        String modeTag = arena.gameMode() == GameModeType.STANDALONE_4V4 ? "4v4" : "4x4";

        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // The display name goes in as an unparsed placeholder, so any tags typed into it appear as
        // literal text instead of styling the item.
        meta.displayName(SetupMessages.guiText("<white><bold><name></bold></white>",
                Placeholder.unparsed("name", arena.displayName())));
        meta.lore(List.of(
                SetupMessages.guiText("<gray>ID: <white><id></white></gray>", Placeholder.unparsed("id", arena.id())),
                SetupMessages.guiText("<gray>Mode: <aqua>" + modeTag + "</aqua></gray>"),
                SetupMessages.guiText("<gray>World: <white><world></white></gray>",
                        Placeholder.unparsed("world", arena.worldName())),
                SetupMessages.guiText("<gray>Status:</gray> " + status),
                Component.empty(),
                SetupMessages.guiText("<yellow>Click to open the checklist.</yellow>")));
        item.setItemMeta(meta);
        return item;
    }
}
