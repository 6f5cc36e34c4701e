package io.github.meldevio.battlebox1920.setup;

import io.github.meldevio.battlebox1920.arena.ArenaDefinition;
import io.github.meldevio.battlebox1920.arena.ArenaManager;
import io.github.meldevio.battlebox1920.arena.TeamColor;
import io.github.meldevio.battlebox1920.arena.world.WorldImportManager;
import io.github.meldevio.battlebox1920.config.BattleBoxConfig;
import io.github.meldevio.battlebox1920.core.FoliaScheduler;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Owns the setup sessions, one per player, and their life cycle: entering stores the player's
 * inventory and flight state and hands out the tools, exiting optionally saves the working arena
 * and puts the stored state back.
 */
public final class SetupSessionManager {

    private final Plugin plugin;
    private final ArenaManager arenaManager;
    private final FoliaScheduler scheduler;
    private final Supplier<BattleBoxConfig> configSupplier;
    /**
     * Tool items carry their SetupToolType name under this key; identifyTool reads nothing else,
     * so a renamed item of the same material is not a tool.
     */
    private final NamespacedKey toolKey;
    private final Map<UUID, SetupSession> sessions = new ConcurrentHashMap<>();

    /**
     * The guards start permissive and are replaced once the match system exists, because setup and
     * matches are built one after the other.
     */
    private volatile Predicate<UUID> playerInMatch = ignored -> false;
    private volatile Predicate<String> arenaRunningMatch = ignored -> false;
    @Nullable
    private volatile BiConsumer<Player, String> quickTestCallback;
    @Nullable
    private volatile WorldImportManager worldImportManager;

    public SetupSessionManager(
            @NotNull Plugin plugin,
            @NotNull ArenaManager arenaManager,
            @NotNull FoliaScheduler scheduler,
            @NotNull Supplier<BattleBoxConfig> configSupplier) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.arenaManager = Objects.requireNonNull(arenaManager, "arenaManager");
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
        this.configSupplier = Objects.requireNonNull(configSupplier, "configSupplier");
        this.toolKey = new NamespacedKey(plugin, "setup_tool");
    }

    public void setWorldImportManager(@Nullable WorldImportManager worldImportManager) {
        this.worldImportManager = worldImportManager;
    }

    /**
     * The arena predicate is given the arena's id exactly as stored, which is how the match
     * system keys its matches.
     */
    public void setMatchGuards(@NotNull Predicate<UUID> playerInMatch, @NotNull Predicate<String> arenaRunningMatch) {
        this.playerInMatch = Objects.requireNonNull(playerInMatch, "playerInMatch");
        this.arenaRunningMatch = Objects.requireNonNull(arenaRunningMatch, "arenaRunningMatch");
    }

    /**
     * The callback receives the player and the arena id after quickTest has saved and left the
     * player's setup session, since joining refuses players still in setup.
     */
    public void setQuickTestCallback(@Nullable BiConsumer<Player, String> quickTestCallback) {
        this.quickTestCallback = quickTestCallback;
    }

    @NotNull
    public ArenaManager arenaManager() {
        return arenaManager;
    }

    @NotNull
    public FoliaScheduler scheduler() {
        return scheduler;
    }

    @NotNull
    public Supplier<BattleBoxConfig> configSupplier() {
        return configSupplier;
    }

    public boolean isInSetup(@NotNull Player player) {
        return sessions.containsKey(player.getUniqueId());
    }

    @NotNull
    public Optional<SetupSession> activeSession(@NotNull Player player) {
        return Optional.ofNullable(sessions.get(player.getUniqueId()));
    }

    /**
     * Sends the reason itself when the answer is no, so callers can simply stop. A player already
     * in setup, a player in a match and an arena with a running match are refused.
     */
    public boolean canEnterSetup(@NotNull Player player, @NotNull ArenaDefinition arena) {
        if (isInSetup(player)) {
            SetupMessages.send(player,
                    "<red>Exit your current setup session (<white>/bb setup exit</white>) first.</red>");
            return false;
        }
        if (playerInMatch.test(player.getUniqueId())) {
            SetupMessages.send(player, "<red>Leave your current match before entering setup.</red>");
            return false;
        }
        if (arenaRunningMatch.test(arena.id())) {
            SetupMessages.send(player,
                    "<red>Arena <yellow><id></yellow> has a running match. Try again once it has ended.</red>",
                    Placeholder.unparsed("id", arena.id()));
            return false;
        }
        return true;
    }

    /**
     * Runs the canEnterSetup checks, stores the player's inventory, armour, offhand, game mode and
     * flight, then clears the inventory, switches to creative and gives one item per tool.
     */
    public void enterSetup(@NotNull Player player, @NotNull ArenaDefinition arena) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(arena, "arena");
        if (!canEnterSetup(player, arena)) {
            return;
        }

        PlayerInventory inventory = player.getInventory();
        // Copies, so clearing the inventory below cannot reach the stored items.
        SetupSession session = new SetupSession(
                player.getUniqueId(),
                arena,
                cloneItems(inventory.getStorageContents()),
                cloneItems(inventory.getArmorContents()),
                inventory.getItemInOffHand().clone(),
                player.getGameMode(),
                player.getAllowFlight(),
                player.isFlying());
        sessions.put(player.getUniqueId(), session);

        inventory.clear();
        player.setGameMode(GameMode.CREATIVE);
        player.setAllowFlight(true);
        for (SetupToolType type : SetupToolType.values()) {
            inventory.setItem(slotOf(type), createTool(type, session.activeTeam()));
        }

        SetupMessages.send(player,
                "<green>Entered setup for arena <yellow><id></yellow>.</green> <gray>Use the hotbar tools; "
                        + "<white>/bb setup save</white> saves, <white>/bb setup exit</white> leaves without saving.</gray>",
                Placeholder.unparsed("id", arena.id()));
    }

    /**
     * False only when the player has no session. A failed write is reported to the player and
     * still returns true; the session stays as it was.
     */
    public boolean saveSession(@NotNull Player player) {
        SetupSession session = sessions.get(player.getUniqueId());
        if (session == null) {
            return false;
        }
        if (saveWorkingArena(player, session)) {
            SetupMessages.send(player,
                    "<green>Saved arena <yellow><id></yellow>.</green>",
                    Placeholder.unparsed("id", session.workingArena().id()));
        }
        return true;
    }

    /**
     * Does nothing for a player without a session. With save, a failed write keeps the player in
     * setup so the unsaved changes are not lost.
     */
    public void exitSetup(@NotNull Player player, boolean save) {
        SetupSession session = sessions.get(player.getUniqueId());
        if (session == null) {
            return;
        }
        if (save && !saveWorkingArena(player, session)) {
            return;
        }
        sessions.remove(player.getUniqueId());
        session.cancelParticleTask();
        restore(player, session);
        if (save) {
            SetupMessages.send(player,
                    "<green>Saved arena <yellow><id></yellow> and left setup.</green>",
                    Placeholder.unparsed("id", session.workingArena().id()));
        } else {
            SetupMessages.send(player,
                    "<yellow>Left setup for arena <gold><id></gold>.</yellow> <gray>Changes since the last save were not kept.</gray>",
                    Placeholder.unparsed("id", session.workingArena().id()));
        }
    }

    /**
     * Ends every session without saving, for plugin shutdown. Sessions of players no longer online
     * are simply dropped.
     */
    public void exitAll() {
        for (UUID playerId : List.copyOf(sessions.keySet())) {
            Player player = plugin.getServer().getPlayer(playerId);
            if (player != null) {
                exitSetup(player, false);
            } else {
                SetupSession session = sessions.remove(playerId);
                if (session != null) {
                    session.cancelParticleTask();
                }
            }
        }
    }

    /**
     * Replaces the session's working arena only when the player is editing the arena with the same
     * id; sessions on other arenas keep their own copy.
     */
    public void updateWorkingArenaIfActive(@NotNull Player player, @NotNull ArenaDefinition arena) {
        SetupSession session = sessions.get(player.getUniqueId());
        if (session != null && session.workingArena().id().equals(arena.id())) {
            session.setWorkingArena(arena);
        }
    }

    /**
     * Redraws the team spawn tool for the session's active team wherever it sits in the player's
     * inventory, or in its usual slot when it is not found.
     */
    public void refreshTeamSpawnTool(@NotNull Player player, @NotNull SetupSession session) {
        PlayerInventory inventory = player.getInventory();
        ItemStack tool = createTool(SetupToolType.TEAM_SPAWN_TOOL, session.activeTeam());
        ItemStack[] contents = inventory.getContents();
        for (int slot = 0; slot < contents.length; slot++) {
            if (identifyTool(contents[slot]) == SetupToolType.TEAM_SPAWN_TOOL) {
                inventory.setItem(slot, tool);
                return;
            }
        }
        inventory.setItem(slotOf(SetupToolType.TEAM_SPAWN_TOOL), tool);
    }

    @Nullable
    public SetupToolType identifyTool(@Nullable ItemStack item) {
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) {
            return null;
        }
        String name = item.getItemMeta().getPersistentDataContainer().get(toolKey, PersistentDataType.STRING);
        if (name == null) {
            return null;
        }
        try {
            return SetupToolType.valueOf(name);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * Used by the checklist's quick test. The arena must be complete and enabled, checked on the
     * session copy when the player is editing it. Any setup session is saved and left first,
     * because joining refuses players in setup; if that save fails, nothing is joined.
     */
    public void quickTest(@NotNull Player player, @NotNull ArenaDefinition arena) {
        BiConsumer<Player, String> callback = quickTestCallback;
        if (callback == null) {
            SetupMessages.send(player, "<red>Quick test is not available right now.</red>");
            return;
        }
        ArenaDefinition target = activeSession(player)
                .map(SetupSession::workingArena)
                .filter(a -> a.id().equals(arena.id()))
                .orElse(arena);
        if (!target.isReadyAndEnabled()) {
            SetupMessages.send(player,
                    "<red>Arena <yellow><id></yellow> must be complete and enabled before a quick test.</red>",
                    Placeholder.unparsed("id", target.id()));
            return;
        }
        if (isInSetup(player)) {
            exitSetup(player, true);
            if (isInSetup(player)) {
                return;
            }
        }
        callback.accept(player, target.id());
    }

    /**
     * The stored copy comes back with a sanitized id, and it becomes the session's working arena
     * so later edits build on what was written.
     */
    private boolean saveWorkingArena(@NotNull Player player, @NotNull SetupSession session) {
        try {
            session.setWorkingArena(arenaManager.save(session.workingArena()));
            return true;
        } catch (IOException ex) {
            SetupMessages.send(player,
                    "<red>Failed to save arena: <err></red>",
                    Placeholder.unparsed("err", ex.getMessage() != null ? ex.getMessage() : "IO error"));
            return false;
        }
    }

    private static void restore(@NotNull Player player, @NotNull SetupSession session) {
        PlayerInventory inventory = player.getInventory();
        inventory.clear();
        inventory.setStorageContents(session.savedStorage());
        inventory.setArmorContents(session.savedArmor());
        inventory.setItemInOffHand(session.savedOffhand());
        player.setGameMode(session.savedGameMode());
        player.setAllowFlight(session.savedAllowFlight());
        // Flying is only accepted while flight is allowed.
        player.setFlying(session.savedAllowFlight() && session.savedFlying());
    }

    @NotNull
    private static ItemStack[] cloneItems(@NotNull ItemStack[] items) {
        ItemStack[] copy = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) {
            copy[i] = items[i] != null ? items[i].clone() : null;
        }
        return copy;
    }

    /**
     * Hotbar slots 0 to 5 in tool order, except save and exit, which sits apart in slot 8.
     */
    private static int slotOf(@NotNull SetupToolType type) {
        return type == SetupToolType.SAVE_EXIT ? 8 : type.ordinal();
    }

    @NotNull
    private ItemStack createTool(@NotNull SetupToolType type, @NotNull TeamColor activeTeam) {
        String teamColor = activeTeam.textColor().asHexString();
        ItemStack item = new ItemStack(switch (type) {
            case ARENA_BOUNDS_WAND -> Material.BLAZE_ROD;
            case CENTER_TOOL -> Material.NETHER_STAR;
            case LOBBY_SPECTATOR_TOOL -> Material.COMPASS;
            case TEAM_SPAWN_TOOL -> activeTeam.woolMaterial();
            case GATE_WAND -> Material.BREEZE_ROD;
            case CHECKLIST_GUI -> Material.BOOK;
            case SAVE_EXIT -> Material.LIME_DYE;
        });
        String name = switch (type) {
            case ARENA_BOUNDS_WAND -> "<aqua><bold>Arena Bounds Wand</bold></aqua>";
            case CENTER_TOOL -> "<gold><bold>Center Tool</bold></gold>";
            case LOBBY_SPECTATOR_TOOL -> "<light_purple><bold>Lobby / Spectator Spawn</bold></light_purple>";
            case TEAM_SPAWN_TOOL -> "<color:" + teamColor + "><bold>" + activeTeam.displayName()
                    + " Team Spawn</bold></color>";
            case GATE_WAND -> "<green><bold>Starting Gate Wand</bold></green>";
            case CHECKLIST_GUI -> "<yellow><bold>Arena Checklist</bold></yellow>";
            case SAVE_EXIT -> "<green><bold>Save & Exit</bold></green>";
        };
        List<String> lore = switch (type) {
            case ARENA_BOUNDS_WAND -> List.of(
                    "<gray>Left-click block: <white>corner 1</white></gray>",
                    "<gray>Right-click block: <white>corner 2</white></gray>");
            case CENTER_TOOL -> List.of(
                    "<gray>Right-click block: <white>3x3 center around it</white></gray>",
                    "<gray>Shift-right-click: <white>toggle manual corners</white></gray>",
                    "<gray>Manual: <white>left = corner 1, right = corner 2</white></gray>");
            case LOBBY_SPECTATOR_TOOL -> List.of(
                    "<gray>Left-click: <white>waiting lobby spawn here</white></gray>",
                    "<gray>Right-click: <white>spectator spawn here</white></gray>");
            case TEAM_SPAWN_TOOL -> List.of(
                    "<gray>Right-click: <white>team spawn here</white></gray>",
                    "<gray>Standing on a team block picks that team</gray>",
                    "<gray>Shift-right-click: <white>next team</white></gray>");
            case GATE_WAND -> List.of(
                    "<gray>Left-click block: <white>corner 1</white></gray>",
                    "<gray>Right-click block: <white>corner 2</white></gray>",
                    "<gray>Sets the active team's gate</gray>");
            case CHECKLIST_GUI -> List.of("<gray>Right-click: <white>open the checklist</white></gray>");
            case SAVE_EXIT -> List.of("<gray>Right-click: <white>save the arena and leave setup</white></gray>");
        };
        ItemMeta meta = item.getItemMeta();
        meta.displayName(SetupMessages.guiText(name));
        meta.lore(lore.stream().map(line -> SetupMessages.guiText(line)).toList());
        meta.getPersistentDataContainer().set(toolKey, PersistentDataType.STRING, type.name());
        item.setItemMeta(meta);
        return item;
    }
}
