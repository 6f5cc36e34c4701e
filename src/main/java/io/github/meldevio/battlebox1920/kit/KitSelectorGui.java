/*
 * Builds a per-team chest menu where each row stands for one kit and shows who holds it, the kit
 * icon, a divider and a preview of up to six kit items. The menu is its own InventoryHolder, so
 * click listeners and refreshAllViewersForTeam can recognise it from an inventory's holder. A
 * click is resolved through slotToKitId, throttled by a shared per-player timestamp map, and
 * announced as a cancellable BattleBoxKitSelectEvent. Only then is it handed to
 * KitSelectionTracker. A successful pick redraws every open selector of the same team, and refresh
 * always rebuilds the whole grid from the tracker's current state.
 */
package io.github.meldevio.battlebox1920.kit;

import io.github.meldevio.battlebox1920.api.event.BattleBoxKitSelectEvent;
import io.github.meldevio.battlebox1920.arena.ArenaDefinition;
import io.github.meldevio.battlebox1920.arena.TeamColor;
import io.github.meldevio.battlebox1920.config.MessageManager;
import io.github.meldevio.battlebox1920.item.CustomItemFactory;
import io.github.meldevio.battlebox1920.item.CustomItemRegistry;
import io.github.meldevio.battlebox1920.setup.SetupMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * GUI for one team: each row is a kit showing who selected it and a gear preview.
 */
public final class KitSelectorGui implements InventoryHolder {

    /**
     * Kit rows use 9 slots, and preview items fill columns 3 through 8, which gives six preview
     * slots per row.
     */
    private static final int COLUMNS = 9;
    private static final int PREVIEW_START_COL = 3;
    private static final int PREVIEW_END_COL = 8;

    /**
     * The cooldown map is static, so it is shared by every open selector and outlives any single
     * GUI. An entry stays until clearPlayerState or clearAllCooldowns removes it.
     */
    private static final long CLICK_COOLDOWN_MS = 500L;
    private static final ConcurrentHashMap<UUID, Long> LAST_CLICK_MS = new ConcurrentHashMap<>();

    private final Inventory inventory;
    private final Player viewer;
    @Nullable
    private final ArenaDefinition arena;
    private final TeamColor team;
    private final KitManager kitManager;
    private final KitSelectionTracker tracker;
    private final KitLoadoutApplier loadoutApplier;
    private final int rows;
    /**
     * Filled only by refresh: all nine slots of a kit row map to that kit's id, while filler rows
     * map to nothing, so clicks on them are ignored.
     */
    private final Map<Integer, String> slotToKitId = new HashMap<>();

    private KitSelectorGui(@NotNull Player viewer, @Nullable ArenaDefinition arena, @NotNull TeamColor team,
                           @NotNull KitManager kitManager,
                           @NotNull KitSelectionTracker tracker,
                           @NotNull KitLoadoutApplier loadoutApplier) {
        this.viewer = Objects.requireNonNull(viewer, "viewer");
        this.arena = arena;
        this.team = Objects.requireNonNull(team, "team");
        this.kitManager = Objects.requireNonNull(kitManager, "kitManager");
        this.tracker = Objects.requireNonNull(tracker, "tracker");
        this.loadoutApplier = Objects.requireNonNull(loadoutApplier, "loadoutApplier");
        // Clamps the height to between 4 and 6 rows. With 2 kits the menu has 4 rows and the last
        // 2 are filler; with 8 kits it has 6 rows and kits 7 and 8 are not shown.
        this.rows = Math.min(6, Math.max(4, kitManager.allKits().size()));
        // Passing this as the holder is what lets other code find the GUI object again from an
        // open inventory.
        this.inventory = Bukkit.createInventory(this, rows * COLUMNS,
                SetupMessages.parse("<gold><bold>Select Kit</bold></gold> <dark_gray>(" + team.displayName() + ")</dark_gray>"));
        // Populates the grid before open shows the inventory, so the first view is already
        // complete.
        refresh();
    }

    public static void open(@NotNull Player player, @NotNull TeamColor team, @NotNull KitManager kitManager,
                            @NotNull KitSelectionTracker tracker, @NotNull CustomItemRegistry itemRegistry) {
        // Without an arena, the select event is fired with a null arena.
        open(player, null, team, kitManager, tracker, itemRegistry);
    }

    public static void open(@NotNull Player player, @Nullable ArenaDefinition arena, @NotNull TeamColor team,
                            @NotNull KitManager kitManager,
                            @NotNull KitSelectionTracker tracker, @NotNull CustomItemRegistry itemRegistry) {
        Objects.requireNonNull(itemRegistry, "itemRegistry");
        // Each open call builds a new applier around the locked_armor key; it is only used here to
        // render preview stacks.
        KitLoadoutApplier applier = new KitLoadoutApplier(
                new NamespacedKey("battlebox1920", "locked_armor"),
                itemRegistry,
                new CustomItemFactory(itemRegistry)
        );
        open(player, arena, team, kitManager, tracker, applier);
    }

    public static void open(@NotNull Player player, @Nullable ArenaDefinition arena, @NotNull TeamColor team,
                            @NotNull KitManager kitManager,
                            @NotNull KitSelectionTracker tracker, @NotNull KitLoadoutApplier loadoutApplier) {
        KitSelectorGui gui = new KitSelectorGui(player, arena, team, kitManager, tracker, loadoutApplier);
        player.openInventory(gui.inventory);
    }

    public static void clearPlayerState(@NotNull UUID playerId) {
        LAST_CLICK_MS.remove(Objects.requireNonNull(playerId, "playerId"));
    }

    public static void clearAllCooldowns() {
        LAST_CLICK_MS.clear();
    }

    @Override
    public @NotNull Inventory getInventory() {
        return inventory;
    }

    public @NotNull TeamColor team() {
        return team;
    }

    public void handleClick(@NotNull InventoryClickEvent event, @NotNull Player player) {
        // Raw slots of the player's own inventory start at rows * 9 and have no entry in the map,
        // so those clicks fall out here.
        String kitId = slotToKitId.get(event.getRawSlot());
        if (kitId == null) {
            return;
        }

        // The timestamp is stored before any other check, so a click on the kit the player already
        // holds, or one that is cancelled, still restarts the window. Example: a click at 1000 ms
        // blocks one at 1400 ms, but one at 1500 ms passes because 500 is not less than 500.
        long now = System.currentTimeMillis();
        Long last = LAST_CLICK_MS.get(player.getUniqueId());
        if (last != null && now - last < CLICK_COOLDOWN_MS) {
            return;
        }
        LAST_CLICK_MS.put(player.getUniqueId(), now);

        String currentlySelected = tracker.getSelectedKitId(player.getUniqueId()).orElse(null);
        // With no current selection this compares against null, which equalsIgnoreCase treats as
        // not equal, so the selection goes ahead.
        if (kitId.equalsIgnoreCase(currentlySelected)) {
            return;
        }

        // The event is fired before the tracker is touched, so a listener that cancels it leaves
        // the selection and the display unchanged.
        BattleBoxKitSelectEvent selectEvent = new BattleBoxKitSelectEvent(player, arena, team, kitId);
        Bukkit.getPluginManager().callEvent(selectEvent);
        if (selectEvent.isCancelled()) {
            return;
        }

        KitSelectionTracker.SelectionResult result = tracker.selectKit(team, player.getUniqueId(), kitId);
        switch (result) {
            case SELECTED -> {
                player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.9f, 1.3f);
                kitManager.findKit(kitId).ifPresent(kit -> MessageManager.global().send(player, "kit.switched",
                        TagResolver.resolver(Placeholder.parsed("kit", kit.displayName()))));
                // Redraws every selector for this team that is open, which includes the clicker's
                // own view when it is open, so teammates see the new owner at once.
                refreshAllViewersForTeam(team);
            }
            case ALREADY_TAKEN -> {
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.9f, 0.8f);
                MessageManager.global().send(player, "kit.already-taken");
                // Redraws only this view so it shows the owner who got there first.
                refresh();
            }
            case UNKNOWN_KIT -> {
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.9f, 0.8f);
                refresh();
            }
            default -> {
            }
        }
    }

    /**
     * Discards all items and slot mappings, then lays out one row per kit in the order allKits
     * returns them.
     */
    public void refresh() {
        inventory.clear();
        slotToKitId.clear();

        // Taking a snapshot keeps the row index and the kit list consistent for the whole loop.
        List<KitDefinition> kits = List.copyOf(kitManager.allKits());
        BaseLoadoutConfig baseLoadout = kitManager.baseLoadout();
        int visibleRows = Math.min(rows, kits.size());

        for (int row = 0; row < visibleRows; row++) {
            KitDefinition kit = kits.get(row);
            int base = row * COLUMNS;
            // Every column is mapped before any item is placed, so empty preview slots in the row
            // still select the kit.
            for (int col = 0; col < COLUMNS; col++) {
                slotToKitId.put(base + col, kit.id());
            }

            Optional<UUID> ownerOpt = tracker.getKitOwner(team, kit.id());
            // Ownership is judged against the viewer the GUI was built for, not against whoever
            // clicks.
            boolean selectedByViewer = ownerOpt.map(id -> id.equals(viewer.getUniqueId())).orElse(false);

            inventory.setItem(base, buildStatusHead(ownerOpt, selectedByViewer));
            inventory.setItem(base + 1, buildKitIcon(kit, ownerOpt, selectedByViewer));
            inventory.setItem(base + 2, buildDividerPane(selectedByViewer));

            List<KitItemEntry> entries = kit.items();
            int previewSlotCount = PREVIEW_END_COL - PREVIEW_START_COL + 1;
            for (int i = 0; i < Math.min(entries.size(), previewSlotCount); i++) {
                ItemStack preview = loadoutApplier.createKitItemStack(entries.get(i), baseLoadout);
                // Empty preview stacks are skipped without shifting later items, so item i always
                // sits in column 3 + i and a gap stays clickable.
                if (!preview.isEmpty()) {
                    inventory.setItem(base + PREVIEW_START_COL + i, preview);
                }
            }
        }

        // Only when there are fewer kits than rows, for example 3 kits in the minimum of 4 rows,
        // is the remainder filled with unmapped black panes.
        if (visibleRows < rows) {
            ItemStack filler = createPane(Material.BLACK_STAINED_GLASS_PANE, "<dark_gray> </dark_gray>", List.of());
            for (int row = visibleRows; row < rows; row++) {
                int base = row * COLUMNS;
                for (int col = 0; col < COLUMNS; col++) {
                    inventory.setItem(base + col, filler);
                }
            }
        }
    }

    /**
     * An unclaimed kit shows a gray pane. A claimed kit shows the owner's head, worded as the
     * viewer's own selection or as a teammate's claim.
     */
    private @NotNull ItemStack buildStatusHead(@NotNull Optional<UUID> ownerOpt, boolean selectedByViewer) {
        if (ownerOpt.isEmpty()) {
            return createPane(Material.GRAY_STAINED_GLASS_PANE, "<gray>Unclaimed</gray>",
                    List.of(SetupMessages.guiText("<yellow>Click anywhere on this row to select</yellow>")));
        }

        UUID ownerId = ownerOpt.get();
        String ownerName = resolvePlayerName(ownerId);
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        // When the meta is not a SkullMeta, the plain head is returned without a name or lore.
        if (!(head.getItemMeta() instanceof SkullMeta meta)) {
            return head;
        }
        meta.setOwningPlayer(Bukkit.getOfflinePlayer(ownerId));
        if (selectedByViewer) {
            meta.displayName(SetupMessages.guiText("<green>Selected by <player></green>",
                    Placeholder.unparsed("player", ownerName)));
            meta.lore(List.of(SetupMessages.guiText("<gray>Your active kit for this round</gray>")));
        } else {
            meta.displayName(SetupMessages.guiText("<yellow>Taken by <player></yellow>",
                    Placeholder.unparsed("player", ownerName)));
            meta.lore(List.of(SetupMessages.guiText("<gray>Claimed by a teammate</gray>")));
        }
        head.setItemMeta(meta);
        return head;
    }

    private @NotNull ItemStack buildDividerPane(boolean selectedByViewer) {
        return createPane(
                selectedByViewer ? Material.LIME_STAINED_GLASS_PANE : Material.BLACK_STAINED_GLASS_PANE,
                "<dark_gray> </dark_gray>",
                List.of()
        );
    }

    /**
     * When the stack has no meta, the pane is returned unnamed. Lore is set only when at least one
     * line is given.
     */
    private static @NotNull ItemStack createPane(@NotNull Material material, @NotNull String name, @NotNull List<Component> lore) {
        ItemStack pane = new ItemStack(material);
        ItemMeta meta = pane.getItemMeta();
        if (meta != null) {
            meta.displayName(SetupMessages.guiText(name));
            if (!lore.isEmpty()) {
                meta.lore(lore);
            }
            pane.setItemMeta(meta);
        }
        return pane;
    }

    private @NotNull ItemStack buildKitIcon(@NotNull KitDefinition kit, @NotNull Optional<UUID> ownerOpt,
                                            boolean selectedByViewer) {
        // A kit held by anyone other than the viewer counts as taken by a teammate.
        boolean takenByTeammate = ownerOpt.isPresent() && !selectedByViewer;
        ItemStack stack = new ItemStack(kit.icon());
        ItemMeta meta = stack.getItemMeta();
        meta.displayName(SetupMessages.guiText(kit.displayName()));

        List<Component> lore = new ArrayList<>();
        // A blank description adds no line, but the spacer line below is always added.
        if (!kit.description().isBlank()) {
            lore.add(SetupMessages.guiText(kit.description()));
        }
        lore.add(Component.empty());

        if (selectedByViewer) {
            lore.add(SetupMessages.guiText("<green><bold>Selected</bold></green>"));
            // The glint marks the viewer's own kit; the HIDE_ENCHANTS flag added below keeps the
            // tooltip free of enchantment lines.
            meta.setEnchantmentGlintOverride(true);
        } else if (takenByTeammate) {
            String ownerName = resolvePlayerName(ownerOpt.get());
            lore.add(SetupMessages.guiText("<red><bold>Taken</bold></red> "
                    + "<dark_gray>(</dark_gray><yellow><player></yellow><dark_gray>)</dark_gray>",
                    Placeholder.unparsed("player", ownerName)));
        } else {
            lore.add(SetupMessages.guiText("<yellow>Click to Select</yellow>"));
        }

        meta.lore(lore);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS);
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Scans every online player's open top inventory and redraws those whose holder is a selector
     * for the given team; each view is rebuilt from its own viewer's perspective.
     */
    public static void refreshAllViewersForTeam(@NotNull TeamColor team) {
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.getOpenInventory().getTopInventory().getHolder() instanceof KitSelectorGui openGui
                    && openGui.team() == team) {
                openGui.refresh();
            }
        }
    }

    /**
     * Prefers the online name, then the name known for the offline player, and falls back to
     * "Teammate" when neither exists.
     */
    private static @NotNull String resolvePlayerName(@NotNull UUID uuid) {
        Player online = Bukkit.getPlayer(uuid);
        if (online != null) {
            return online.getName();
        }
        String offlineName = Bukkit.getOfflinePlayer(uuid).getName();
        return offlineName != null ? offlineName : "Teammate";
    }
}
