/*
 * Runs one arena's match as a state machine: WAITING, then STARTING, then RESETTING, then
 * KIT_SELECTION and ACTIVE for each round, then ROUND_END, then MATCH_END, and back through
 * RESETTING. Join, leave, disconnect, rejoin, block and death events arrive as public synchronized
 * calls, while a one-second ticker drives countdowns and phase changes through onSecondTick.
 * Per-player data lives in playerStates, team membership in the TeamRoster, and scores in
 * teamScores. Bukkit-facing work goes through the MatchPlatform. Slow arena resets run
 * asynchronously and re-enter through runGlobal callbacks, which check transitionEpoch so that an
 * abort, shutdown or new match made in the meantime discards stale callbacks.
 */
package io.github.meldevio.battlebox1920.game;

import io.github.meldevio.battlebox1920.arena.ArenaDefinition;
import io.github.meldevio.battlebox1920.arena.BlockPos;
import io.github.meldevio.battlebox1920.arena.CuboidRegion;
import io.github.meldevio.battlebox1920.arena.TeamColor;
import io.github.meldevio.battlebox1920.arena.reset.ArenaResetStrategy;
import io.github.meldevio.battlebox1920.config.BattleBoxConfig;
import io.github.meldevio.battlebox1920.config.GameModeType;
import io.github.meldevio.battlebox1920.config.MessageManager;
import io.github.meldevio.battlebox1920.config.ScoreboardConfig;
import io.github.meldevio.battlebox1920.config.ServerMode;
import io.github.meldevio.battlebox1920.config.TabConfig;
import io.github.meldevio.battlebox1920.core.ErrorLogger;
import io.github.meldevio.battlebox1920.core.FoliaScheduler;
import io.github.meldevio.battlebox1920.item.CustomItemRegistry;
import io.github.meldevio.battlebox1920.item.TimedOrbManager;
import io.github.meldevio.battlebox1920.kit.KitDefinition;
import io.github.meldevio.battlebox1920.kit.KitLoadoutApplier;
import io.github.meldevio.battlebox1920.kit.KitManager;
import io.github.meldevio.battlebox1920.kit.KitSelectionTracker;
import io.github.meldevio.battlebox1920.storage.RoundOutcome;
import io.github.meldevio.battlebox1920.storage.StatsRepository;
import io.github.meldevio.battlebox1920.ui.MatchHotbarItems;
import io.github.meldevio.battlebox1920.ui.MatchHudManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Logger;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Owner of one arena's runtime state. Orchestrates all major gameplay events through helper
 * objects so this class focuses on lifecycle rather than low-level Bukkit details.
 */
public final class BattleBoxMatch {

    /**
     * Lobby countdown length. It is set whenever the lobby reaches two players, either on join or
     * when a finished dedicated-mode match refills the lobby.
     */
    private static final int LOBBY_COUNTDOWN_SECONDS = 10;

    private final ArenaDefinition arena;
    private final Supplier<BattleBoxConfig> configSupplier;
    private final ArenaResetStrategy resetStrategy;
    private final KitManager kitManager;
    private final KitLoadoutApplier loadoutApplier;
    private final StatsRepository statsRepository;
    private final RejoinRegistry rejoinRegistry;
    private final PendingSnapshotStore<MatchPlayerState.PlayerSnapshot> pendingSnapshotStore;
    private final MatchPlatform platform;
    private final Logger logger;
    private final Consumer<UUID> onPlayerRemoved;
    private final Consumer<String> onArenaStatusChanged;

    private final TeamRoster roster = new TeamRoster();
    /**
     * Concurrent map because several public getters read it without the lock. Every state change
     * happens inside synchronized methods. Disconnected players under rejoin grace stay in this
     * map with their disconnected flag set.
     */
    private final ConcurrentHashMap<UUID, MatchPlayerState> playerStates = new ConcurrentHashMap<>();
    /**
     * Holds one entry per TeamColor from construction on. It is read and written only under the
     * instance lock, and it is reset to zero for every colour at match start, after a finished
     * match and when an empty match is aborted.
     */
    private final EnumMap<TeamColor, Integer> teamScores = new EnumMap<>(TeamColor.class);
    private final CenterCaptureTracker centerTracker;
    private final KitSelectionTracker kitTracker;
    /**
     * Per-round latch: tryResolve lets endRound run once per round, and tryMarkWipeCueSent lets
     * the capture prompt fire once. It is reset at the start of each round.
     */
    private final RoundEndEvaluator.RoundGuard roundGuard = new RoundEndEvaluator.RoundGuard();

    /**
     * Generation counter for asynchronous reset callbacks. beginMatch, abortAndRestore, shutdown,
     * finishAndResetMatch and abortEmptyMatch increment it and hand the new value to their
     * callback. The between-round reset reuses the current value, so only a real lifecycle change
     * cancels a pending startNextRound.
     */
    private final AtomicLong transitionEpoch = new AtomicLong(0L);

    /**
     * These phase fields are volatile so that unsynchronized getters such as state(), canJoin()
     * and isRunningMatch() see the latest value. Writes only happen under the lock.
     */
    private volatile MatchState state = MatchState.WAITING;
    private volatile int currentRound = 0;
    private volatile int totalRounds = 1;
    private volatile int secondsLeft = 0;
    private volatile int totalPhaseSeconds = 0;
    private volatile boolean startedWithMultipleTeams = false;

    public BattleBoxMatch(
            @NotNull Plugin plugin,
            @NotNull ArenaDefinition arena,
            @NotNull FoliaScheduler scheduler,
            @NotNull Supplier<BattleBoxConfig> configSupplier,
            @NotNull Supplier<ScoreboardConfig> scoreboardConfigSupplier,
            @NotNull Supplier<TabConfig> tabConfigSupplier,
            @NotNull ArenaResetStrategy resetStrategy,
            @NotNull TimedOrbManager timedOrbManager,
            @NotNull CustomItemRegistry itemRegistry,
            @NotNull KitManager kitManager,
            @NotNull KitLoadoutApplier loadoutApplier,
            @NotNull StatsRepository statsRepository,
            @NotNull MatchHotbarItems hotbarItems,
            @NotNull RejoinRegistry rejoinRegistry,
            @NotNull PendingSnapshotStore<MatchPlayerState.PlayerSnapshot> pendingSnapshotStore,
            @NotNull Logger logger,
            @NotNull Consumer<UUID> onPlayerRemoved,
            @NotNull Consumer<String> onArenaStatusChanged
    ) {
        // Builds the Bukkit platform from the plugin services, then delegates every other field to
        // the injecting constructor. The plugin, scheduler, orb manager and hotbar items are
        // null-checked before the platform is built.
        this(
                arena,
                configSupplier,
                resetStrategy,
                kitManager,
                loadoutApplier,
                statsRepository,
                rejoinRegistry,
                pendingSnapshotStore,
                new BukkitMatchPlatform(
                        Objects.requireNonNull(plugin, "plugin"),
                        Objects.requireNonNull(scheduler, "scheduler"),
                        Objects.requireNonNull(timedOrbManager, "timedOrbManager"),
                        Objects.requireNonNull(hotbarItems, "hotbarItems"),
                        new SpectatorManager(plugin, scheduler, hotbarItems),
                        new MatchHudManager(scheduler, scoreboardConfigSupplier, tabConfigSupplier)
                ),
                logger,
                onPlayerRemoved,
                onArenaStatusChanged
        );
        Objects.requireNonNull(itemRegistry, "itemRegistry");
    }

    /** Constructor that injects the platform seam directly. */
    public BattleBoxMatch(
            @NotNull ArenaDefinition arena,
            @NotNull Supplier<BattleBoxConfig> configSupplier,
            @NotNull ArenaResetStrategy resetStrategy,
            @NotNull KitManager kitManager,
            @NotNull KitLoadoutApplier loadoutApplier,
            @NotNull StatsRepository statsRepository,
            @NotNull RejoinRegistry rejoinRegistry,
            @NotNull PendingSnapshotStore<MatchPlayerState.PlayerSnapshot> pendingSnapshotStore,
            @NotNull MatchPlatform platform,
            @NotNull Logger logger,
            @NotNull Consumer<UUID> onPlayerRemoved,
            @NotNull Consumer<String> onArenaStatusChanged
    ) {
        this.arena = Objects.requireNonNull(arena, "arena");
        this.configSupplier = Objects.requireNonNull(configSupplier, "configSupplier");
        this.resetStrategy = Objects.requireNonNull(resetStrategy, "resetStrategy");
        this.kitManager = Objects.requireNonNull(kitManager, "kitManager");
        this.loadoutApplier = Objects.requireNonNull(loadoutApplier, "loadoutApplier");
        this.statsRepository = Objects.requireNonNull(statsRepository, "statsRepository");
        this.rejoinRegistry = Objects.requireNonNull(rejoinRegistry, "rejoinRegistry");
        this.pendingSnapshotStore = Objects.requireNonNull(pendingSnapshotStore, "pendingSnapshotStore");
        this.platform = Objects.requireNonNull(platform, "platform");
        this.logger = Objects.requireNonNull(logger, "logger");
        this.onPlayerRemoved = Objects.requireNonNull(onPlayerRemoved, "onPlayerRemoved");
        this.onArenaStatusChanged = Objects.requireNonNull(onArenaStatusChanged, "onArenaStatusChanged");

        // An arena without a configured center region falls back to a 3x3 region around a fixed
        // block position, so centerTracker is never built with a null region.
        CuboidRegion center = arena.centerRegion() != null
                ? arena.centerRegion()
                : CuboidRegion.fromCenter3x3(new BlockPos(0, 64, 0));
        this.centerTracker = new CenterCaptureTracker(center);
        this.kitTracker = new KitSelectionTracker(kitManager);
        for (TeamColor color : TeamColor.values()) {
            teamScores.put(color, 0);
        }
        // Computes the round count now so that totalRounds() reports a sensible value before a
        // match starts. beginMatch computes it again from the config as it is at that point.
        this.totalRounds = resolveRoundCount(arena, configSupplier.get());
    }

    public boolean isSpectating(@NotNull UUID playerId) {
        return platform.isSpectating(playerId);
    }

    @NotNull public ArenaDefinition arena() { return arena; }
    @NotNull public MatchState state() { return state; }
    public int currentRound() { return currentRound; }
    public int totalRounds() { return totalRounds; }
    public int playerCount() { return playerStates.size(); }

    public int maxPlayers() {
        // Capacity is the number of teams the game mode requires times the configured team size,
        // clamped to at least one. For example, two required teams with a team size of 4 gives 8,
        // and a team size of 0 gives 2.
        return TeamColor.requiredTeams(arena.gameMode()).size() * Math.max(1, configSupplier.get().rules().teamSize());
    }

    public int maxTeamSize() {
        return Math.max(1, configSupplier.get().rules().teamSize());
    }

    public synchronized int teamScore(@NotNull TeamColor team) {
        return teamScores.getOrDefault(Objects.requireNonNull(team, "team"), 0);
    }

    @Nullable
    public synchronized TeamColor lobbyTeamOf(@NotNull UUID playerId) {
        return roster.teamOf(playerId).orElse(null);
    }

    @NotNull
    public synchronized List<UUID> teamMembers(@NotNull TeamColor team) {
        return roster.membersOf(team);
    }

    @NotNull
    public synchronized TeamRoster.LobbyTeamResult selectLobbyTeam(@NotNull Player player, @NotNull TeamColor team) {
        return selectLobbyTeam(player.getUniqueId(), team);
    }

    @NotNull
    public synchronized TeamRoster.LobbyTeamResult selectLobbyTeam(@NotNull UUID playerId, @NotNull TeamColor team) {
        // Team picking is only allowed in the lobby phases. Both the wrong phase and a player who
        // never joined produce INVALID_TEAM, so callers cannot tell these cases apart from a bad
        // team.
        if (state != MatchState.WAITING && state != MatchState.STARTING) {
            return TeamRoster.LobbyTeamResult.INVALID_TEAM;
        }
        MatchPlayerState mp = playerStates.get(playerId);
        if (mp == null) return TeamRoster.LobbyTeamResult.INVALID_TEAM;
        // The roster decides whether the team has room for maxTeamSize(). The player state, the
        // waiting-area item and the HUD are updated only when the result is JOINED, which keeps
        // MatchPlayerState.team in step with the roster.
        TeamRoster.LobbyTeamResult result = roster.selectLobbyTeam(playerId, team, arena.gameMode(), maxTeamSize());
        if (result == TeamRoster.LobbyTeamResult.JOINED) {
            mp.setTeam(team);
            platform.updateWaitingTeamItem(playerId, team);
            refreshHud();
        }
        return result;
    }

    public synchronized boolean clearLobbyTeam(@NotNull Player player) {
        return clearLobbyTeam(player.getUniqueId());
    }

    public synchronized boolean clearLobbyTeam(@NotNull UUID playerId) {
        if (state != MatchState.WAITING && state != MatchState.STARTING) return false;
        MatchPlayerState mp = playerStates.get(playerId);
        if (mp == null) return false;
        // Returns false when the player had no lobby team, and in that case nothing else is
        // touched.
        boolean cleared = roster.leaveLobbyTeam(playerId);
        if (cleared) {
            mp.setTeam(null);
            platform.updateWaitingTeamItem(playerId, null);
            refreshHud();
        }
        return cleared;
    }

    public boolean canJoin() {
        // Reads the volatile state and the concurrent map without the lock, so the answer can
        // already be stale. joinPlayer calls it again under the lock before acting.
        return (state == MatchState.WAITING || state == MatchState.STARTING) && playerCount() < maxPlayers();
    }

    public @NotNull Optional<MatchPlayerState> playerState(@NotNull UUID uuid) {
        return Optional.ofNullable(playerStates.get(uuid));
    }

    public boolean areTeammates(@NotNull UUID first, @NotNull UUID second) {
        MatchPlayerState a = playerStates.get(first);
        MatchPlayerState b = playerStates.get(second);
        // Players with no team are never teammates, not even with other players who also have no
        // team.
        return a != null && b != null && a.team() != null && a.team() == b.team();
    }

    @NotNull public CenterCaptureTracker centerTracker() { return centerTracker; }
    @NotNull public KitSelectionTracker kitTracker() { return kitTracker; }
    public boolean isRunningMatch() { return state != MatchState.WAITING; }

    public @NotNull List<MatchPlayerState> alivePlayers() {
        // Disconnected players are left out even if their alive flag is still set, because a
        // disconnect during a round does not clear that flag.
        return playerStates.values().stream().filter(mp -> mp.isAlive() && !mp.isDisconnected()).toList();
    }

    // ---------------- Ticker / lifecycle ----------------

    public synchronized void startTickerIfNeeded() {
        // Passes tickSecond as the callback. Whether a second ticker is started is up to the
        // platform. joinPlayer calls this on every successful join.
        platform.startTickerIfNeeded(this::tickSecond);
    }

    public synchronized void tickSecond() {
        onSecondTick();
    }

    /** Adds a player to the arena lobby/waiting area. */
    public synchronized boolean joinPlayer(@NotNull Player player) {
        return joinPlayer(player.getUniqueId(), player.getName());
    }

    public synchronized boolean joinPlayer(@NotNull UUID playerId, @NotNull String playerName) {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(playerName, "playerName");
        if (!canJoin()) return false;
        // Joining twice is treated as success without any side effects, so a repeated click does
        // not capture a second snapshot or broadcast again.
        if (playerStates.containsKey(playerId)) return true;
        // Refuses the join when the arena world is not loaded or the arena has no lobby spawn.
        // This check comes before any state is touched, so a refused player leaves nothing behind.
        if (!platform.isArenaWorldLoaded(arena) || arena.lobbySpawn() == null) {
            return false;
        }

        BattleBoxConfig config = configSupplier.get();
            // The pre-match snapshot is taken before the player is moved or prepared, so it
            // reflects their state outside the arena. leave, abort and reset all restore from this
            // snapshot.
            MatchPlayerState.PlayerSnapshot snapshot = platform.capturePreMatchSnapshot(playerId, config.serverMode());
            roster.addUnassigned(playerId);
            MatchPlayerState mpState = new MatchPlayerState(playerId, playerName, null, snapshot);
            playerStates.put(playerId, mpState);
            // The player was just added unassigned, so the team passed here is normally null
            // unless the roster assigns one on add.
            platform.prepareJoiningPlayer(playerId, arena, roster.teamOf(playerId).orElse(null));
            // The stats row is loaded or created asynchronously. The join does not wait for it,
            // and any failure is only handed to the error logger.
            watch(statsRepository.loadOrCreate(playerId, playerName), "loading stats on join for " + playerName);

            broadcastKey("match.joined",
                    Placeholder.unparsed("player", playerName),
                    Placeholder.unparsed("count", String.valueOf(playerCount())),
                    Placeholder.unparsed("max", String.valueOf(maxPlayers())));

            startTickerIfNeeded();
            // The countdown starts once two players are present. For example, the second join
            // moves WAITING to STARTING with 10 seconds. Further joins during STARTING do not
            // restart the timer.
            if (state == MatchState.WAITING && playerStates.size() >= 2) {
                state = MatchState.STARTING;
                secondsLeft = LOBBY_COUNTDOWN_SECONDS;
                totalPhaseSeconds = LOBBY_COUNTDOWN_SECONDS;
            }
            refreshHud();
            notifySignUpdate();
            return true;
    }

    /** Removes a player from lobby or active match state. */
    public synchronized void leavePlayer(@NotNull Player player, boolean shuttingDown) {
        leavePlayer(player.getUniqueId(), player.getName(), shuttingDown);
    }

    public synchronized void leavePlayer(@NotNull UUID playerId, @NotNull String playerName, boolean shuttingDown) {
        // The player is removed from the map first, so the following broadcasts, restores and team
        // counts already exclude them. An unknown player returns at once.
        MatchPlayerState removed = playerStates.remove(playerId);
        if (removed == null) return;

        TeamColor previousTeam = removed.team();
        roster.remove(playerId);
        kitTracker.releasePlayer(playerId);
        pendingSnapshotStore.remove(playerId);
        // The removal callback runs whether or not the server is shutting down. With shuttingDown
        // set, everything after it, including restoring the player, is skipped.
        onPlayerRemoved.accept(playerId);

        if (!shuttingDown) {
            ServerMode serverMode = configSupplier.get().serverMode();
            // Passes the live key set of the remaining players as the audience for the restore.
            platform.restoreOnLeaveOrReset(playerId, arena, removed.preMatchSnapshot(), serverMode, playerStates.keySet(), false);
            broadcastKey("match.left", Placeholder.unparsed("player", playerName));

            // The leaver's claimed kit was released above, so the selector for their old team is
            // redrawn to show that kit as free again.
            if (state == MatchState.KIT_SELECTION && previousTeam != null) {
                platform.refreshKitSelectorForTeam(previousTeam);
            }
            // When only disconnected players remain, nobody is left to play, so the whole match is
            // torn down rather than ended with results.
            if (playerStates.isEmpty() || connectedPlayerCount() == 0L) {
                abortEmptyMatch();
                return;
            }
            // The STARTING branch undoes the lobby countdown when the lobby drops below two
            // players. The running-match branch ends the whole match only if it started with two
            // or more teams and fewer than two teams now have a connected member or a live rejoin
            // session. A match started with a single team therefore keeps going.
            if (state == MatchState.STARTING && playerStates.size() < 2) {
                state = MatchState.WAITING;
                secondsLeft = 0;
                totalPhaseSeconds = 0;
                broadcastKey("match.countdown-cancelled");
            } else if ((state == MatchState.KIT_SELECTION || state == MatchState.ACTIVE || state == MatchState.ROUND_END)
                    && startedWithMultipleTeams
                    && activeOrRejoinableTeamsCount() < 2) {
                platform.cancelTimedOrbs(arena.id());
                    broadcastKey("match.match-ending-no-opponents");
                    endMatch();
            } else if (state == MatchState.ACTIVE) {
                // In an active round, losing a player can leave one team or none alive, so the
                // round-end rules are checked again.
                evaluateRoundEndAfterChange();
            }
            refreshHud();
            notifySignUpdate();
        }
    }

    /**
     * Handles an unexpected server disconnect according to {@code BattleBoxConfig.rejoin().enabled()}.
     * If rejoin is enabled and the match is
     * running, registers the player in the {@link RejoinRegistry} and keeps their state alive.
     * Otherwise falls back to {@link #leavePlayer(Player, boolean)}.
     */
    public synchronized void handleUnexpectedDisconnect(@NotNull Player player) {
        handleUnexpectedDisconnect(player.getUniqueId(), player.getName());
    }

    public synchronized void handleUnexpectedDisconnect(@NotNull UUID playerId, @NotNull String playerName) {
        BattleBoxConfig.RejoinConfig rejoinCfg = configSupplier.get().rejoin();
        // Rejoin grace only applies once teams are fixed, in kit selection, an active round or the
        // pause after a round. In the lobby, at match end or while resetting, a disconnect is a
        // normal leave.
        if (!rejoinCfg.enabled() || (state != MatchState.KIT_SELECTION
                && state != MatchState.ACTIVE
                && state != MatchState.ROUND_END)) {
            leavePlayer(playerId, playerName, false);
            return;
        }
            MatchPlayerState mp = playerStates.get(playerId);
            if (mp == null) return;
            // Unlike leavePlayer, the player stays in playerStates and the roster with their
            // counters. Only the disconnected flag marks them absent, and the removal callback
            // fires now.
            mp.setDisconnected(true);
            onPlayerRemoved.accept(playerId);
            // The kit id is read before kit selection may release it, so the rejoin session can
            // hand the same kit back.
            String kitId = kitTracker.getSelectedKitId(playerId).orElse(null);

            // A disconnect during kit selection frees the kit; during an active round it counts
            // as a death, credited to the most recent damager.
            if (state == MatchState.KIT_SELECTION) {
                kitTracker.releasePlayer(playerId);
                if (mp.team() != null) {
                    platform.refreshKitSelectorForTeam(mp.team());
                }
            } else if (state == MatchState.ACTIVE && mp.isAlive()) {
                // Kill credit goes to the last damager as reported for the current time. The alive
                // flag is not cleared here; the round-end check and alivePlayers() skip
                // disconnected players instead.
                UUID killer = mp.recentDamager(platform.currentTimeMillis());
                mp.addDeath();
                creditElimination(mp, playerName, killer);
            }

            // The session stores the team and kit so that rejoinPlayer can restore them. The grace
            // length comes from the config as it is at disconnect time.
            rejoinRegistry.store(playerId, arena.id(), mp.team(), kitId,
                    Duration.ofSeconds(rejoinCfg.graceSeconds()));
            broadcastKey("match.disconnected-grace",
                    Placeholder.unparsed("player", playerName),
                    Placeholder.unparsed("seconds", String.valueOf(rejoinCfg.graceSeconds())));

            // The delay is the grace seconds times 20, with at least one second. For example, a
            // 30-second grace gives 600, and a grace of 0 gives 20. expireRejoin checks the
            // registry again, so an earlier rejoin makes this call do nothing.
            platform.runGlobalDelayed(() -> expireRejoin(playerId), Math.max(1L, rejoinCfg.graceSeconds()) * 20L);

            // This uses the same team rule as leavePlayer, counting connected members and live
            // rejoin sessions, so the session just stored keeps the team in the match for its grace.
            if (connectedPlayerCount() == 0L) {
                abortEmptyMatch();
                return;
            } else if ((state == MatchState.KIT_SELECTION
                    || state == MatchState.ACTIVE
                    || state == MatchState.ROUND_END)
                    && startedWithMultipleTeams
                    && activeOrRejoinableTeamsCount() < 2) {
                platform.cancelTimedOrbs(arena.id());
                    broadcastKey("match.match-ending-no-opponents");
                    endMatch();
                    return;
            } else if (state == MatchState.ACTIVE) {
                evaluateRoundEndAfterChange();
            }
            refreshHud();
            notifySignUpdate();
    }

    /** Reattaches a valid rejoin session to the current live match state. */
    public synchronized boolean rejoinPlayer(@NotNull Player player, @NotNull RejoinSession session) {
        return rejoinPlayer(player.getUniqueId(), player.getName(), session);
    }

    public synchronized boolean rejoinPlayer(@NotNull UUID playerId, @NotNull String playerName, @NotNull RejoinSession session) {
        // A rejoin is only accepted in the phases where handleUnexpectedDisconnect keeps state.
        // The player must still be in playerStates, which is not the case after expireRejoin or
        // endMatch has removed them.
        if (state != MatchState.KIT_SELECTION && state != MatchState.ACTIVE && state != MatchState.ROUND_END) {
            return false;
        }
        MatchPlayerState mp = playerStates.get(playerId);
        if (mp == null) return false;
        if (!platform.isArenaWorldLoaded(arena)) return false;

            // Reattach the live state that survived the disconnect first, then let the
            // platform restore their Bukkit-side presentation to match the current phase.
            mp.setDisconnected(false);
            pendingSnapshotStore.remove(playerId);
            // The session kit is restored only when the player holds no kit now and has a team, so
            // it never replaces a kit picked in a later round.
            if (session.kitId() != null && kitTracker.getSelectedKitId(playerId).isEmpty() && mp.team() != null) {
                kitTracker.selectKit(mp.team(), playerId, session.kitId());
                if (state == MatchState.KIT_SELECTION) {
                    platform.refreshKitSelectorForTeam(mp.team());
                }
            }

            if (state == MatchState.ACTIVE) {
                // A player who rejoins mid-round sits the round out. In KIT_SELECTION they are
                // revived and get a default free kit if they still have none. In ROUND_END the
                // alive flag is left unchanged.
                mp.setAlive(false); // wait for next round reset to be revived
            } else if (state == MatchState.KIT_SELECTION) {
                mp.setAlive(true);
                if (mp.team() != null && kitTracker.getSelectedKitId(playerId).isEmpty()) {
                    kitTracker.assignDefaultUnclaimedKit(mp.team(), playerId);
                }
            }
            platform.rejoinPlayerState(playerId, arena, state, mp.team(), playerStates.keySet(), kitManager, kitTracker, loadoutApplier);
            broadcastKey("match.reconnected-broadcast", Placeholder.unparsed("player", playerName));
            refreshHud();
            notifySignUpdate();
            return true;
    }

    /**
     * Called when a player's rejoin grace expires without reconnecting. Treats the
     * absent player as effectively eliminated (matching what {@link #leavePlayer} does) so
     * the match doesn't block on them forever.
     */
    public synchronized void expireRejoin(@NotNull UUID playerId) {
        MatchPlayerState mp = playerStates.get(playerId);
        if (mp == null || !mp.isDisconnected()) {
            return;
        }

        // If the session is still valid, for example because the grace was extended or this call
        // is early, the player is kept and checked again a tick later, as the registry times the
        // grace by the wall clock. Expiry acts only after it no longer holds a valid session.
        if (rejoinRegistry.peekValid(playerId).isPresent()) {
            platform.runGlobalDelayed(() -> expireRejoin(playerId), 1L);
            return; // rejoin session still valid, don't evict
        }

            // The snapshot is stored before the state is dropped, so a multi-arena player can be
            // restored on their next join. The removal callback is not called again because the
            // disconnect already called it.
            storePendingSnapshotIfDisconnected(mp);
            playerStates.remove(playerId);
            roster.remove(playerId);
            kitTracker.releasePlayer(playerId);

            broadcastKey("match.disconnected-timeout", Placeholder.unparsed("player", mp.name()));
            if (playerStates.isEmpty() || connectedPlayerCount() == 0L) {
                abortEmptyMatch();
                return;
            }
            // This uses the same team rule as leavePlayer, counting both connected members and
            // other players' live rejoin sessions, but with the timeout message.
            if ((state == MatchState.KIT_SELECTION
                    || state == MatchState.ACTIVE
                    || state == MatchState.ROUND_END)
                    && startedWithMultipleTeams
                    && activeOrRejoinableTeamsCount() < 2) {
                platform.cancelTimedOrbs(arena.id());
                    broadcastKey("match.match-ending-timeout");
                    endMatch();
            }
            notifySignUpdate();
    }

    /** Force-ends the current live match and restores participants to safe lobby handling. */
    public synchronized void abortAndRestore(@NotNull String reasonMessage) {
        // Incrementing the epoch makes any pending startNextRound or finishResetOnGlobal callback
        // from an earlier reset do nothing. Only the finishAbortReset queued below carries the new
        // value.
        long expectedEpoch = transitionEpoch.incrementAndGet();

        rejoinRegistry.clearArena(arena.id());
        platform.cancelTimedOrbs(arena.id());
        kitTracker.clearAll();
        broadcast(reasonMessage);

        ServerMode serverMode = configSupplier.get().serverMode();
        // Iterates over a copy because entries are removed during the loop. The copy also serves
        // as the audience list for each restore, so it still names players who were already
        // removed.
        List<UUID> participantsSnapshot = List.copyOf(playerStates.keySet());
        for (UUID uuid : participantsSnapshot) {
            MatchPlayerState mp = playerStates.remove(uuid);
            roster.remove(uuid);
            onPlayerRemoved.accept(uuid);
        // Offline-player restoration cannot be performed synchronously; defer to next join.
            if (mp != null) {
                if (platform.isPlayerOnline(uuid)) {
                    platform.restoreOnLeaveOrReset(uuid, arena, mp.preMatchSnapshot(), serverMode, participantsSnapshot, false);
                } else {
                    storePendingSnapshotIfDisconnected(mp);
                }
            }
        }
        platform.clearSpectators();
        platform.clearHud();

        currentRound = 0;
        secondsLeft = 0;
        totalPhaseSeconds = 0;
        startedWithMultipleTeams = false;
        // RESETTING with an empty player map blocks joins until the arena reset finishes and
        // finishAbortReset moves the arena back to WAITING.
        state = MatchState.RESETTING;
        notifySignUpdate();

        watch(resetStrategy.resetArena(arena)
                .thenRun(() -> platform.runGlobal(() -> finishAbortReset(expectedEpoch))),
                "resetting arena after abort " + arena.id());
    }

    /** Starts the match now without waiting for the lobby countdown to finish. */
    public synchronized boolean forceStart() {
        // Needs at least one player but not two, so a forced start can begin a single-team match.
        // In that case startedWithMultipleTeams stays false and the no-opponents checks never end
        // it.
        if ((state != MatchState.WAITING && state != MatchState.STARTING) || playerStates.isEmpty()) {
            return false;
        }
        beginMatch();
        return true;
    }

    /** Opens the kit-selection GUI for the player's team during the kit-selection phase. */
    public synchronized void openKitSelector(@NotNull Player player) {
        if (state != MatchState.KIT_SELECTION) {
            MessageManager.global().send(player, "match.kit-only-before-round");
            return;
        }
        MatchPlayerState mp = playerStates.get(player.getUniqueId());
        // Players outside the match, and players with no team, are ignored without any message.
        if (mp == null || mp.team() == null) return;
        platform.openKitSelector(player.getUniqueId(), arena, mp.team(), kitManager, kitTracker, loadoutApplier);
    }

    // ---------------- Capture events ----------------

    /** Records a block placed in the center region during an active round. */
    public synchronized void onCenterBlockPlaced(@NotNull BlockPos pos, @NotNull MatchPlayerState placer) {
        if (state != MatchState.ACTIVE || placer.team() == null) return;
        // Counts a placement only during an active round and only for a player with a team. The
        // full-capture check runs after the HUD refresh, so the HUD shows the block that decided
        // the round.
        centerTracker.recordPlacement(pos, placer.team());
        placer.addWoolPlaced();
        refreshHud();

        Optional<TeamColor> fullWinner = centerTracker.checkFullCapture();
        if (fullWinner.isPresent()) {
            endRound(fullWinner.get(), true);
        } else {
            int owned = centerTracker.getBlockCounts().getOrDefault(placer.team(), 0);
            // The tension cue gets the placer team's current block count and the region size. For
            // example, 7 of 9 would mean seven center blocks now belong to that team.
            platform.playCaptureTensionCue(playerStates.values(), placer.team(), owned, centerTracker.totalBlocks());
        }
    }

    /** Called when a block previously counted as captured is broken. */
    public synchronized void onCenterBlockBroken(@NotNull BlockPos pos) {
        if (state != MatchState.ACTIVE) return;
        centerTracker.recordBreak(pos);
        refreshHud();
    }

    // ---------------- Death handling ----------------

    /** Handles a player's elimination from the active round. */
    public synchronized void handleElimination(@NotNull Player victim, @Nullable UUID killerUuid) {
        handleElimination(victim.getUniqueId(), victim.getName(), killerUuid);
    }

    public synchronized void handleElimination(@NotNull UUID victimId, @NotNull String victimName, @Nullable UUID killerUuid) {
        // Deaths outside an active round, and deaths of players who are already eliminated, are
        // ignored. This keeps a second death event for the same player from counting twice.
        if (state != MatchState.ACTIVE) return;
        MatchPlayerState victimState = playerStates.get(victimId);
        if (victimState == null || !victimState.isAlive()) return;

            UUID attributedKiller = killerUuid;
            if (attributedKiller == null) {
                // With no direct killer, the kill falls back to the last damager still within the
                // damage window at the current time.
                attributedKiller = victimState.recentDamager(platform.currentTimeMillis());
            }
            if (attributedKiller != null && attributedKiller.equals(victimId)) {
                attributedKiller = null; // no credit for self-inflicted deaths
            }

            // The death is counted before the kill is credited and the victim is turned into a
            // spectator. The round-end check runs last, so it sees the victim as eliminated.
            victimState.addDeath();
            creditElimination(victimState, victimName, attributedKiller);
            platform.eliminateToSpectator(victimId, arena, playerStates.keySet());
            refreshHud();

            evaluateRoundEndAfterChange();
    }

    // ---------------- Shutdown ----------------

    /** Gracefully dissolves the match: cancels tasks, restores all players, removes orbs. */
    public synchronized void shutdown() {
        // Incrementing the epoch cancels any pending reset callbacks. Stopping the ticker first
        // means no tick can change state while the players are restored.
        transitionEpoch.incrementAndGet();
        platform.cancelTicker();
        rejoinRegistry.clearArena(arena.id());
        platform.cancelTimedOrbs(arena.id());
        kitTracker.clearAll();

        ServerMode serverMode = configSupplier.get().serverMode();
        List<UUID> participantsSnapshot = List.copyOf(playerStates.keySet());
        for (UUID uuid : participantsSnapshot) {
            MatchPlayerState mp = playerStates.remove(uuid);
            onPlayerRemoved.accept(uuid);
            if (mp != null) {
                // The true flag tells the platform that this restore happens during shutdown. The
                // state is then set straight to WAITING without any arena reset.
                platform.restoreOnLeaveOrReset(uuid, arena, mp.preMatchSnapshot(), serverMode, participantsSnapshot, true);
            }
        }
        platform.clearSpectators();
        platform.clearHud();
        roster.clear();
        currentRound = 0;
        secondsLeft = 0;
        totalPhaseSeconds = 0;
        startedWithMultipleTeams = false;
        state = MatchState.WAITING;
        notifySignUpdate();
    }

    // ---------------- Internal state machine ----------------

    private synchronized void onSecondTick() {
        // Reaching this point with no players outside the lobby phase drops straight back to
        // WAITING, except while an arena reset runs, whose callback does that once it is done. It
        // returns before the HUD refresh because there is nobody to show it to.
        if (playerStates.isEmpty() && state != MatchState.WAITING && state != MatchState.RESETTING) {
            state = MatchState.WAITING;
            currentRound = 0;
            secondsLeft = 0;
            platform.cancelTimedOrbs(arena.id());
            return;
        }

        MessageManager msgs = MessageManager.global();
        switch (state) {
            case STARTING -> {
                if (secondsLeft <= 0) {
                    beginMatch();
                    break;
                }
                // Titles appear at 10, 5, 3, 2 and 1. For example, a countdown set to 10
                // decrements once per tick and reaches 0 after ten ticks, so beginMatch runs on
                // the eleventh tick.
                if (secondsLeft <= 3 || secondsLeft == 5 || secondsLeft == 10) {
                    platform.showTitleAndSound(
                            playerStates.values(),
                            msgs.raw("match.countdown-title").replace("<seconds>", String.valueOf(secondsLeft)),
                            msgs.raw("match.countdown-subtitle"),
                            MatchPlatform.TitleCue.COUNTDOWN);
                }
                secondsLeft--;
            }
            case KIT_SELECTION -> {
                // When the timer runs out, selection closes and the round becomes ACTIVE. Titles
                // are shown only for the last three seconds.
                if (secondsLeft <= 0) {
                    startActiveRound();
                    break;
                }
                if (secondsLeft <= 3) {
                    platform.showTitleAndSound(
                            playerStates.values(),
                            msgs.raw("match.kit-phase-countdown-title").replace("<seconds>", String.valueOf(secondsLeft)),
                            msgs.raw("match.kit-phase-countdown-subtitle"),
                            MatchPlatform.TitleCue.KIT_COUNTDOWN);
                }
                secondsLeft--;
            }
            case ACTIVE -> {
                if (secondsLeft <= 0) {
                    // A round that times out without a capture or wipe is decided from the center
                    // blocks by RoundEndEvaluator. A null team ends it as a draw.
                    RoundEndEvaluator.Decision timeoutDecision = RoundEndEvaluator.evaluateTimeout(centerTracker);
                    endRound(timeoutDecision.team(), false);
                } else {
                    secondsLeft--;
                }
            }
            case ROUND_END -> {
                if (secondsLeft <= 0) {
                    // After the 5-second pause set by endRound, a further round resets the arena
                    // with the current epoch and continues in startNextRound. Once the last round
                    // is done, the match ends.
                    if (currentRound < totalRounds) {
                        state = MatchState.RESETTING;
                        long expectedEpoch = transitionEpoch.get();
                        watch(resetStrategy.resetArena(arena).thenRun(() -> platform.runGlobal(() -> startNextRound(expectedEpoch))),
                                "resetting arena between rounds in " + arena.id());
                    } else {
                        endMatch();
                    }
                } else {
                    secondsLeft--;
                }
            }
            case MATCH_END -> {
                if (secondsLeft <= 0) {
                    // After the 5-second results pause set by endMatch, the arena is reset and the
                    // players are released or sent back to the lobby.
                    finishAndResetMatch();
                } else {
                    secondsLeft--;
                }
            }
            default -> {}
        }
        refreshHud();
    }

    private synchronized void beginMatch() {
        BattleBoxConfig config = configSupplier.get();
        // The round count is read again so that config changes made while in the lobby take
        // effect. Resetting currentRound to 0 lets startNextRound make the first round 1.
        totalRounds = resolveRoundCount(arena, config);
        currentRound = 0;
        roster.assignFinalTeams(arena.gameMode(), config.rules().teamSize());
        startedWithMultipleTeams = roster.activeTeams().size() >= 2;

        for (MatchPlayerState mp : playerStates.values()) {
            // A player the roster did not place falls back to RED, so every participant has a
            // non-null team for the match.
            TeamColor assigned = roster.teamOf(mp.uuid()).orElse(TeamColor.RED);
            mp.setTeam(assigned);
            mp.resetMatchCounters();
        }
        for (TeamColor color : TeamColor.values()) {
            teamScores.put(color, 0);
        }
        kitTracker.clearAll();
        // RESETTING blocks joins and lobby team changes while the baseline capture runs.
        // startNextRound only proceeds if the state is still RESETTING and the epoch is still this
        // one.
        state = MatchState.RESETTING;
        long expectedEpoch = transitionEpoch.incrementAndGet();

        platform.fireMatchStart(arena, Set.copyOf(playerStates.keySet()), arena.gameMode());

        // Captures the arena's baseline once per match. Later resets between rounds and after the
        // match use resetArena.
        watch(resetStrategy.captureBaseline(arena).thenRun(() -> platform.runGlobal(() -> startNextRound(expectedEpoch))),
                "capturing baseline at match start in " + arena.id());
    }

    private synchronized void startNextRound(long expectedEpoch) {
        // A stale callback, or any state other than RESETTING, is ignored. If everyone left during
        // the reset, the arena returns to WAITING.
        if (transitionEpoch.get() != expectedEpoch || state != MatchState.RESETTING) return;
        if (playerStates.isEmpty()) {
            state = MatchState.WAITING;
            return;
        }

        currentRound++;
        roundGuard.reset();
        centerTracker.reset();
        for (MatchPlayerState mp : playerStates.values()) {
            // Round counters are cleared for every tracked player, including disconnected ones, so
            // round results count only this round's kills, deaths, wool and points.
            mp.resetRoundCounters();
        }

        state = MatchState.KIT_SELECTION;
        secondsLeft = arena.kitSelectionSeconds();
        totalPhaseSeconds = arena.kitSelectionSeconds();

        // Default kits are assigned per team to connected players only. Disconnected players get
        // no kit until they rejoin.
        EnumMap<TeamColor, List<UUID>> roundTeams = new EnumMap<>(TeamColor.class);
        for (MatchPlayerState mp : playerStates.values()) {
            if (mp.isDisconnected() || mp.team() == null) {
                continue;
            }
            roundTeams.computeIfAbsent(mp.team(), ignored -> new ArrayList<>()).add(mp.uuid());
        }
        roundTeams.forEach(kitTracker::preAssignDefaultKits);

        // The gates are sealed before the center fill starts and before players are teleported.
        // The center fill runs asynchronously and is not awaited.
        platform.sealGates(arena, true);
        watch(resetStrategy.fillCenterNeutral(arena, arena.centerMaterial()),
                "filling 3x3 neutral center at round start in " + arena.id());

        List<UUID> participants = List.copyOf(playerStates.keySet());
        for (MatchPlayerState mp : playerStates.values()) {
            if (mp.isDisconnected()) {
                mp.setAlive(false);
                continue;
            }
            if (mp.team() != null) {
                platform.teleportAndPrepareKitSelection(mp.uuid(), arena, mp.team(), participants, kitManager, kitTracker, loadoutApplier);
            }
        }

        String matchup = formatMatchupSummary();
        // The separator is added only when there is a matchup, so an empty roster gives an empty
        // placeholder instead of a dangling bar.
        String matchupPart = matchup.isEmpty() ? "" : "<dark_gray>|</dark_gray> " + matchup + " ";
        broadcastKey("match.round-start-chat",
                Placeholder.unparsed("round", String.valueOf(currentRound)),
                Placeholder.unparsed("total", String.valueOf(totalRounds)),
                Placeholder.parsed("matchup", matchupPart));
        broadcastKeyRaw("match.round-kit-reopen");
        refreshHud();
        notifySignUpdate();
    }

    private synchronized void startActiveRound() {
        // The gates open here. Disconnected players and players with no team are marked eliminated
        // for the round.
        state = MatchState.ACTIVE;
        secondsLeft = arena.roundDurationSeconds();
        totalPhaseSeconds = arena.roundDurationSeconds();
        platform.sealGates(arena, false);

        List<UUID> participants = List.copyOf(playerStates.keySet());
        for (MatchPlayerState mp : playerStates.values()) {
            if (mp.isDisconnected() || mp.team() == null) {
                mp.setAlive(false);
                continue;
            }
            // Any player who never chose gets a free default kit here. The kit is null when none
            // is left for the team.
            KitDefinition kit = kitTracker.assignDefaultUnclaimedKit(mp.team(), mp.uuid()).orElse(null);
            platform.prepareActiveCombatant(mp.uuid(), arena, mp.team(), participants, kitManager.baseLoadout(), loadoutApplier, kit);
        }

        platform.fireRoundStart(arena, currentRound, totalRounds);

        MessageManager msgs = MessageManager.global();
        String matchup = formatMatchupSummary();
        if (!matchup.isEmpty()) {
            broadcastKey("match.round-active-chat",
                    Placeholder.unparsed("round", String.valueOf(currentRound)),
                    Placeholder.parsed("matchup", matchup));
        }
        platform.showTitleAndSound(playerStates.values(),
                msgs.raw("match.round-active-title"),
                matchup.isEmpty() ? msgs.raw("match.round-active-subtitle-default") : matchup,
                MatchPlatform.TitleCue.ROUND_START);
        refreshHud();
        notifySignUpdate();
    }

    /** Evaluates round end after a disconnect or death while the round is active. */
    private void evaluateRoundEndAfterChange() {
        // Also runs when the state has changed under a caller, for example after an endMatch
        // triggered by a disconnect, and ignores that case. A round that is already resolved is
        // not judged again.
        if (state != MatchState.ACTIVE) return;
        if (roundGuard.isResolved()) return;

        Set<TeamColor> participatingTeams = EnumSet.noneOf(TeamColor.class);
        Set<TeamColor> aliveTeams = EnumSet.noneOf(TeamColor.class);
        // Roster teams count as participating even after all their players have left, so a team
        // that was emptied during the round still counts as wiped rather than vanishing.
        for (TeamColor team : roster.activeTeams()) {
            participatingTeams.add(team);
        }
        for (MatchPlayerState mp : playerStates.values()) {
            TeamColor team = mp.team();
            if (team == null) continue;
            participatingTeams.add(team);
            // A team counts as alive only if one of its members is alive and connected.
            if (mp.isAlive() && !mp.isDisconnected()) {
                aliveTeams.add(team);
            }
        }

        RoundEndEvaluator.Decision decision = RoundEndEvaluator.evaluateAfterElimination(
                participatingTeams,
                aliveTeams,
                centerTracker,
                configSupplier.get().rules().endRoundOnTeamWipe()
        );
        switch (decision.type()) {
            case END_WIN, END_DRAW -> endRound(decision.team(), false);
            case CONTINUE_NOTIFY_CAPTURE -> {
                // The prompt to capture the center is shown to the surviving team once per round,
                // because roundGuard refuses every tryMarkWipeCueSent call after the first.
                if (decision.team() != null && roundGuard.tryMarkWipeCueSent()) {
                    notifySurvivingTeamToCapture(decision.team());
                }
            }
            default -> {}
        }
    }

    private void notifySurvivingTeamToCapture(@NotNull TeamColor survivingTeam) {
        MessageManager msgs = MessageManager.global();
        List<MatchPlayerState> survivors = playerStates.values().stream()
                .filter(mp -> mp.team() == survivingTeam && !mp.isDisconnected())
                .toList();
        if (survivors.isEmpty()) {
            return;
        }
        platform.showTitleAndSound(
                survivors,
                msgs.raw("match.all-opponents-eliminated-title"),
                msgs.raw("match.all-opponents-eliminated-subtitle"),
                MatchPlatform.TitleCue.OPPONENTS_WIPED);
        for (MatchPlayerState survivor : survivors) {
            platform.sendMessageKey(survivor.uuid(), "match.all-opponents-eliminated");
        }
    }

    private synchronized void endRound(@Nullable TeamColor winningTeam, boolean fullCapture) {
        // The state check plus the guard mean only the first caller settles a round, even if a
        // full capture and a wipe happen in the same event.
        if (state != MatchState.ACTIVE) return;
        if (!roundGuard.tryResolve()) return;

            state = MatchState.ROUND_END;
            secondsLeft = 5;
            totalPhaseSeconds = 5;
            platform.cancelTimedOrbs(arena.id());

            ScoreCalculator calculator = new ScoreCalculator(configSupplier.get().rules());
            EnumMap<TeamColor, RoundOutcome> teamOutcomes = new EnumMap<>(TeamColor.class);
            for (TeamColor color : roster.activeTeams()) {
                // A null winner makes every active team draw. Otherwise the winning team wins and
                // every other active team loses.
                if (winningTeam == null) {
                    teamOutcomes.put(color, RoundOutcome.DRAW);
                } else if (color == winningTeam) {
                    teamOutcomes.put(color, RoundOutcome.WIN);
                } else {
                    teamOutcomes.put(color, RoundOutcome.LOSS);
                }
            }

            for (MatchPlayerState mp : playerStates.values()) {
                // Players whose team is not among the active roster teams, or who have no team,
                // are recorded as a draw.
                RoundOutcome outcome = teamOutcomes.getOrDefault(mp.team(), RoundOutcome.DRAW);
                // The team size is passed so the bonus can scale with it. A null team is treated
                // as a team of one, and the value is clamped to at least one.
                int teamSize = mp.team() != null ? roster.teamSize(mp.team()) : 1;
                int bonus = calculator.roundOutcomeBonus(outcome, Math.max(1, teamSize));
                if (bonus > 0) {
                    mp.addPoints(bonus);
                    if (mp.team() != null) {
                        addTeamScore(mp.team(), bonus);
                    }
                }
                // Round results are saved for every tracked player, including disconnected ones,
                // using the round counters reset at round start.
                watch(statsRepository.recordRoundResult(mp.uuid(), mp.name(), mp.roundKills(), mp.roundDeaths(), mp.roundWoolPlaced(), mp.roundPoints(), outcome),
                        "recording round result for " + mp.name());
            }

            platform.fireRoundEnd(arena, currentRound, winningTeam, teamOutcomes, fullCapture);

            MessageManager msgs = MessageManager.global();
            if (winningTeam != null) {
                String hex = winningTeam.textColor().asHexString();
                String colorTag = "<color:" + hex + ">";
                // The message template's own team-colour tags are rewritten into a MiniMessage
                // colour tag using the team's hex colour. The uppercase team name uses the ROOT
                // locale, so the result does not depend on the server locale.
                String winTitle = msgs.raw("match.round-win-title")
                        .replace("<team_color>", colorTag)
                        .replace("</team_color>", "</color>")
                        .replace("<team_upper>", winningTeam.displayName().toUpperCase(Locale.ROOT));
                String winSubtitle = msgs.raw("match.round-win-subtitle")
                        .replace("<round>", String.valueOf(currentRound))
                        .replace("<total>", String.valueOf(totalRounds));
                platform.showTitleAndSound(playerStates.values(),
                        winTitle,
                        winSubtitle,
                        MatchPlatform.TitleCue.ROUND_WIN);
                broadcastKey("match.round-win-chat",
                        Placeholder.parsed("team_color", colorTag),
                        Placeholder.unparsed("team", winningTeam.displayName()),
                        Placeholder.unparsed("round", String.valueOf(currentRound)));
            } else {
                platform.showTitleAndSound(playerStates.values(),
                        msgs.raw("match.round-draw-title"),
                        msgs.raw("match.round-draw-subtitle"),
                        MatchPlatform.TitleCue.ROUND_DRAW);
                broadcastKey("match.round-draw-chat", Placeholder.unparsed("round", String.valueOf(currentRound)));
            }
            refreshHud();
            notifySignUpdate();
    }

    private synchronized void endMatch() {
        state = MatchState.MATCH_END;
        secondsLeft = 5;
        totalPhaseSeconds = 5;
        // The winner is decided from teamScores before disconnected players are dropped, so their
        // kills and bonuses still count toward their team.
        TeamColor winningTeam = resolveMatchWinningTeam();

        rejoinRegistry.clearArena(arena.id());

        Map<UUID, Integer> finalScores = new HashMap<>();
        // Iterates over a copy because disconnected players are removed inside the loop after
        // their match result and favourite kit are saved.
        for (UUID uuid : List.copyOf(playerStates.keySet())) {
            MatchPlayerState mp = playerStates.get(uuid);
            if (mp == null) continue;
        // Players still offline at match end are dropped from the match after their results are recorded.
            if (mp.isDisconnected()) {
                storePendingSnapshotIfDisconnected(mp);
            }
            finalScores.put(mp.uuid(), mp.matchPoints());
            boolean won = winningTeam != null && mp.team() == winningTeam;
            watch(statsRepository.recordMatchResult(mp.uuid(), mp.name(), won),
                    "recording match result for " + mp.name());
            kitTracker.getSelectedKitId(mp.uuid())
                    .ifPresent(kitId -> watch(statsRepository.updateFavoriteKit(mp.uuid(), kitId),
                            "updating favorite kit for " + mp.name()));
            // Offline players are removed here, so they miss the victory title and the top-three
            // list below, although they still appear in finalScores.
            if (mp.isDisconnected()) {
                playerStates.remove(uuid);
                roster.remove(uuid);
                kitTracker.releasePlayer(uuid);
            }
        }

        platform.fireMatchEnd(arena, winningTeam, finalScores);

        MessageManager msgs = MessageManager.global();
        if (winningTeam != null) {
            String hex = winningTeam.textColor().asHexString();
            String colorTag = "<color:" + hex + ">";
            String vicTitle = msgs.raw("match.match-victory-title")
                    .replace("<team_color>", colorTag)
                    .replace("</team_color>", "</color>")
                    .replace("<team_upper>", winningTeam.displayName().toUpperCase(Locale.ROOT));
            platform.showTitleAndSound(playerStates.values(),
                    vicTitle,
                    msgs.raw("match.match-victory-subtitle"),
                    MatchPlatform.TitleCue.MATCH_VICTORY);
            broadcastKey("match.match-results-header");
            broadcastKey("match.match-results-winner",
                    Placeholder.parsed("team_color", colorTag),
                    Placeholder.unparsed("team", winningTeam.displayName()),
                    Placeholder.unparsed("points", String.valueOf(teamScores.getOrDefault(winningTeam, 0))));
        } else {
            platform.showTitleAndSound(playerStates.values(),
                    msgs.raw("match.match-tie-title"),
                    msgs.raw("match.match-tie-subtitle"),
                    MatchPlatform.TitleCue.MATCH_TIE);
            broadcastKey("match.match-results-tie");
        }

        // The top three are ranked by match points, highest first, among the players still
        // present. If fewer than three remain, fewer lines are sent.
        List<MatchPlayerState> topPlayers = playerStates.values().stream()
                .sorted(Comparator.comparingInt(MatchPlayerState::matchPoints).reversed())
                .limit(3)
                .toList();
        for (int i = 0; i < topPlayers.size(); i++) {
            MatchPlayerState top = topPlayers.get(i);
            broadcastKey("match.match-results-top",
                    Placeholder.unparsed("rank", String.valueOf(i + 1)),
                    Placeholder.unparsed("name", top.name()),
                    Placeholder.unparsed("points", String.valueOf(top.matchPoints())),
                    Placeholder.unparsed("kills", String.valueOf(top.matchKills())));
        }
        refreshHud();
        notifySignUpdate();
    }

    private synchronized void finishAndResetMatch() {
        state = MatchState.RESETTING;
        // A new epoch ties the reset to this completion. An abort or shutdown during the reset
        // makes finishResetOnGlobal do nothing.
        long expectedEpoch = transitionEpoch.incrementAndGet();
        rejoinRegistry.clearArena(arena.id());
        platform.cancelTimedOrbs(arena.id());
        kitTracker.clearAll();
        notifySignUpdate();

        watch(resetStrategy.resetArena(arena).thenRun(() -> platform.runGlobal(() -> finishResetOnGlobal(expectedEpoch))),
                "resetting match after completion in " + arena.id());
    }

    private synchronized void finishResetOnGlobal(long expectedEpoch) {
        // Only the epoch is checked, not the state, so a match-completion reset always finishes
        // unless a newer transition has happened.
        if (transitionEpoch.get() != expectedEpoch) return;

        ServerMode serverMode = configSupplier.get().serverMode();
        List<UUID> participantsSnapshot = List.copyOf(playerStates.keySet());
        // In multi-arena mode every participant leaves the arena. Players who are online are
        // restored, and offline ones keep a pending snapshot.
        if (serverMode == ServerMode.MULTI_ARENA) {
            for (UUID uuid : participantsSnapshot) {
                MatchPlayerState mp = playerStates.remove(uuid);
                roster.remove(uuid);
                onPlayerRemoved.accept(uuid);
                if (mp != null) {
                    if (platform.isPlayerOnline(uuid)) {
                        platform.restoreOnLeaveOrReset(uuid, arena, mp.preMatchSnapshot(), serverMode, participantsSnapshot, false);
                    } else {
                        storePendingSnapshotIfDisconnected(mp);
                    }
                }
            }
            platform.clearSpectators();
            platform.clearHud();
            centerTracker.reset();
            for (TeamColor color : TeamColor.values()) {
                teamScores.put(color, 0);
            }
            state = MatchState.WAITING;
            currentRound = 0;
            startedWithMultipleTeams = false;
            notifySignUpdate();
            return;
        }

        // Outside multi-arena mode, offline players are dropped and the rest go back to the lobby.
        for (UUID uuid : participantsSnapshot) {
            MatchPlayerState mp = playerStates.get(uuid);
            if (mp != null && mp.isDisconnected()) {
                storePendingSnapshotIfDisconnected(mp);
                playerStates.remove(uuid);
                roster.remove(uuid);
                onPlayerRemoved.accept(uuid);
            }
        }
        List<UUID> remainingSnapshot = List.copyOf(playerStates.keySet());

        centerTracker.reset();
        for (TeamColor color : TeamColor.values()) {
            teamScores.put(color, 0);
        }
        kitTracker.clearAll();
        platform.clearSpectators();
        platform.clearHud();

        // Dedicated arenas keep the lobby open for the next session instead of tearing it down.
        for (MatchPlayerState mp : playerStates.values()) {
            mp.resetMatchCounters();
            // Remaining players go back into the roster unassigned with no team, ready to choose
            // again in the next lobby.
            roster.addUnassigned(mp.uuid());
            mp.setTeam(null);
            platform.detachHud(mp.uuid(), ServerMode.DEDICATED);
            platform.resetDedicatedPlayerToLobby(mp.uuid(), arena, remainingSnapshot);
        }

        currentRound = 0;
        startedWithMultipleTeams = false;
        // With two or more players left, the lobby countdown restarts at once. Otherwise the arena
        // waits for more joins.
        if (playerStates.size() >= 2) {
            state = MatchState.STARTING;
            secondsLeft = LOBBY_COUNTDOWN_SECONDS;
            totalPhaseSeconds = LOBBY_COUNTDOWN_SECONDS;
        } else {
            state = MatchState.WAITING;
            secondsLeft = 0;
            totalPhaseSeconds = 0;
        }
        refreshHud();
        notifySignUpdate();
    }

    private synchronized void finishAbortReset(long expectedEpoch) {
        // The arena only returns to WAITING if no newer transition happened, it is still
        // RESETTING, and nobody is present. A finished reset never reopens a lobby that has
        // players again.
        if (transitionEpoch.get() == expectedEpoch && state == MatchState.RESETTING && playerStates.isEmpty()) {
            state = MatchState.WAITING;
            notifySignUpdate();
        }
    }

    private void refreshHud() {
        // Marks which tracked players are spectating, so the HUD can show them apart from active
        // players.
        Set<UUID> spectatorIds = new HashSet<>();
        for (UUID uuid : playerStates.keySet()) {
            if (platform.isSpectating(uuid)) {
                spectatorIds.add(uuid);
            }
        }

        platform.updateHud(
                arena.displayName(),
                state,
                currentRound,
                totalRounds,
                secondsLeft,
                totalPhaseSeconds,
                maxPlayers(),
                playerStates.values(),
                Collections.unmodifiableMap(new EnumMap<>(teamScores)),
                centerTracker.getBlockCounts(),
                centerTracker.totalBlocks(),
                spectatorIds);
    }

    private void broadcastKey(@NotNull String key, TagResolver... resolvers) {
        // These helpers send to every tracked player, including disconnected players who are still
        // in grace. What happens with an offline recipient is up to the platform.
        for (UUID uuid : playerStates.keySet()) {
            platform.sendMessageKey(uuid, key, resolvers);
        }
    }

    private void broadcastKeyRaw(@NotNull String key, TagResolver... resolvers) {
        for (UUID uuid : playerStates.keySet()) {
            platform.sendRawMessageKey(uuid, key, resolvers);
        }
    }

    private void broadcast(@NotNull String miniMessage, TagResolver... resolvers) {
        for (UUID uuid : playerStates.keySet()) {
            platform.sendMiniMessage(uuid, miniMessage, resolvers);
        }
    }

    private void creditElimination(
            @NotNull MatchPlayerState victimState,
            @NotNull String victimName,
            @Nullable UUID attributedKiller
    ) {
        // A victim with no team produces neither a kill credit nor a death message.
        if (victimState.team() == null) {
            return;
        }
        ScoreCalculator calculator = new ScoreCalculator(configSupplier.get().rules());
        MatchPlayerState killerState = attributedKiller != null ? playerStates.get(attributedKiller) : null;
        String victimColor = "<color:" + victimState.team().textColor().asHexString() + ">";

        // Kill points go only to a tracked killer on a different team. Teammate kills, self kills
        // and kills by untracked killers all fall through to the generic death message.
        if (killerState != null && killerState.team() != null && killerState.team() != victimState.team()) {
            // Each kill scores the points for a single kill, which go to both the killer's total
            // and the killer's team score.
            int killPts = calculator.killPoints(1);
            killerState.addKill(killPts);
            addTeamScore(killerState.team(), killPts);

            String killerColor = "<color:" + killerState.team().textColor().asHexString() + ">";
            broadcastKey("match.elimination-killed",
                    Placeholder.parsed("victim_color", victimColor),
                    Placeholder.unparsed("victim", victimName),
                    Placeholder.parsed("killer_color", killerColor),
                    Placeholder.unparsed("killer", killerState.name()),
                    Placeholder.unparsed("points", String.valueOf(killPts)));
            platform.notifyKillerElimination(killerState.uuid(), victimName, killPts);
        } else {
            broadcastKey("match.elimination-generic",
                    Placeholder.parsed("victim_color", victimColor),
                    Placeholder.unparsed("victim", victimName));
        }
    }

    private void abortEmptyMatch() {
        // The phase is saved before anything is cleared. That decides whether the arena needs a
        // world reset: lobby phases go straight to WAITING, and any later phase goes through
        // RESETTING.
        MatchState previousState = state;
        long expectedEpoch = transitionEpoch.incrementAndGet();
        rejoinRegistry.clearArena(arena.id());

        // Snapshots are stored before the map is cleared, since the pending store needs the player
        // state that is about to be discarded.
        for (MatchPlayerState mp : playerStates.values()) {
            storePendingSnapshotIfDisconnected(mp);
        }
        for (UUID uuid : List.copyOf(playerStates.keySet())) {
            onPlayerRemoved.accept(uuid);
        }
        playerStates.clear();
        platform.clearSpectators();
        platform.clearHud();
        roster.clear();
        kitTracker.clearAll();
        centerTracker.reset();
        for (TeamColor color : TeamColor.values()) {
            teamScores.put(color, 0);
        }

        currentRound = 0;
        secondsLeft = 0;
        totalPhaseSeconds = 0;
        startedWithMultipleTeams = false;
        platform.cancelTimedOrbs(arena.id());

        if (previousState == MatchState.WAITING || previousState == MatchState.STARTING) {
            state = MatchState.WAITING;
            notifySignUpdate();
            return;
        }

        state = MatchState.RESETTING;
        notifySignUpdate();
        watch(resetStrategy.resetArena(arena).thenRun(() -> platform.runGlobal(() -> finishAbortReset(expectedEpoch))),
                "resetting empty match arena " + arena.id());
    }

    private void storePendingSnapshotIfDisconnected(@NotNull MatchPlayerState mp) {
        // Only disconnected multi-arena players with a snapshot are kept for a later restore. In
        // other server modes nothing is stored.
        if (mp.isDisconnected()
                && mp.preMatchSnapshot() != null
                && configSupplier.get().serverMode() == ServerMode.MULTI_ARENA) {
            pendingSnapshotStore.store(mp.uuid(), mp.preMatchSnapshot());
        }
    }

    private void notifySignUpdate() {
        onArenaStatusChanged.accept(arena.id());
    }

    private long connectedPlayerCount() {
        // Counts tracked players who are not flagged as disconnected. Teams do not matter here.
        return playerStates.values().stream().filter(mp -> !mp.isDisconnected()).count();
    }

    private int activeOrRejoinableTeamsCount() {
        int count = 0;
        // Only roster-active teams are counted. A team counts if it has a connected member or a
        // live rejoin session in this arena.
        for (TeamColor color : roster.activeTeams()) {
            boolean hasConnected = playerStates.values().stream()
                    .anyMatch(mp -> mp.team() == color && !mp.isDisconnected());
            if (hasConnected || rejoinRegistry.hasActiveSessionForTeam(arena.id(), color)) {
                count++;
            }
        }
        return count;
    }

    private void addTeamScore(@NotNull TeamColor team, int delta) {
        teamScores.merge(team, delta, Integer::sum);
    }

    private @Nullable TeamColor resolveMatchWinningTeam() {
        TeamColor best = null;
        // Starting below zero makes the first team, even with 0 points, the provisional leader. A
        // tie clears only when a strictly higher score appears. For example, RED 5, BLUE 5 and
        // GREEN 8 gives GREEN, while RED 10 and BLUE 10 gives null. No active teams also gives
        // null.
        int max = -1;
        boolean tied = false;
        for (TeamColor color : roster.activeTeams()) {
            int score = teamScores.getOrDefault(color, 0);
            if (score > max) {
                max = score;
                best = color;
                tied = false;
            } else if (score == max) {
                tied = true;
            }
        }
        return tied ? null : best;
    }

    private static int resolveRoundCount(@NotNull ArenaDefinition arena, @NotNull BattleBoxConfig config) {
        // A configured count below one becomes one. The one exception: a STANDALONE_4V4 arena
        // under a ROUND_ROBIN_4X4 config with exactly 3 rounds is played as a single round, and
        // every other combination keeps the configured count.
        int configured = Math.max(1, config.rules().rounds());
        if (arena.gameMode() == GameModeType.STANDALONE_4V4
                && config.gameMode() == GameModeType.ROUND_ROBIN_4X4
                && configured == 3) {
            return 1;
        }
        return configured;
    }

    private static @NotNull <T> CompletableFuture<T> watch(@NotNull CompletableFuture<T> future, @NotNull String context) {
        // Passes each asynchronous step and a description of it to the global ErrorLogger. Callers
        // here do not use the returned future.
        return ErrorLogger.global().handleFuture(future, context);
    }

    private @NotNull String formatMatchupSummary() {
        // Two teams give "A vs B", a single team gives just its label, three or more give a
        // comma-separated list, and no active teams give an empty string that callers check for.
        List<TeamColor> active = List.copyOf(roster.activeTeams());
        if (active.isEmpty()) {
            return "";
        }
        if (active.size() == 2) {
            return formatTeamLabel(active.get(0)) + " <gray>vs</gray> " + formatTeamLabel(active.get(1));
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < active.size(); i++) {
            if (i > 0) {
                sb.append("<gray>, </gray>");
            }
            sb.append(formatTeamLabel(active.get(i)));
        }
        return sb.toString();
    }

    private static @NotNull String formatTeamLabel(@NotNull TeamColor color) {
        return "<color:" + color.textColor().asHexString() + "><bold>" + color.displayName() + "</bold></color>";
    }
}
