/*
 * The matchmaking menu behind /bb play and /bb gui. Each ready arena, optionally narrowed to one
 * game mode, gets one item showing what /bb list shows for it: name and id, the mode tag, and the
 * state label with the player count. The menu is its own InventoryHolder, so MatchListener can
 * route clicks here; a click on an arena closes the menu and asks MatchManager to join it, which
 * also sends any refusal message.
 */
package io.github.meldevio.battlebox1920.ui;

import io.github.meldevio.battlebox1920.arena.ArenaDefinition;
import io.github.meldevio.battlebox1920.arena.ArenaManager;
import io.github.meldevio.battlebox1920.arena.TeamColor;
import io.github.meldevio.battlebox1920.command.BattleBoxCommand;
import io.github.meldevio.battlebox1920.config.BattleBoxConfig;
import io.github.meldevio.battlebox1920.config.GameModeType;
import io.github.meldevio.battlebox1920.config.MessageManager;
import io.github.meldevio.battlebox1920.game.BattleBoxMatch;
import io.github.meldevio.battlebox1920.game.MatchManager;
import io.github.meldevio.battlebox1920.game.MatchState;
import io.github.meldevio.battlebox1920.setup.SetupMessages;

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
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Menu listing the joinable arenas; a click joins the clicked arena.
 */
public final class ArenaSelectorGui implements InventoryHolder {

    private static final int COLUMNS = 9;
    private static final int MAX_ROWS = 6;

    private final Inventory inventory;
    private final MatchManager matchManager;
    /** Slot of each arena item to its arena id; empty slots have no entry and ignore clicks. */
    private final Map<Integer, String> slotToArenaId = new HashMap<>();

    private ArenaSelectorGui(@NotNull List<ArenaDefinition> arenas, @NotNull MatchManager matchManager,
                             @NotNull Supplier<BattleBoxConfig> configSupplier, @Nullable GameModeType filter) {
        this.matchManager = Objects.requireNonNull(matchManager, "matchManager");
        // One row per nine arenas, between 1 and 6 rows; arenas past the 54th are not shown.
        int rows = Math.min(MAX_ROWS, Math.max(1, (arenas.size() + COLUMNS - 1) / COLUMNS));
        String title = "<gold><bold>Battle Box Arenas</bold></gold>";
        if (filter != null) {
            title += " <dark_gray>[" + modeTag(filter) + "]</dark_gray>";
        }
        this.inventory = Bukkit.createInventory(this, rows * COLUMNS, SetupMessages.parse(title));

        // Capacity of an arena without a match, computed as /bb list does.
        int teamCap = Math.max(1, configSupplier.get().rules().teamSize());
        int shown = Math.min(arenas.size(), rows * COLUMNS);
        for (int slot = 0; slot < shown; slot++) {
            ArenaDefinition arena = arenas.get(slot);
            inventory.setItem(slot, buildArenaItem(arena, teamCap));
            slotToArenaId.put(slot, arena.id());
        }
    }

    public static void open(@NotNull Player player, @NotNull ArenaManager arenaManager,
                            @NotNull MatchManager matchManager,
                            @NotNull Supplier<BattleBoxConfig> configSupplier,
                            @Nullable GameModeType filter) {
        // A null filter keeps every mode.
        List<ArenaDefinition> arenas = arenaManager.readyArenas().stream()
                .filter(arena -> filter == null || arena.gameMode() == filter)
                .toList();
        // An empty menu is not opened; the player gets the same message as a join with nothing
        // available.
        if (arenas.isEmpty()) {
            if (filter != null) {
                MessageManager.global().send(player, "match.no-mode-arenas-available",
                        Placeholder.unparsed("mode", modeTag(filter)));
            } else {
                MessageManager.global().send(player, "match.no-arenas-available");
            }
            return;
        }
        ArenaSelectorGui gui = new ArenaSelectorGui(arenas, matchManager, configSupplier, filter);
        player.openInventory(gui.inventory);
    }

    @Override
    public @NotNull Inventory getInventory() {
        return inventory;
    }

    public void handleClick(@NotNull InventoryClickEvent event, @NotNull Player player) {
        String arenaId = slotToArenaId.get(event.getRawSlot());
        if (arenaId == null) {
            return;
        }
        // The menu shows a snapshot, so whether the arena still takes the player is left to
        // joinArena, which also sends the refusal messages.
        player.closeInventory();
        matchManager.joinArena(player, arenaId);
    }

    private @NotNull ItemStack buildArenaItem(@NotNull ArenaDefinition arena, int teamCap) {
        BattleBoxMatch match = matchManager.matchForArena(arena.id()).orElse(null);
        // Without a match the arena is WAITING at 0 players, as in /bb list.
        MatchState state = match != null ? match.state() : MatchState.WAITING;
        int count = match != null ? match.playerCount() : 0;
        int max = match != null
                ? match.maxPlayers()
                : TeamColor.requiredTeams(arena.gameMode()).size() * teamCap;

        ItemStack stack = new ItemStack(Material.GRASS_BLOCK);
        ItemMeta meta = stack.getItemMeta();
        // Name and id go in unparsed, so tags in a display name print as literal text.
        meta.displayName(SetupMessages.guiText("<white><bold><name></bold></white>",
                Placeholder.unparsed("name", arena.displayName())));
        meta.lore(List.of(
                SetupMessages.guiText("<dark_gray>(</dark_gray><gray><id></gray><dark_gray>)</dark_gray> "
                                + "<dark_gray>[</dark_gray><aqua>" + modeTag(arena.gameMode())
                                + "</aqua><dark_gray>]</dark_gray>",
                        Placeholder.unparsed("id", arena.id())),
                SetupMessages.guiText(BattleBoxCommand.stateLabel(state)
                        + " <white>" + count + "/" + max + "</white>"),
                Component.empty(),
                SetupMessages.guiText("<green>Click to join</green>")));
        stack.setItemMeta(meta);
        return stack;
    }

    /** Player-facing mode label: 4v4 for STANDALONE_4V4, 4x4 for every other mode. */
    private static @NotNull String modeTag(@NotNull GameModeType mode) {
        return mode == GameModeType.STANDALONE_4V4 ? "4v4" : "4x4";
    }
}
