/*
 * Turns clicks and inventory events from players in an arena setup session into changes to that
 * session's working arena. Each interact event goes through the same steps: filter by hand, look
 * up the session, identify the held tool, cancel the event, classify the click, then dispatch to a
 * per-tool handler. Each handler stores corner positions or the active team on the session, builds
 * an updated ArenaDefinition through its with-methods, and writes it back with setWorkingArena.
 * The other handlers block item drops and inventory moves during setup and end the session on
 * quit.
 */
package io.github.meldevio.battlebox1920.setup;

import io.github.meldevio.battlebox1920.arena.ArenaDefinition;
import io.github.meldevio.battlebox1920.arena.BlockPos;
import io.github.meldevio.battlebox1920.arena.CuboidRegion;
import io.github.meldevio.battlebox1920.arena.SpawnPoint;
import io.github.meldevio.battlebox1920.arena.TeamColor;
import io.github.meldevio.battlebox1920.setup.gui.ArenaChecklistGui;
import io.github.meldevio.battlebox1920.setup.gui.SetupMenuHolder;

import java.util.Objects;
import java.util.Optional;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Intercepts player interactions and inventory events while in a setup session.
 * Handles Non-GUI tool clicks (Bounds, Centers, Lobby, Spawns, Gates) and stops
 * item steal/move attempts.
 */
public final class SetupSessionListener implements Listener {

    /**
     * Shared manager used for session lookup, tool identification and team tool refresh, and as
     * the source of the collaborators handed to the checklist GUI.
     */
    private final SetupSessionManager sessionManager;

    public SetupSessionListener(@NotNull SetupSessionManager sessionManager) {
        // Fails at construction with a NullPointerException naming "sessionManager", so no handler
        // has to check the field for null.
        this.sessionManager = Objects.requireNonNull(sessionManager, "sessionManager");
    }

    /**
     * The checks run in a fixed order, so players outside setup and non-tool items leave the event
     * untouched; only a recognised tool in the main hand gets its event cancelled.
     */
    @EventHandler
    public void onPlayerInteract(@NotNull PlayerInteractEvent event) {
            // Ignore offhand interactions to prevent double-processing or accidental triggers
            if (event.getHand() != EquipmentSlot.HAND) {
                // Bukkit fires one interact event per hand; any value other than the main hand,
                // null included, exits here so a single click is not handled twice.
                return;
            }

            Player player = event.getPlayer();
            Optional<SetupSession> sessionOpt = sessionManager.activeSession(player);
            if (sessionOpt.isEmpty()) {
                return; // Player is not in setup mode
            }

            SetupSession session = sessionOpt.get();
            ItemStack item = event.getItem();
            // A null result means the held item is not a setup tool and the event keeps its
            // default behaviour.
            SetupToolType tool = sessionManager.identifyTool(item);
            if (tool == null) {
                return; // Not a setup tool
            }

            // Cancel default behavior for any click from a setup tool
            event.setCancelled(true);

            // Cancellation already happened above, so a tool's default use is suppressed even when
            // the action below is ignored.
            Action action = event.getAction();
            boolean isLeft = action == Action.LEFT_CLICK_AIR || action == Action.LEFT_CLICK_BLOCK;
            boolean isRight = action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK;

            if (!isLeft && !isRight) {
                return; // Physical or other non-click actions
            }

            // This is null for the AIR actions, and the block-based handlers then send a hint
            // instead of recording a position.
            Block clickedBlock = event.getClickedBlock();
            switch (tool) {
                case ARENA_BOUNDS_WAND -> handleBoundsWand(player, session, clickedBlock, isLeft);
                case CENTER_TOOL -> handleCenterTool(player, session, clickedBlock, isLeft, isRight);
                // Only isLeft is passed, so every click that is not a left click reaches the
                // spectator branch.
                case LOBBY_SPECTATOR_TOOL -> handleLobbySpectatorTool(player, session, isLeft);
                case TEAM_SPAWN_TOOL -> handleTeamSpawnTool(player, session, isRight);
                case GATE_WAND -> handleGateWand(player, session, clickedBlock, isLeft);
                // A left click with the checklist tool does nothing but stays cancelled.
                case CHECKLIST_GUI -> {
                    if (isRight) {
                        ArenaChecklistGui.open(
                                player,
                                session.workingArena(),
                                sessionManager.arenaManager(),
                                sessionManager,
                                sessionManager.scheduler(),
                                sessionManager.configSupplier()
                        );
                    }
                }
                case SAVE_EXIT -> {
                    if (isRight) {
                        // The save-and-exit tool passes true, where onPlayerQuit passes false.
                        sessionManager.exitSetup(player, true);
                    }
                }
            }
        }

        /**
         * Cancels dropping any item, tool or not, for as long as the player is in setup.
         */
        @EventHandler
        public void onDropItem(@NotNull PlayerDropItemEvent event) {
            if (sessionManager.isInSetup(event.getPlayer())) {
                event.setCancelled(true);
            }
        }

        /**
         * getInventory is the top inventory of the open view, so any click is allowed whenever a
         * setup menu is open, clicks in the player's own slots included; with any other view open,
         * all clicks are cancelled.
         */
        @EventHandler
        public void onInventoryClick(@NotNull InventoryClickEvent event) {
            if (event.getWhoClicked() instanceof Player player) {
                if (sessionManager.isInSetup(player)) {
                    if (!(event.getInventory().getHolder() instanceof SetupMenuHolder)) {
                        event.setCancelled(true);
                    }
                }
            }
        }

        /**
         * Uses the same top-inventory rule as onInventoryClick, so drags cannot move items around
         * the menu check.
         */
        @EventHandler
        public void onInventoryDrag(@NotNull InventoryDragEvent event) {
            if (event.getWhoClicked() instanceof Player player) {
                if (sessionManager.isInSetup(player)) {
                    if (!(event.getInventory().getHolder() instanceof SetupMenuHolder)) {
                        event.setCancelled(true);
                    }
                }
            }
        }

        @EventHandler
        public void onPlayerQuit(@NotNull PlayerQuitEvent event) {
            // There is no isInSetup check here, so exitSetup is called for every quitting player,
            // whether or not a session exists.
            sessionManager.exitSetup(event.getPlayer(), false);
        }

    /**
     * Left click stores Pos1 and right click stores Pos2 on the session. Both corners persist, so
     * after the first pair is set, re-clicking either corner rebuilds the bounds at once with the
     * other stored corner.
     */
    private void handleBoundsWand(@NotNull Player player, @NotNull SetupSession session, @Nullable Block block, boolean isLeft) {
        if (block == null) {
            SetupMessages.send(player, "<yellow>Click a block to select Arena Bounds corners.</yellow>");
            return;
        }

        BlockPos pos = BlockPos.fromLocation(block.getLocation());
        if (isLeft) {
            session.setBoundsPos1(pos);
            SetupMessages.send(player, "<aqua>Arena Bounds Pos1</aqua> set to <white>" + formatBlock(pos) + "</white>.");
        } else {
            session.setBoundsPos2(pos);
            SetupMessages.send(player, "<aqua>Arena Bounds Pos2</aqua> set to <white>" + formatBlock(pos) + "</white>.");
        }

        // If both positions are set, save them to working arena
        if (session.boundsPos1() != null && session.boundsPos2() != null) {
            // The world name comes from the clicked block, so the arena takes the world of the
            // latest completed selection.
            CuboidRegion bounds = new CuboidRegion(session.boundsPos1(), session.boundsPos2());
            ArenaDefinition arena = session.workingArena()
                    .withWorldName(block.getWorld().getName())
                    .withArenaBounds(bounds);
            session.setWorkingArena(arena);
            SetupMessages.send(player, "<green>Arena Bounds updated</green> (<white>" + bounds.volume() + " blocks</white>).");
        }
    }

    /**
     * Runs in one of two modes held on the session: auto mode builds the region from a single
     * right-clicked block, and manual mode builds it from two stored corners.
     */
    private void handleCenterTool(@NotNull Player player, @NotNull SetupSession session, @Nullable Block block, boolean isLeft, boolean isRight) {
        // Toggle sub-mode with shift
        if (isRight && player.isSneaking()) {
            // The toggle is checked before the null-block check, so sneak plus right click
            // switches mode even when clicking air; sneak plus left click falls through to normal
            // handling.
            session.toggleCenterManualCornerMode();
            String modeName = session.isCenterManualCornerMode() ? "<gold>Manual Corner Mode</gold> (Left=Pos1, Right=Pos2)" : "<green>Auto 3x3 Mode</green> (Right-Click center block)";
            SetupMessages.send(player, "Center tool switched to " + modeName + ".");
            return;
        }

        if (block == null) {
            SetupMessages.send(player, "<yellow>Click a block to set the capture center.</yellow>");
            return;
        }

        BlockPos clickedPos = BlockPos.fromLocation(block.getLocation());
        // In auto mode a left click on a block returns silently; the event was already cancelled.
        if (!session.isCenterManualCornerMode()) {
            // Auto 3x3 mode (Right click)
            if (!isRight) {
                return;
            }

            // The region depends only on the clicked block, and no corners are stored on the
            // session.
            CuboidRegion region = CuboidRegion.fromCenter3x3(clickedPos);
            ArenaDefinition arena = session.workingArena()
                    .withWorldName(block.getWorld().getName())
                    .withCenterRegion(region);
            session.setWorkingArena(arena);
            SetupMessages.send(player, "<gold>3x3 Center Region</gold> set around <white>" + formatBlock(clickedPos) + "</white>.");
        } else {
            // Manual Corner mode
            if (isLeft) {
                session.setCenterPos1(clickedPos);
                SetupMessages.send(player, "<gold>Center Pos1</gold> set to <white>" + formatBlock(clickedPos) + "</white>.");
            } else {
                session.setCenterPos2(clickedPos);
                SetupMessages.send(player, "<gold>Center Pos2</gold> set to <white>" + formatBlock(clickedPos) + "</white>.");
            }

            // Center corners are stored apart from bounds and gate corners, so each tool's
            // selection survives use of the others.
            if (session.centerPos1() != null && session.centerPos2() != null) {
                CuboidRegion region = new CuboidRegion(session.centerPos1(), session.centerPos2());
                ArenaDefinition arena = session.workingArena()
                        .withWorldName(block.getWorld().getName())
                        .withCenterRegion(region);
                session.setWorkingArena(arena);
                SetupMessages.send(player, "<green>Center Region updated</green> (<white>" + region.sizeX() + "x" + region.sizeY() + "x" + region.sizeZ() + "</white>).");
            }
        }
    }

    /**
     * Uses the player's own position rather than a clicked block, so it works when clicking air.
     */
    private void handleLobbySpectatorTool(@NotNull Player player, @NotNull SetupSession session, boolean isLeft) {
        // Left Click: Lobby
        // Right Click: Spectator
        SpawnPoint spawn = SpawnPoint.fromLocation(player.getLocation());

        // The false case is any right click, since only left and right clicks get this far.
        if (isLeft) {
            ArenaDefinition arena = session.workingArena()
                    .withWorldName(player.getWorld().getName())
                    .withLobbySpawn(spawn);
            session.setWorkingArena(arena);
            SetupMessages.send(player, "<aqua>Waiting Lobby Spawn</aqua> set at your position.");
        } else {
            ArenaDefinition arena = session.workingArena()
                    .withWorldName(player.getWorld().getName())
                    .withSpectatorSpawn(spawn);
            session.setWorkingArena(arena);
            SetupMessages.send(player, "<light_purple>Spectator Spawn</light_purple> set at your position.");
        }
    }

    /**
     * Only right clicks do anything; sneak plus right click cycles the team, and a plain right
     * click records a spawn for the active team.
     */
    private void handleTeamSpawnTool(@NotNull Player player, @NotNull SetupSession session, boolean isRight) {
        if (!isRight) {
            return;
        }

        // Cycle team on shift + right click
        if (player.isSneaking()) {
            // Cycles to the next TeamColor and returns without recording a spawn.
            TeamColor nextTeam = session.activeTeam().next();
            session.setActiveTeam(nextTeam);
            // Refreshes the held tool after every team change so it matches the new active team.
            sessionManager.refreshTeamSpawnTool(player, session);
            
            SetupMessages.send(player,
                    "Active team switched to <color:" + nextTeam.textColor().asHexString() + "><bold><team></bold></color>.",
                    Placeholder.unparsed("team", nextTeam.displayName()));
            return;
        }

        // Automatically detect team from floor blocks beneath player
        Block below = player.getLocation().clone().subtract(0, 0.25, 0).getBlock();
        // If the floor material maps to no team, the current active team is kept; a team that
        // already matches sends no message.
        TeamColor.fromBlockMaterial(below.getType()).ifPresent(detected -> {
            if (detected != session.activeTeam()) {
                session.setActiveTeam(detected);
                sessionManager.refreshTeamSpawnTool(player, session);
                SetupMessages.send(player,
                        "<gray>Auto-detected team</gray> <color:" + detected.textColor().asHexString() + "><bold><team></bold></color> <gray>from floor block.</gray>",
                        Placeholder.unparsed("team", detected.displayName()));
            }
        });

        // The team is read after auto-detection so a detected team applies to this same click.
        TeamColor team = session.activeTeam();
        SpawnPoint spawn = SpawnPoint.fromLocation(player.getLocation());
        ArenaDefinition updated = session.workingArena()
                .withWorldName(player.getWorld().getName())
                .withTeamSpawn(team, spawn);
        session.setWorkingArena(updated);

        SetupMessages.send(player,
                "<color:" + team.textColor().asHexString() + "><bold><team></bold></color> spawn set at your position.",
                Placeholder.unparsed("team", team.displayName()));
    }

    /**
     * Gate corners are one pair on the session, not one per team. The finished region goes to
     * whichever team is active when the second corner is set, or when either corner is re-clicked
     * after that.
     */
    private void handleGateWand(@NotNull Player player, @NotNull SetupSession session, @Nullable Block block, boolean isLeft) {
        if (block == null) {
            SetupMessages.send(player, "<yellow>Click a block to select Starting Gate corners.</yellow>");
            return;
        }

        BlockPos clickedPos = BlockPos.fromLocation(block.getLocation());
        if (isLeft) {
            session.setGatePos1(clickedPos);
            SetupMessages.send(player, "<green>Gate Pos1</green> set to <white>" + formatBlock(clickedPos) + "</white>.");
        } else {
            session.setGatePos2(clickedPos);
            SetupMessages.send(player, "<green>Gate Pos2</green> set to <white>" + formatBlock(clickedPos) + "</white>.");
        }

        if (session.gatePos1() != null && session.gatePos2() != null) {
            // If the active team was switched since the corners were set, re-clicking one corner
            // assigns the region made from the stored pair to the newly active team.
            TeamColor team = session.activeTeam();
            CuboidRegion gate = new CuboidRegion(session.gatePos1(), session.gatePos2());
            ArenaDefinition updated = session.workingArena()
                    .withWorldName(block.getWorld().getName())
                    .withTeamGate(team, gate);
            session.setWorkingArena(updated);
            SetupMessages.send(player,
                    "<color:" + team.textColor().asHexString() + "><bold><team></bold></color> starting gate updated (<white>" + gate.volume() + " blocks</white>).",
                    Placeholder.unparsed("team", team.displayName()));
        }
    }

    @NotNull
    private static String formatBlock(@NotNull BlockPos pos) {
        // Formats coordinates for chat messages; for example x=10, y=64, z=-3 gives "10, 64, -3".
        return pos.x() + ", " + pos.y() + ", " + pos.z();
    }
}
