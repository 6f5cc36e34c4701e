/*
 * Carries out the match engine's requests against the live server. Each call first looks up the
 * Player or World by UUID or name and quietly does nothing if it is absent or offline. Otherwise
 * it does the work, usually by starting an async teleport and then hopping to the player's entity
 * scheduler for inventory, game mode, HUD and visibility changes. Participant collections are
 * copied up front, so deferred tasks see the list as it was when the call was made. The only
 * mutable state is the repeating one-second tick task, guarded by synchronized methods. Scheduling
 * and event firing are skipped once the plugin is disabled, and restoreOnLeaveOrReset has a
 * separate inline path for shutdown.
 */
package io.github.meldevio.battlebox1920.game;

import io.github.meldevio.battlebox1920.api.event.BattleBoxMatchEndEvent;
import io.github.meldevio.battlebox1920.api.event.BattleBoxMatchStartEvent;
import io.github.meldevio.battlebox1920.api.event.BattleBoxRoundEndEvent;
import io.github.meldevio.battlebox1920.api.event.BattleBoxRoundStartEvent;
import io.github.meldevio.battlebox1920.arena.ArenaDefinition;
import io.github.meldevio.battlebox1920.arena.BlockPos;
import io.github.meldevio.battlebox1920.arena.CuboidRegion;
import io.github.meldevio.battlebox1920.arena.SpawnPoint;
import io.github.meldevio.battlebox1920.arena.TeamArenaData;
import io.github.meldevio.battlebox1920.arena.TeamColor;
import io.github.meldevio.battlebox1920.config.GameModeType;
import io.github.meldevio.battlebox1920.config.MessageManager;
import io.github.meldevio.battlebox1920.config.ServerMode;
import io.github.meldevio.battlebox1920.core.ErrorLogger;
import io.github.meldevio.battlebox1920.core.FoliaScheduler;
import io.github.meldevio.battlebox1920.core.PlatformSupport;
import io.github.meldevio.battlebox1920.item.TimedOrbManager;
import io.github.meldevio.battlebox1920.kit.BaseLoadoutConfig;
import io.github.meldevio.battlebox1920.kit.KitDefinition;
import io.github.meldevio.battlebox1920.kit.KitLoadoutApplier;
import io.github.meldevio.battlebox1920.kit.KitManager;
import io.github.meldevio.battlebox1920.kit.KitSelectionTracker;
import io.github.meldevio.battlebox1920.kit.KitSelectorGui;
import io.github.meldevio.battlebox1920.setup.SetupMessages;
import io.github.meldevio.battlebox1920.storage.RoundOutcome;
import io.github.meldevio.battlebox1920.ui.MatchHotbarItems;
import io.github.meldevio.battlebox1920.ui.MatchHudManager;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Bukkit/Folia implementation of {@link MatchPlatform}; holds the scheduling,
 * teleportation, GUI, HUD and messaging bodies.
 */
final class BukkitMatchPlatform implements MatchPlatform {

        /**
         * The plugin handle is used only to check isEnabled before scheduling work or firing
         * events; the other fields are collaborators this class delegates to and never replaces.
         */
        private final Plugin plugin;
        private final FoliaScheduler scheduler;
        private final TimedOrbManager timedOrbManager;
        private final MatchHotbarItems hotbarItems;
        private final SpectatorManager spectatorManager;
        private final MatchHudManager hudManager;

        /**
         * Holds the single repeating match tick. It is read and written inside the synchronized
         * start and cancel methods; volatile also lets other threads see the latest reference. It
         * is null when no ticker is running.
         */
        private volatile @Nullable ScheduledTask tickTask;

        /**
         * Every collaborator is checked with requireNonNull, so a missing dependency fails at
         * construction with a NullPointerException naming the parameter, not later inside a
         * scheduled task.
         */
        BukkitMatchPlatform(
                        @NotNull Plugin plugin,
                        @NotNull FoliaScheduler scheduler,
                        @NotNull TimedOrbManager timedOrbManager,
                        @NotNull MatchHotbarItems hotbarItems,
                        @NotNull SpectatorManager spectatorManager,
                        @NotNull MatchHudManager hudManager) {
                this.plugin = Objects.requireNonNull(plugin, "plugin");
                this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
                this.timedOrbManager = Objects.requireNonNull(timedOrbManager, "timedOrbManager");
                this.hotbarItems = Objects.requireNonNull(hotbarItems, "hotbarItems");
                this.spectatorManager = Objects.requireNonNull(spectatorManager, "spectatorManager");
                this.hudManager = Objects.requireNonNull(hudManager, "hudManager");
        }

        /**
         * Wall-clock time from System.currentTimeMillis, so values can jump if the system clock is
         * changed; it is not a monotonic timer.
         */
        @Override
        public long currentTimeMillis() {
                return System.currentTimeMillis();
        }

        @Override
        public boolean isArenaWorldLoaded(@NotNull ArenaDefinition arena) {
                // Bukkit.getWorld returns null when no world by that name is loaded, so this is
                // true only while the arena's world is loaded right now.
                return Bukkit.getWorld(arena.worldName()) != null;
        }

        @Override
        public boolean isPlayerOnline(@NotNull UUID playerId) {
                // getPlayer returns null for a player who is not connected; the extra isOnline
                // check also rejects a stale Player object.
                Player p = Bukkit.getPlayer(playerId);
                return p != null && p.isOnline();
        }

        @Override
        public @Nullable MatchPlayerState.PlayerSnapshot capturePreMatchSnapshot(@NotNull UUID playerId, @NotNull ServerMode serverMode) {
                // A pre-match snapshot is only taken in MULTI_ARENA mode. This matches
                // restoreOnLeaveOrReset, which only restores a snapshot when the mode is
                // MULTI_ARENA; every other mode gets null here.
                if (serverMode != ServerMode.MULTI_ARENA) {
                        return null;
                }
                Player p = Bukkit.getPlayer(playerId);
                // An offline or unknown player also yields null, so callers must treat a missing
                // snapshot as normal, not as an error.
                return p != null && p.isOnline() ? MatchPlayerState.PlayerSnapshot.capture(p) : null;
        }

        @Override
        public synchronized void startTickerIfNeeded(@NotNull Runnable tickAction) {
                if (tickTask != null && !tickTask.isCancelled()) {
                        return;
                }
                // The first run comes after 20 ticks and then repeats every 20 ticks, which is
                // once per second at the normal server tick rate. The scheduled-task argument is
                // ignored and only the supplied Runnable runs.
                tickTask = scheduler.runGlobalTimer(ignored -> tickAction.run(), 20L, 20L);
        }

        @Override
        public synchronized void cancelTicker() {
                // Nulling the field after cancelling lets a later startTickerIfNeeded create a
                // fresh timer; calling this with no ticker running does nothing.
                if (tickTask != null) {
                        tickTask.cancel();
                        tickTask = null;
                }
        }

        @Override
        public void runGlobal(@NotNull Runnable action) {
                // While the plugin is disabled the action is dropped silently rather than queued,
                // so callers cannot rely on it running during or after shutdown.
                if (plugin.isEnabled()) {
                        scheduler.runGlobal(action);
                }
        }

        @Override
        public void runGlobalDelayed(@NotNull Runnable action, long delayTicks) {
                // Like runGlobal, nothing is scheduled once the plugin is disabled; delayTicks is
                // passed through unchanged.
                if (plugin.isEnabled()) {
                        scheduler.runGlobalDelayed(action, delayTicks);
                }
        }

        @Override
        public void prepareJoiningPlayer(@NotNull UUID playerId, @NotNull ArenaDefinition arena, @Nullable TeamColor chosenTeam) {
                Player player = Bukkit.getPlayer(playerId);
                World world = Bukkit.getWorld(arena.worldName());
                // Returns with no effect if the player is gone, the world is not loaded or the
                // arena has no lobby spawn, so a joining player is not prepared at all in those
                // cases.
                if (player == null || world == null || arena.lobbySpawn() == null) {
                        return;
                }
                Location lobbyLoc = arena.lobbySpawn().toLocation(world);
                // prepareForSafeTeleport runs once before the teleport starts and again inside the
                // callback after arrival, on the player's entity thread.
                MatchPlayerState.PlayerSnapshot.prepareForSafeTeleport(player);
                ErrorLogger.global().handleFuture(
                                player.teleportAsync(lobbyLoc).thenRun(
                                                () -> scheduler.runForEntity(player, () -> {
                                                        // The Player reference was captured before the
                                                        // teleport, and the player may have quit by the time
                                                        // it completes; without this check the reset would
                                                        // run against an offline player.
                                                        if (!player.isOnline()) {
                                                                return;
                                                        }
                                                        MatchPlayerState.PlayerSnapshot.prepareForSafeTeleport(player);
                                                        // The order matters: vitals and game mode are reset
                                                        // first, the armour and offhand are emptied, and
                                                        // only then are the waiting hotbar and HUD given.
                                                        // The new items therefore land in a cleared
                                                        // inventory.
                                                        resetPlayerVitals(player, GameMode.ADVENTURE);
                                                        player.setInvulnerable(false);
                                                        // A four-element array of nulls fills all four
                                                        // armour slots with nothing. This removes worn
                                                        // armour without touching the main inventory.
                                                        player.getInventory().setArmorContents(new ItemStack[4]);
                                                        player.getInventory().setItemInOffHand(ItemStack.empty());
                                                        hotbarItems.giveWaitingHotbar(player, chosenTeam);
                                                        hudManager.attachPlayer(player);
                                                }, null)),
                                "teleporting joining player " + player.getName() + " to lobby in " + arena.id());
        }

        @Override
        public void updateWaitingTeamItem(@NotNull UUID playerId, @Nullable TeamColor chosenTeam) {
                // Only changes the team item on the hotbar; there is no scheduler hop, so the call
                // happens on the caller's thread.
                Player player = Bukkit.getPlayer(playerId);
                if (player != null && player.isOnline()) {
                        hotbarItems.updateWaitingTeamItem(player, chosenTeam);
                }
        }

        @Override
        public void teleportAndPrepareKitSelection(
                        @NotNull UUID playerId,
                        @NotNull ArenaDefinition arena,
                        @NotNull TeamColor team,
                        @NotNull Collection<UUID> participants,
                        @NotNull KitManager kitManager,
                        @NotNull KitSelectionTracker kitTracker,
                        @NotNull KitLoadoutApplier loadoutApplier) {
                // The player is resolved once here and captured by the lambdas below, so every
                // later step works on the same Player object, even after the async teleport.
                Player player = Bukkit.getPlayer(playerId);
                if (player == null || !player.isOnline()) {
                        return;
                }
                World world = Bukkit.getWorld(arena.worldName());
                // teamData is null when the arena has no entry for this team; in that case, or
                // with no spawn or no loaded world, the player is prepared where they stand.
                TeamArenaData teamData = arena.teams().get(team);
                // List.copyOf takes a fixed copy, so changes to the caller's collection after this
                // call do not reach the deferred task. It also throws if any element is null.
                List<UUID> snapshot = List.copyOf(participants);

                // Body that must run on the player's entity region scheduler (entity work).
                Runnable prepare =
                                () -> {
                                        if (!player.isOnline()) {
                                                return;
                                        }
                                        // Visibility and state are restored against the
                                        // participant snapshot before vitals are reset. The
                                        // kit-selection hotbar is given before the selector GUI
                                        // opens on top of it.
                                        spectatorManager.restoreCombatOrLobbyState(
                                                        player,
                                                        snapshot,
                                                        GameMode.ADVENTURE);
                                        resetPlayerVitals(player, GameMode.ADVENTURE);
                                        hotbarItems.giveKitSelectionHotbar(player);
                                        KitSelectorGui.open(
                                                        player,
                                                        arena,
                                                        team,
                                                        kitManager,
                                                        kitTracker,
                                                        loadoutApplier);
                                };

                // All three of world, team data and team spawn must be present to teleport. For
                // example, a team whose spawn is unset skips the teleport, but the player is still
                // prepared and shown the selector.
                if (world != null && teamData != null && teamData.spawn() != null) {
                        // teleportAsync is initiated on whichever region calls it, so the entity write
                        // above must be re-dispatched to the player's entity scheduler once the teleport
                        // completes.
                        ErrorLogger.global().handleFuture(
                                        player.teleportAsync(teamData.spawn().toLocation(world))
                                                        .thenRun(() -> scheduler.runForEntity(player, prepare, null)),
                                        "teleporting player " + player.getName() + " to round spawn in " + arena.id());
                } else {
                        // No teleport involved: still hop to the player's entity scheduler so the
                        // caller thread never touches the player's entity state/inventory.
                        scheduler.runForEntity(player, prepare, null);
                }
        }

        @Override
        public void openKitSelector(
                        @NotNull UUID playerId,
                        @NotNull ArenaDefinition arena,
                        @NotNull TeamColor team,
                        @NotNull KitManager kitManager,
                        @NotNull KitSelectionTracker kitTracker,
                        @NotNull KitLoadoutApplier loadoutApplier) {
                // Opens the selector directly on the calling thread, with no teleport and no
                // scheduler hop; an offline or unknown player is skipped.
                Player player = Bukkit.getPlayer(playerId);
                if (player != null && player.isOnline()) {
                        KitSelectorGui.open(player, arena, team, kitManager, kitTracker, loadoutApplier);
                }
        }

        @Override
        public void refreshKitSelectorForTeam(@NotNull TeamColor team) {
                // Refreshes every open selector view for the given team, whatever player prompted
                // the change.
                KitSelectorGui.refreshAllViewersForTeam(team);
        }

        @Override
        public void prepareActiveCombatant(
                        @NotNull UUID playerId,
                        @NotNull ArenaDefinition arena,
                        @NotNull TeamColor team,
                        @NotNull Collection<UUID> participants,
                        @NotNull BaseLoadoutConfig baseLoadout,
                        @NotNull KitLoadoutApplier loadoutApplier,
                        @Nullable KitDefinition kit) {
                // The online check here only avoids scheduling useless work; the same check is
                // repeated inside the task because the player can leave before it runs.
                Player player = Bukkit.getPlayer(playerId);
                if (player == null || !player.isOnline()) {
                        return;
                }
                // The participant list is copied here, on the calling thread, not inside the task,
                // so visibility is synced against the roster as it was when the call was made.
                List<UUID> snapshot = List.copyOf(participants);
                scheduler.runForEntity(player, () -> {
                        if (!player.isOnline()) {
                                return;
                        }
                        // Closing the open inventory and emptying the cursor come before the game
                        // mode and loadout change, so an item held on the cursor is removed rather
                        // than kept into combat.
                        player.closeInventory();
                        player.setItemOnCursor(ItemStack.empty());
                        spectatorManager.syncVisibilityForAlivePlayer(player, snapshot);
                        // Switching to SURVIVAL happens here for every combatant. The loadout is
                        // applied only afterwards, and only when a kit is given.
                        resetPlayerVitals(player, GameMode.SURVIVAL);
                        // With a null kit the player still enters survival with full vitals, but
                        // this method applies no loadout.
                        if (kit != null) {
                                loadoutApplier.applyLoadout(player, team, arena.centerMaterial(), baseLoadout, kit);
                        }
                }, null);
        }

        @Override
        public void eliminateToSpectator(
                        @NotNull UUID victimId,
                        @NotNull ArenaDefinition arena,
                        @NotNull Collection<UUID> participants) {
                // Nothing happens for an offline victim, so a player who left before elimination
                // is not turned into a spectator here.
                Player victim = Bukkit.getPlayer(victimId);
                if (victim == null || !victim.isOnline()) {
                        return;
                }
                World world = Bukkit.getWorld(arena.worldName());
                SpawnPoint specSpawn = arena.spectatorSpawn();
                List<UUID> snapshot = List.copyOf(participants);
                // The spectator state and death sound are bundled into one Runnable, so the
                // teleport and no-teleport branches below run exactly the same entity work.
                Runnable eliminateOnEntity = () -> {
                        if (!victim.isOnline()) {
                                return;
                        }
                        spectatorManager.applySpectatorState(victim, snapshot, true);
                        victim.playSound(victim.getLocation(), Sound.ENTITY_PLAYER_DEATH, 0.8f, 1.0f);
                };
                // Without a loaded world or a spectator spawn the victim becomes a spectator in
                // place, with no teleport.
                if (world != null && specSpawn != null) {
                        // prepareForSafeTeleport runs only on the teleport branch, before the
                        // teleport starts; the in-place branch does not call it.
                        MatchPlayerState.PlayerSnapshot.prepareForSafeTeleport(victim);
                        // teleportAsync is initiated on the caller's region, so defer the entity write
                        // to the victim's entity scheduler.
                        ErrorLogger.global().handleFuture(
                                        victim.teleportAsync(specSpawn.toLocation(world))
                                                        .thenRun(() -> scheduler.runForEntity(victim, eliminateOnEntity, null)),
                                        "teleporting eliminated player " + victim.getName() + " in " + arena.id());
                } else {
                        // No teleport: hop to the victim's own region before touching entity state.
                        scheduler.runForEntity(victim, eliminateOnEntity, null);
                }
        }

        @Override
        public void rejoinPlayerState(
                        @NotNull UUID playerId,
                        @NotNull ArenaDefinition arena,
                        @NotNull MatchState state,
                        @Nullable TeamColor team,
                        @NotNull Collection<UUID> participants,
                        @NotNull KitManager kitManager,
                        @NotNull KitSelectionTracker kitTracker,
                        @NotNull KitLoadoutApplier loadoutApplier) {
                // All three rejoin branches need the world, because each builds a Location in it;
                // an unloaded world means the rejoining player is left untouched.
                Player player = Bukkit.getPlayer(playerId);
                World world = Bukkit.getWorld(arena.worldName());
                if (player == null || !player.isOnline() || world == null) {
                        return;
                }
                List<UUID> snapshot = List.copyOf(participants);

                // The branches are chosen by match state. ACTIVE means spectate the running round;
                // KIT_SELECTION with a known team means resume kit choice; anything else,
                // including KIT_SELECTION with a null team, falls to the waiting branch at the
                // end.
                if (state == MatchState.ACTIVE) {
                        SpawnPoint spec = arena.spectatorSpawn();
                        // When there is no spectator spawn the target is the player's own
                        // location. The teleport still runs, so the follow-up always goes through
                        // the same teleport-then-entity-scheduler path.
                        Location target = spec != null ? spec.toLocation(world) : player.getLocation();
                        // teleportAsync is initiated on the caller's region, so the entity/visibility
                        // work must be re-dispatched to the player's entity scheduler.
                        ErrorLogger.global().handleFuture(
                                        player.teleportAsync(target).thenRun(
                                                        () -> scheduler.runForEntity(player, () -> {
                                                                if (!player.isOnline()) {
                                                                        return;
                                                                }
                                                                // The spectator state is applied before the HUD is
                                                                // attached and the reconnect message is sent, so the
                                                                // message arrives once the player is already
                                                                // spectating.
                                                                spectatorManager.applySpectatorState(player, snapshot, true);
                                                                hudManager.attachPlayer(player);
                                                                MessageManager.global().send(player, "match.reconnected-spectator");
                                                        }, null)),
                                        "teleporting rejoining spectator in " + arena.id());
                        return;
                }

                if (state == MatchState.KIT_SELECTION && team != null) {
                        TeamArenaData teamData = arena.teams().get(team);
                        // The target falls back in order: the team spawn, then the arena lobby
                        // spawn, then the player's current location. For example, a team with no
                        // spawn but an arena with a lobby sends the player to the lobby.
                        Location target = (teamData != null && teamData.spawn() != null)
                                        ? teamData.spawn().toLocation(world)
                                        : (arena.lobbySpawn() != null ? arena.lobbySpawn().toLocation(world) : player.getLocation());
                        ErrorLogger.global().handleFuture(
                                        player.teleportAsync(target).thenRun(
                                                        () -> scheduler.runForEntity(player, () -> {
                                                                if (!player.isOnline()) {
                                                                        return;
                                                                }
                                                                // This repeats the steps of
                                                                // teleportAndPrepareKitSelection, adding a HUD
                                                                // attach and a reconnect message, so a rejoining
                                                                // player ends up in the same state as one who never
                                                                // left.
                                                                spectatorManager.restoreCombatOrLobbyState(
                                                                                player, snapshot, GameMode.ADVENTURE);
                                                                resetPlayerVitals(player, GameMode.ADVENTURE);
                                                                hotbarItems.giveKitSelectionHotbar(player);
                                                                hudManager.attachPlayer(player);
                                                                KitSelectorGui.open(player, arena, team, kitManager, kitTracker, loadoutApplier);
                                                                MessageManager.global().send(player, "match.reconnected-kit");
                                                        }, null)),
                                        "teleporting rejoining kit-selection player in " + arena.id());
                        return;
                }

                SpawnPoint spec = arena.spectatorSpawn();
                Location target = spec != null ? spec.toLocation(world) : player.getLocation();
                ErrorLogger.global().handleFuture(
                                player.teleportAsync(target).thenRun(
                                                () -> scheduler.runForEntity(player, () -> {
                                                        if (!player.isOnline()) {
                                                                return;
                                                        }
                                                        // This branch passes false to applySpectatorState
                                                        // where the ACTIVE branch passes true, and it sends
                                                        // the waiting-state reconnect message.
                                                        spectatorManager.applySpectatorState(player, snapshot, false);
                                                        hudManager.attachPlayer(player);
                                                        MessageManager.global().send(player, "match.reconnected-waiting");
                                                }, null)),
                                "teleporting rejoining waiting player in " + arena.id());
        }

        @Override
        public void restoreOnLeaveOrReset(
                        @NotNull UUID playerId,
                        @NotNull ArenaDefinition arena,
                        @Nullable MatchPlayerState.PlayerSnapshot snapshot,
                        @NotNull ServerMode serverMode,
                        @NotNull Collection<UUID> participants,
                        boolean synchronousShutdown) {
                // An offline player is skipped entirely, so nothing here restores a player who has
                // already disconnected.
                Player player = Bukkit.getPlayer(playerId);
                if (player == null || !player.isOnline()) {
                        return;
                }
                // The participant list is copied once and shared by whichever branch below runs.
                List<UUID> participantSnapshot = List.copyOf(participants);

                // During shutdown, or once the plugin is disabled, nothing is scheduled. The HUD
                // detach, state restore and snapshot restore all run right away on the calling
                // thread.
                if (synchronousShutdown || !plugin.isEnabled()) {
                        hudManager.detachPlayer(player, serverMode);
                        // A snapshot is restored only in MULTI_ARENA mode. In every other shutdown
                        // case the player just gets lobby-state restoration in ADVENTURE, with no
                        // teleport and no inventory clearing.
                        if (snapshot != null && serverMode == ServerMode.MULTI_ARENA) {
                                MatchPlayerState.PlayerSnapshot.prepareForSafeTeleport(player);
                                spectatorManager.restoreCombatOrLobbyState(
                                                player, participantSnapshot, snapshot.gameMode());
                                // The snapshot is applied before the teleport here, while the
                                // scheduled path applies it after the teleport lands.
                                snapshot.restoreTo(player);
                                // Off Folia the teleport is synchronous and finishes before this
                                // method returns. On Folia teleportAsync is started and its future
                                // is neither awaited nor passed to the error logger.
                                if (!PlatformSupport.isFolia()) {
                                        player.teleport(snapshot.location());
                                } else {
                                        player.teleportAsync(snapshot.location());
                                }
                        } else {
                                MatchPlayerState.PlayerSnapshot.prepareForSafeTeleport(player);
                                spectatorManager.restoreCombatOrLobbyState(
                                                player, participantSnapshot, GameMode.ADVENTURE);
                        }
                        return;
                }

                // The HUD is detached right away on the calling thread, before any teleport or
                // entity-scheduled work, and in every mode.
                hudManager.detachPlayer(player, serverMode);
                // There are three cases. MULTI_ARENA with a snapshot goes back to where the player
                // was; DEDICATED goes to the arena lobby and has its inventory wiped; any other
                // case only gets ADVENTURE lobby state restored in place.
                if (snapshot != null && serverMode == ServerMode.MULTI_ARENA) {
                        safeTeleportToSnapshot(player, snapshot, participantSnapshot);
                } else if (serverMode == ServerMode.DEDICATED) {
                        World world = Bukkit.getWorld(arena.worldName());
                        SpawnPoint lobby = arena.lobbySpawn();
                        // The DEDICATED reset clears the whole inventory and armour and gives no
                        // hotbar, unlike resetDedicatedPlayerToLobby, which keeps the inventory
                        // and hands out the waiting hotbar.
                        Runnable resetEntity = () -> {
                                if (!player.isOnline()) {
                                        return;
                                }
                                MatchPlayerState.PlayerSnapshot.prepareForSafeTeleport(player);
                                spectatorManager.restoreCombatOrLobbyState(
                                                player, participantSnapshot, GameMode.ADVENTURE);
                                resetPlayerVitals(player, GameMode.ADVENTURE);
                                player.setInvulnerable(false);
                                player.getInventory().clear();
                                player.getInventory().setArmorContents(new ItemStack[4]);
                        };
                        // The teleport is skipped if the world is unloaded or the arena has no
                        // lobby spawn, but the reset still runs on the player's entity scheduler.
                        if (world != null && lobby != null) {
                                MatchPlayerState.PlayerSnapshot.prepareForSafeTeleport(player);
                                ErrorLogger.global().handleFuture(
                                                // Hop back to the entity's own thread for the entity writes (Folia
                                                // requires entity state to be mutated on its owning region).
                                                player.teleportAsync(lobby.toLocation(world))
                                                                .thenRun(() -> scheduler.runForEntity(player, resetEntity, null)),
                                                "teleporting dedicated match player to lobby");
                        } else {
                                scheduler.runForEntity(player, resetEntity, null);
                        }
                } else {
                        // Covers MULTI_ARENA without a snapshot and any other mode: no teleport,
                        // only the lobby state restored on the entity thread, and still guarded by
                        // an online check.
                        scheduler.runForEntity(player, () -> {
                                if (player.isOnline()) {
                                        spectatorManager.restoreCombatOrLobbyState(
                                                        player, participantSnapshot, GameMode.ADVENTURE);
                                }
                        }, null);
                }
        }

        @Override
        public void resetDedicatedPlayerToLobby(
                        @NotNull UUID playerId,
                        @NotNull ArenaDefinition arena,
                        @NotNull Collection<UUID> participants) {
                // Resets a player to the lobby between matches without sending them away. Offline
                // players are skipped, and the participant list is copied before any deferred
                // work.
                Player player = Bukkit.getPlayer(playerId);
                if (player == null || !player.isOnline()) {
                        return;
                }
                List<UUID> participantSnapshot = List.copyOf(participants);
                World world = Bukkit.getWorld(arena.worldName());
                SpawnPoint lobby = arena.lobbySpawn();
                // The steps run in order: state restore, vitals, vulnerability, empty armour, then
                // the waiting hotbar with no team chosen, then the HUD attach. The main inventory
                // is not cleared, so the hotbar overwrites only the slots it sets.
                Runnable resetLobbyEntity = () -> {
                        if (!player.isOnline()) {
                                return;
                        }
                        MatchPlayerState.PlayerSnapshot.prepareForSafeTeleport(player);
                        spectatorManager.restoreCombatOrLobbyState(
                                        player,
                                        participantSnapshot,
                                        GameMode.ADVENTURE);
                        resetPlayerVitals(
                                        player,
                                        GameMode.ADVENTURE);
                        player.setInvulnerable(false);
                        player.getInventory().setArmorContents(
                                        new ItemStack[4]);
                        hotbarItems.giveWaitingHotbar(
                                        player,
                                        null);
                        hudManager.attachPlayer(player);
                };
                // With a loaded world and a lobby spawn the player is teleported first and reset
                // on arrival; otherwise the reset runs in place on the entity scheduler.
                if (world != null && lobby != null) {
                        MatchPlayerState.PlayerSnapshot.prepareForSafeTeleport(player);
                        ErrorLogger.global().handleFuture(
                                        player.teleportAsync(
                                                        lobby.toLocation(
                                                                        world))
                                                        .thenRun(() -> scheduler.runForEntity(
                                                                        player,
                                                                        resetLobbyEntity,
                                                                        null)),
                                        "teleporting dedicated match winner to lobby");
                } else {
                        scheduler.runForEntity(
                                        player,
                                        resetLobbyEntity,
                                        null);
                }
        }

        @Override
        public void sendMessageKey(@NotNull UUID playerId, @NotNull String key, @NotNull TagResolver... resolvers) {
                // All three send methods share one pattern: resolve the player, skip them if
                // offline, and send on the calling thread with no scheduler hop.
                Player player = Bukkit.getPlayer(playerId);
                if (player != null && player.isOnline()) {
                        MessageManager.global().send(player, key, resolvers);
                }
        }

        @Override
        public void sendRawMessageKey(@NotNull UUID playerId, @NotNull String key, @NotNull TagResolver... resolvers) {
                Player player = Bukkit.getPlayer(playerId);
                if (player != null && player.isOnline()) {
                        // This uses MessageManager.sendRaw rather than send, with the same key and
                        // resolvers.
                        MessageManager.global().sendRaw(player, key, resolvers);
                }
        }

        @Override
        public void sendMiniMessage(@NotNull UUID playerId, @NotNull String miniMessage, @NotNull TagResolver... resolvers) {
                Player player = Bukkit.getPlayer(playerId);
                if (player != null && player.isOnline()) {
                        // The caller supplies the MiniMessage text directly and it goes through
                        // SetupMessages, not a message key.
                        SetupMessages.send(player, miniMessage, resolvers);
                }
        }

        @Override
        public void notifyKillerElimination(@NotNull UUID killerId, @NotNull String victimName, int pointsAwarded) {
                // A killer who has logged off gets no feedback; the points have already been
                // decided by the caller and are only displayed here.
                Player killerPlayer = Bukkit.getPlayer(killerId);
                if (killerPlayer == null || !killerPlayer.isOnline()) {
                        return;
                }
                // Sound + action bar are entity-bound feedback for the killer's own player.
                scheduler.runForEntity(killerPlayer, () -> {
                        if (killerPlayer.isOnline()) {
                                killerPlayer.playSound(
                                                killerPlayer.getLocation(),
                                                Sound.ENTITY_EXPERIENCE_ORB_PICKUP,
                                                1f,
                                                1.25f);
                                // Both values are inserted with Placeholder.unparsed, so a victim
                                // name containing MiniMessage tags shows up as literal text rather
                                // than formatting.
                                killerPlayer.sendActionBar(
                                                MessageManager.global().formatRaw(
                                                                "match.kill-actionbar",
                                                                Placeholder.unparsed("points", String.valueOf(pointsAwarded)),
                                                                Placeholder.unparsed("victim", victimName)));
                        }
                }, null);
        }

        @Override
        public void sealGates(@NotNull ArenaDefinition arena, boolean seal) {
                // With the world unloaded no gate changes at all; callers get no signal that
                // sealing was skipped.
                World world = Bukkit.getWorld(arena.worldName());
                if (world == null) {
                        return;
                }
                // Each team's gate is handled on its own. A team without a gate region is skipped,
                // so an arena can have gates for only some teams.
                for (Map.Entry<TeamColor, TeamArenaData> entry : arena.teams().entrySet()) {
                        CuboidRegion gate = entry.getValue().gateRegion();
                        if (gate == null) {
                                continue;
                        }
                        // Sealing fills the gate with that team's glass material, and unsealing
                        // sets it to air. For example, seal=false on every team opens all gates in
                        // one call.
                        Material mat = seal ? entry.getKey().glassMaterial() : Material.AIR;
                        // Bucket the gate's blocks by chunk and hop to each chunk's region (Folia) so the
                        // setType runs on the owning region instead of the global thread.
                        Map<Long, List<BlockPos>> byChunk = new HashMap<>();
                        // Every block in the gate region is grouped under its packed chunk key. A
                        // gate whose blocks fall in two chunks produces two map entries and so two
                        // runAtChunk tasks, each setting only its own blocks.
                        gate.forEachBlock(pos -> {
                                long key = CuboidRegion.packChunkKey(pos.chunkX(), pos.chunkZ());
                                byChunk.computeIfAbsent(key, ignored -> new ArrayList<>()).add(pos);
                        });
                        for (Map.Entry<Long, List<BlockPos>> chunkEntry : byChunk.entrySet()) {
                                // The key is unpacked back into chunk coordinates with the same
                                // CuboidRegion helpers that packed it, so the scheduled chunk
                                // matches the blocks grouped under it.
                                int cx = CuboidRegion.unpackChunkX(chunkEntry.getKey());
                                int cz = CuboidRegion.unpackChunkZ(chunkEntry.getKey());
                                List<BlockPos> positions = chunkEntry.getValue();
                                scheduler.runAtChunk(world, cx, cz, () -> {
                                        for (BlockPos pos : positions) {
                                                // setType with false for the physics flag places the
                                                // block without triggering physics updates on its
                                                // neighbours.
                                                world.getBlockAt(pos.x(), pos.y(), pos.z()).setType(mat, false);
                                        }
                                });
                        }
                }
        }

        @Override
        public void cancelTimedOrbs(@NotNull String arenaId) {
                // Cancels every timed orb for the arena id, whatever player owns it.
                timedOrbManager.cancelAllForArena(arenaId);
        }

        @Override
        public boolean isSpectating(@NotNull UUID playerId) {
                // Only reports what SpectatorManager tracks, not the player's current game mode.
                return spectatorManager.isSpectating(playerId);
        }

        @Override
        public void clearSpectators() {
                // Clears the spectator manager's tracking without changing any player's game mode
                // or visibility.
                spectatorManager.clearTracking();
        }

        @Override
        public void clearHud() {
                hudManager.clearAll();
        }

        @Override
        public void detachHud(@NotNull UUID playerId, @NotNull ServerMode serverMode) {
                // Unlike most methods here there is no isOnline check; any Player that Bukkit
                // still resolves is detached, on the calling thread.
                Player player = Bukkit.getPlayer(playerId);
                if (player != null) {
                        hudManager.detachPlayer(player, serverMode);
                }
        }

        @Override
        public void attachHud(@NotNull UUID playerId) {
                // Like detachHud, this attaches any player Bukkit resolves, on the caller's
                // thread, without checking isOnline.
                Player player = Bukkit.getPlayer(playerId);
                if (player != null) {
                        hudManager.attachPlayer(player);
                }
        }

        @Override
        public void updateHud(
                        @NotNull String arenaDisplayName,
                        @NotNull MatchState state,
                        int currentRound,
                        int totalRounds,
                        int secondsLeft,
                        int totalPhaseSeconds,
                        int maxPlayers,
                        @NotNull Collection<MatchPlayerState> states,
                        @NotNull Map<TeamColor, Integer> teamScores,
                        @NotNull Map<TeamColor, Integer> centerCounts,
                        int centerTotal,
                        @NotNull Set<UUID> spectatorIds) {
                // All values are passed straight through to hudManager.updateAll, unchanged and in
                // the same order; this method does no formatting or filtering.
                hudManager.updateAll(
                                arenaDisplayName, state, currentRound, totalRounds, secondsLeft, totalPhaseSeconds,
                                maxPlayers, states, teamScores, centerCounts, centerTotal, spectatorIds);
        }

        @Override
        public void showTitleAndSound(
                        @NotNull Collection<MatchPlayerState> recipients,
                        @NotNull String titleMiniMessage,
                        @NotNull String subtitleMiniMessage,
                        @NotNull TitleCue cue) {
                // Each cue maps to a sound and a pitch, which are passed with the title to the HUD
                // manager. For example, ROUND_WIN plays the toast sound at pitch 1.1 and
                // MATCH_VICTORY the same sound at 1.0.
                Sound sound;
                float pitch;
                switch (cue) {
                        case COUNTDOWN -> {
                                sound = Sound.BLOCK_NOTE_BLOCK_PLING;
                                pitch = 1f;
                        }
                        case KIT_COUNTDOWN -> {
                                sound = Sound.BLOCK_NOTE_BLOCK_HAT;
                                pitch = 1.2f;
                        }
                        case ROUND_START -> {
                                sound = Sound.ENTITY_ENDER_DRAGON_GROWL;
                                pitch = 1.2f;
                        }
                        case ROUND_WIN -> {
                                sound = Sound.UI_TOAST_CHALLENGE_COMPLETE;
                                pitch = 1.1f;
                        }
                        case ROUND_DRAW -> {
                                sound = Sound.BLOCK_NOTE_BLOCK_BASS;
                                pitch = 1f;
                        }
                        case MATCH_VICTORY -> {
                                sound = Sound.UI_TOAST_CHALLENGE_COMPLETE;
                                pitch = 1f;
                        }
                        // MATCH_TIE and OPPONENTS_WIPED share the chime sound and differ only in
                        // pitch: 1.2 for OPPONENTS_WIPED and 1.1 for MATCH_TIE.
                        case MATCH_TIE, OPPONENTS_WIPED -> {
                                sound = Sound.BLOCK_NOTE_BLOCK_CHIME;
                                pitch = cue == TitleCue.OPPONENTS_WIPED ? 1.2f : 1.1f;
                        }
                        // Any cue not listed above throws MatchException, so no title or sound is
                        // shown for it.
                        default -> throw new MatchException(null, null);
                }
                hudManager.showTitleAndSound(recipients, titleMiniMessage, subtitleMiniMessage, sound, pitch);
        }

        @Override
        public void playCaptureTensionCue(
                        @NotNull Collection<MatchPlayerState> recipients,
                        @NotNull TeamColor team,
                        int ownedCount,
                        int totalBlocks) {
                // The team, owned count and total are forwarded unchanged; this class does not
                // compute the ratio itself.
                hudManager.playCaptureTensionCue(recipients, team, ownedCount, totalBlocks);
        }

        @Override
        public void fireMatchStart(
                        @NotNull ArenaDefinition arena,
                        @NotNull Set<UUID> players,
                        @NotNull GameModeType mode) {
                // The match-start event is dispatched through the global scheduler, while the
                // round and match-end events below are called right away on the caller's thread.
                if (plugin.isEnabled()) {
                        scheduler.runGlobal(() -> Bukkit.getPluginManager()
                                        .callEvent(new BattleBoxMatchStartEvent(arena, players, mode)));
                }
        }

        @Override
        public void fireRoundStart(@NotNull ArenaDefinition arena, int round, int totalRounds) {
                if (plugin.isEnabled()) {
                        // Fires immediately on the calling thread, so listeners run before this
                        // method returns.
                        Bukkit.getPluginManager()
                                        .callEvent(new BattleBoxRoundStartEvent(arena, round, totalRounds));
                }
        }

        @Override
        public void fireRoundEnd(
                        @NotNull ArenaDefinition arena,
                        int round,
                        @Nullable TeamColor winningTeam,
                        @NotNull Map<TeamColor, RoundOutcome> teamOutcomes,
                        boolean fullCapture) {
                // A null winningTeam is passed through to the event unchanged.
                if (plugin.isEnabled()) {
                        Bukkit.getPluginManager().callEvent(new BattleBoxRoundEndEvent(
                                        arena, round, winningTeam, teamOutcomes, fullCapture));
                }
        }

        @Override
        public void fireMatchEnd(
                        @NotNull ArenaDefinition arena,
                        @Nullable TeamColor winningTeam,
                        @NotNull Map<UUID, Integer> finalScores) {
                if (plugin.isEnabled()) {
                        // As with the round events, nothing fires once the plugin is disabled.
                        Bukkit.getPluginManager().callEvent(
                                        new BattleBoxMatchEndEvent(arena, winningTeam, finalScores));
                }
        }

        /**
         * Teleports to the stored location first, then restores state on arrival. restoreTo runs
         * after restoreCombatOrLobbyState, so anything both of them set ends with the snapshot's
         * values, and the snapshot's game mode is also used for the lobby restore.
         */
        private void safeTeleportToSnapshot(
                        @NotNull Player player, @NotNull MatchPlayerState.PlayerSnapshot snapshot,
                        @NotNull Collection<UUID> participantsSnapshot) {
                MatchPlayerState.PlayerSnapshot.prepareForSafeTeleport(player);
                // teleportAsync is initiated on the caller's region, so route the entity writes
                // through the player's entity scheduler to satisfy Folia region ownership.
                ErrorLogger.global().handleFuture(
                                player.teleportAsync(snapshot.location()).thenRun(
                                                () -> scheduler.runForEntity(player, () -> {
                                                        // The player may disconnect while the teleport is in
                                                        // progress; the stored snapshot is then not applied
                                                        // by this call.
                                                        if (!player.isOnline()) {
                                                                return;
                                                        }
                                                        MatchPlayerState.PlayerSnapshot.prepareForSafeTeleport(player);
                                                        spectatorManager.restoreCombatOrLobbyState(
                                                                        player, participantsSnapshot, snapshot.gameMode());
                                                        snapshot.restoreTo(player);
                                                }, null)),
                                "restoring snapshot teleport for " + player.getName());
        }

        /**
         * Game mode is set first and health second. Max health is read from the attribute's
         * current value, which includes modifiers, and falls back to 20 when the attribute is
         * absent.
         */
        private static void resetPlayerVitals(@NotNull Player player, @NotNull GameMode mode) {
                player.setGameMode(mode);
                AttributeInstance maxAttr = player.getAttribute(Attribute.MAX_HEALTH);
                double maxHealth = maxAttr != null ? maxAttr.getValue() : 20d;
                player.setHealth(maxHealth);
                // Food is set to 20 and saturation to 20.
                player.setFoodLevel(20);
                player.setSaturation(20f);
                // The velocity is zeroed so momentum carried from before the teleport or reset
                // does not move the player afterwards.
                player.setVelocity(new Vector(0, 0, 0));
                // Ten no-damage ticks are set after the reset, and transient effects are cleared
                // last through the snapshot helper.
                player.setNoDamageTicks(10);
                MatchPlayerState.PlayerSnapshot.clearTransientEffects(player);
        }
}
