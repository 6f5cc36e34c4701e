/*
 * Tracks one BattleBoxMatch per arena id and the match each player belongs to, and routes joins,
 * leaves, rejoins, connects and quits into those matches. A join request is checked against setup
 * mode and existing membership. It is then resolved to a named arena or the best-ranked one and
 * handed to a match created on demand; the player map gains an entry only after the match accepts.
 * Matches receive the shared rejoin registry, the snapshot store and a callback that deletes from
 * the player map, so they can end membership themselves. As the CombatContext, it answers item,
 * damage and team questions by looking up the player's match and that match's state.
 */
package io.github.meldevio.battlebox1920.game;

import io.github.meldevio.battlebox1920.arena.ArenaDefinition;
import io.github.meldevio.battlebox1920.arena.ArenaManager;
import io.github.meldevio.battlebox1920.arena.reset.ArenaResetStrategy;
import io.github.meldevio.battlebox1920.config.BattleBoxConfig;
import io.github.meldevio.battlebox1920.config.GameModeType;
import io.github.meldevio.battlebox1920.config.MessageManager;
import io.github.meldevio.battlebox1920.config.ScoreboardConfig;
import io.github.meldevio.battlebox1920.config.ServerMode;
import io.github.meldevio.battlebox1920.config.TabConfig;
import io.github.meldevio.battlebox1920.core.ErrorLogger;
import io.github.meldevio.battlebox1920.core.FoliaScheduler;
import io.github.meldevio.battlebox1920.item.CombatContext;
import io.github.meldevio.battlebox1920.item.CustomItemRegistry;
import io.github.meldevio.battlebox1920.item.TargetFilter;
import io.github.meldevio.battlebox1920.item.TimedOrbManager;
import io.github.meldevio.battlebox1920.kit.KitLoadoutApplier;
import io.github.meldevio.battlebox1920.kit.KitManager;
import io.github.meldevio.battlebox1920.kit.KitSelectorGui;
import io.github.meldevio.battlebox1920.storage.StatsRepository;
import io.github.meldevio.battlebox1920.ui.MatchHotbarItems;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Logger;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Central coordinator for active matches. Owns the mapping of players to matches and arbitrates
 * the combat gates (who can be hit, whether custom items may be used, team awareness) through the
 * {@link CombatContext} interface.
 */
public final class MatchManager implements CombatContext {

  private final Plugin plugin;
  private final ArenaManager arenaManager;
  private final FoliaScheduler scheduler;
  /**
   * Read on every call rather than cached, so a reloaded config takes effect on the next join,
   * rejoin or connect.
   */
  private final Supplier<BattleBoxConfig> configSupplier;
  private final Supplier<ScoreboardConfig> scoreboardConfigSupplier;
  private final Supplier<TabConfig> tabConfigSupplier;
  private final ArenaResetStrategy resetStrategy;
  private final TimedOrbManager timedOrbManager;
  private final CustomItemRegistry itemRegistry;
  private final KitManager kitManager;
  private final KitLoadoutApplier loadoutApplier;
  // Resolved lazily at match creation.
  private final Supplier<StatsRepository> statsRepositorySupplier;
  private final MatchHotbarItems hotbarItems;
  /**
   * Returns true for players currently in arena setup, who are refused both joining and rejoining.
   */
  private final Predicate<UUID> inSetupCheck;
  private final Logger logger;

  /**
   * One match per arena id; entries are created on first join by getOrCreateMatch, which also
   * replaces an idle, empty one whose arena has changed, and in this class only shutdownAll
   * removes them.
   */
  private final ConcurrentHashMap<String, BattleBoxMatch> matchesByArena = new ConcurrentHashMap<>();
  /**
   * Presence of a key is what isInMatch and every combat gate treat as being in a match; entries
   * are added only after a match accepts the player and are removed on voluntary leave or through
   * the callback each match receives.
   */
  private final ConcurrentHashMap<UUID, BattleBoxMatch> matchByPlayer = new ConcurrentHashMap<>();
  /**
   * Shared with every match created here, so sessions recorded by a match are visible to
   * rejoinMatch and handleJoin.
   */
  private final RejoinRegistry rejoinRegistry = new RejoinRegistry();
  // Pre-match inventory/location snapshots from expired rejoin sessions, restored when the
  // player next joins.
  private final PendingSnapshotStore<MatchPlayerState.PlayerSnapshot> pendingSnapshotRestores =
      new PendingSnapshotStore<>();
  /**
   * Volatile with a no-op default; matches call it through a lambda that reads this field on each
   * call, so replacing it later also reaches matches already created.
   */
  private volatile Consumer<String> arenaStatusListener = arenaId -> {};

  public MatchManager(
      @NotNull Plugin plugin,
      @NotNull ArenaManager arenaManager,
      @NotNull FoliaScheduler scheduler,
      @NotNull Supplier<BattleBoxConfig> configSupplier,
      @NotNull Supplier<ScoreboardConfig> scoreboardConfigSupplier,
      @NotNull Supplier<TabConfig> tabConfigSupplier,
      @NotNull ArenaResetStrategy resetStrategy,
      @NotNull TimedOrbManager timedOrbManager,
      @NotNull CustomItemRegistry itemRegistry,
      @NotNull KitManager kitManager,
      @NotNull KitLoadoutApplier loadoutApplier,
      @NotNull Supplier<StatsRepository> statsRepositorySupplier,
      @NotNull MatchHotbarItems hotbarItems,
      @NotNull Predicate<UUID> inSetupCheck,
      @NotNull Logger logger) {
    // Every dependency is checked here, so a missing one fails at construction rather than at the
    // first join or combat check.
    this.plugin = Objects.requireNonNull(plugin, "plugin");
    this.arenaManager = Objects.requireNonNull(arenaManager, "arenaManager");
    this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
    this.configSupplier = Objects.requireNonNull(configSupplier, "configSupplier");
    this.scoreboardConfigSupplier =
        Objects.requireNonNull(scoreboardConfigSupplier, "scoreboardConfigSupplier");
    this.tabConfigSupplier = Objects.requireNonNull(tabConfigSupplier, "tabConfigSupplier");
    this.resetStrategy = Objects.requireNonNull(resetStrategy, "resetStrategy");
    this.timedOrbManager = Objects.requireNonNull(timedOrbManager, "timedOrbManager");
    this.itemRegistry = Objects.requireNonNull(itemRegistry, "itemRegistry");
    this.kitManager = Objects.requireNonNull(kitManager, "kitManager");
    this.loadoutApplier = Objects.requireNonNull(loadoutApplier, "loadoutApplier");
    this.statsRepositorySupplier =
        Objects.requireNonNull(statsRepositorySupplier, "statsRepositorySupplier");
    this.hotbarItems = Objects.requireNonNull(hotbarItems, "hotbarItems");
    this.inSetupCheck = Objects.requireNonNull(inSetupCheck, "inSetupCheck");
    this.logger = Objects.requireNonNull(logger, "logger");
  }

  public void setArenaStatusListener(@NotNull Consumer<String> arenaStatusListener) {
    this.arenaStatusListener = Objects.requireNonNull(arenaStatusListener, "arenaStatusListener");
  }

  @NotNull
  public Supplier<BattleBoxConfig> configSupplier() {
    return configSupplier;
  }

  /** Whether the player holds a valid rejoin session for an ongoing match. */
  public boolean hasRejoinSession(@NotNull UUID playerId) {
    // Uses peekValid, so checking does not use up the session; only rejoinMatch consumes it.
    return rejoinRegistry.peekValid(playerId).isPresent();
  }

  /** Whether the arena currently has a running match. */
  public boolean isArenaRunningMatch(@NotNull String arenaId) {
    BattleBoxMatch match = matchesByArena.get(arenaId);
    return match != null && match.isRunningMatch();
  }

  /**
   * Force-aborts the arena's match and restores its players. Returns true when there was a
   * running match or players to abort.
   */
  public boolean abortMatch(@NotNull String arenaId, @NotNull String reasonMessage) {
    BattleBoxMatch match = matchesByArena.get(arenaId);
    // An idle match that still has waiting players counts, so they get restored; only a
    // non-running, empty match returns false.
    if (match == null || (!match.isRunningMatch() && match.playerCount() == 0)) {
      return false;
    }
    match.abortAndRestore(reasonMessage);
    return true;
  }

  public boolean isInMatch(@NotNull UUID playerId) {
    return matchByPlayer.containsKey(Objects.requireNonNull(playerId, "playerId"));
  }

  @NotNull
  public Optional<BattleBoxMatch> matchForPlayer(@NotNull UUID playerId) {
    return Optional.ofNullable(matchByPlayer.get(playerId));
  }

  @NotNull
  public Optional<BattleBoxMatch> matchForArena(@NotNull String arenaId) {
    return Optional.ofNullable(matchesByArena.get(arenaId));
  }

  /** Joins a named arena, or the best available one when no id is given. */
  public boolean joinArena(@NotNull Player player, @Nullable String arenaId) {
    // Passes no mode filter; a null or blank arenaId falls through to automatic arena selection.
    return joinArenaInternal(player, arenaId, null);
  }

  /**
   * Joins the joinable ready arena with the most players. A non-null {@code modeFilter} restricts
   * the choice to arenas of that game mode.
   */
  public boolean joinBestArena(@NotNull Player player, @Nullable GameModeType modeFilter) {
    return joinArenaInternal(player, null, modeFilter);
  }

  private boolean joinArenaInternal(
      @NotNull Player player, @Nullable String arenaId, @Nullable GameModeType modeFilter) {
    MessageManager msgs = MessageManager.global();
    // Checks run in a fixed order: setup mode, then existing membership, then arena lookup, so a
    // player in setup always gets the setup message first.
    if (inSetupCheck.test(player.getUniqueId())) {
      msgs.send(player, "match.exit-setup-first");
      return false;
    }
    if (matchByPlayer.containsKey(player.getUniqueId())) {
      msgs.send(player, "match.already-in-match");
      return false;
    }
    ArenaDefinition targetArena;
    if (arenaId != null && !arenaId.isBlank()) {
      targetArena = arenaManager.find(arenaId).orElse(null);
      // A named arena must exist and be ready and enabled; whether its match accepts the player is
      // decided later by joinPlayer.
      if (targetArena == null || !targetArena.isReadyAndEnabled()) {
        msgs.send(player, "match.arena-unavailable", Placeholder.unparsed("id", arenaId));
        return false;
      }
    } else {
      targetArena = findBestAvailableArena(modeFilter).orElse(null);
      if (targetArena == null) {
        if (modeFilter != null) {
          msgs.send(
              player,
              "match.no-mode-arenas-available",
              Placeholder.unparsed("mode", modeFilter == GameModeType.STANDALONE_4V4 ? "4v4" : "4x4"));
        } else {
          msgs.send(player, "match.no-arenas-available");
        }
        return false;
      }
    }
    // The match is created and registered even if joinPlayer then refuses the player, and it stays
    // in matchesByArena for later joins.
    BattleBoxMatch match = getOrCreateMatch(targetArena);
    if (!match.joinPlayer(player)) {
      msgs.send(player, "match.arena-full-or-running", Placeholder.unparsed("id", targetArena.id()));
      return false;
    }
    // Recorded only after the match accepts, so a refused join leaves no player entry behind.
    matchByPlayer.put(player.getUniqueId(), match);
    return true;
  }

  /** Leaves the current match voluntarily. */
  public boolean leaveMatch(@NotNull Player player) {
    // The session is cleared first, even when the player turns out not to be in a match, so a
    // voluntary leave can never be undone through rejoin.
    rejoinRegistry.clearPlayer(player.getUniqueId());
    // The player map entry is removed before the match is told of the leave.
    BattleBoxMatch match = matchByPlayer.remove(player.getUniqueId());
    if (match == null) {
      MessageManager.global().send(player, "match.not-in-match");
      return false;
    }
    match.leavePlayer(player, false);
    return true;
  }

  /**
   * Rejoins the match of the player's valid rejoin session. With {@code auto} set, most failure
   * messages are suppressed.
   */
  public boolean rejoinMatch(@NotNull Player player, boolean auto) {
    BattleBoxConfig cfg = configSupplier.get();
    MessageManager msgs = MessageManager.global();
    if (!cfg.rejoin().enabled()) {
      if (!auto) {
        msgs.send(player, "match.rejoin-disabled");
      }
      return false;
    }
    if (inSetupCheck.test(player.getUniqueId())) {
      if (!auto) {
        msgs.send(player, "match.exit-setup-first");
      }
      return false;
    }
    if (matchByPlayer.containsKey(player.getUniqueId())) {
      if (!auto) {
        msgs.send(player, "match.rejoin-already-in-match");
      }
      return false;
    }
    // consumeValid removes the session, so it is used up even when the match below has ended; a
    // second attempt then gets the rejoin-none message.
    RejoinSession session = rejoinRegistry.consumeValid(player.getUniqueId()).orElse(null);
    if (session == null) {
      if (!auto) {
        msgs.send(player, "match.rejoin-none");
      }
      return false;
    }
    BattleBoxMatch match = matchesByArena.get(session.arenaId());
    if (match == null || !match.rejoinPlayer(player, session)) {
      // Unlike the earlier failures, this message is sent even when auto is set.
      msgs.send(player, "match.rejoin-already-ended");
      return false;
    }
    matchByPlayer.put(player.getUniqueId(), match);
    return true;
  }

  // --- JOIN / QUIT WIRING --------------------------------------------------------------------

  /** Handles a joining player: rejoin, pending snapshot restores and dedicated auto-join. */
  public void handleJoin(@NotNull Player player) {
    BattleBoxConfig cfg = configSupplier.get();
    // Three paths: a valid rejoin session leads to an auto-rejoin or a prompt; otherwise a pending
    // snapshot is restored; last comes dedicated-mode auto-join, which the rejoin paths may skip.
    if (cfg.rejoin().enabled() && rejoinRegistry.peekValid(player.getUniqueId()).isPresent()) {
      if (cfg.rejoin().autoRejoinOnConnect()) {
        scheduler.runForEntityDelayed(
            player,
            () -> {
              // Rechecked when the task runs, because the player may have gone offline or entered
              // a match during the delay.
              if (player.isOnline() && !matchByPlayer.containsKey(player.getUniqueId())) {
                rejoinMatch(player, true);
              }
            },
            null,
            5L);
        // Returning here also skips the dedicated auto-join, so the player is not placed into a
        // new arena even if the rejoin then fails.
        return;
      }
      scheduler.runForEntityDelayed(
          player,
          () -> {
            // Prompts only if the session still exists after the delay, since it may have been
            // consumed or expired by then.
            if (player.isOnline()
                && rejoinRegistry.peekValid(player.getUniqueId()).isPresent()) {
              MessageManager.global().send(player, "match.rejoin-prompt");
            }
          },
          null,
          10L);
      // In dedicated mode the prompt path skips auto-join so the player stays free to rejoin; in
      // other modes the check further down returns anyway.
      if (cfg.serverMode() == ServerMode.DEDICATED) {
        return;
      }
    } else {
      // No active rejoin session: restore any snapshot left behind by an expired one.
      MatchPlayerState.PlayerSnapshot pending =
          pendingSnapshotRestores.consume(player.getUniqueId());
      if (pending != null) {
        scheduler.runForEntityDelayed(
            player,
            () -> {
              if (!player.isOnline()) {
                return;
              }
              // The player is prepared first and then moved with teleportAsync. The inventory
              // restore runs only after the teleport completes, back on the player's scheduler,
              // and only if the player is still online.
              MatchPlayerState.PlayerSnapshot.prepareForSafeTeleport(player);
              // Any failure of the teleport future goes to ErrorLogger with a description naming
              // the player.
              new ErrorLogger(logger)
                  .handleFuture(
                      player
                          .teleportAsync(pending.location())
                          .thenRun(
                              () ->
                                  scheduler.runForEntity(
                                      player,
                                      () -> {
                                        if (player.isOnline()) {
                                          pending.restoreTo(player);
                                          MessageManager.global()
                                              .send(player, "match.snapshot-restored");
                                        }
                                      },
                                      null)),
                      "restoring expired-rejoin snapshot for " + player.getName());
            },
            null,
            5L);
      }
    }
    // Only dedicated servers auto-join a connecting player into the best available arena.
    if (cfg.serverMode() != ServerMode.DEDICATED) {
      return;
    }
    scheduler.runForEntityDelayed(
        player,
        () -> {
          if (player.isOnline() && !matchByPlayer.containsKey(player.getUniqueId())) {
            joinArena(player, null);
          }
        },
        null,
        5L);
  }

  /** Handles a quitting player, passing the disconnect on to the player's match. */
  public void handleQuit(@NotNull Player player) {
    // Kit selector state is cleared for every quitting player, whether in a match or not.
    KitSelectorGui.clearPlayerState(player.getUniqueId());

    BattleBoxMatch match = matchByPlayer.get(player.getUniqueId());
    if (match != null) {
      // The player map entry is not removed here; the match decides what happens to it.
      match.handleUnexpectedDisconnect(player);
    }
  }

  /** Shuts down all matches and clears all tracked state. */
  public void shutdownAll() {
    // Iterates a copy, so map changes made while matches shut down do not affect the loop; both
    // maps are cleared afterwards regardless.
    for (BattleBoxMatch match : List.copyOf(matchesByArena.values())) {
      match.shutdown();
    }
    matchesByArena.clear();
    matchByPlayer.clear();
    rejoinRegistry.clearAll();
    pendingSnapshotRestores.clear();
    KitSelectorGui.clearAllCooldowns();
  }

  // --- COMBAT CONTEXT ------------------------------------------------------------------------

  @Override
  public boolean isSpectating(@NotNull UUID playerUuid) {
    BattleBoxMatch match = matchByPlayer.get(playerUuid);
    return match != null && match.isSpectating(playerUuid);
  }

  /** Arenas without a running match count as active; otherwise only the ACTIVE state does. */
  @Override
  public boolean isArenaCombatActive(@Nullable String arenaId) {
    // No arena id means combat is not gated by a match. For example, an arena whose running match
    // is in any state but ACTIVE gives false, and gives true once ACTIVE or once no match is
    // running.
    if (arenaId == null || arenaId.isBlank()) {
      return true;
    }
    BattleBoxMatch match = matchesByArena.get(arenaId);
    if (match == null || !match.isRunningMatch()) {
      return true;
    }
    return match.state() == MatchState.ACTIVE;
  }

  @Override
  public boolean canUseCustomItems(@NotNull Player player) {
    // Spectator game mode blocks items even for players outside any match.
    if (player.getGameMode() == GameMode.SPECTATOR) {
      return false;
    }
    BattleBoxMatch match = matchByPlayer.get(player.getUniqueId());
    if (match == null) {
      // Players outside a match are not restricted by this gate.
      return true;
    }
    if (match.state() != MatchState.ACTIVE || match.isSpectating(player.getUniqueId())) {
      return false;
    }
    // A missing player state counts as not alive, so items are refused.
    return match.playerState(player.getUniqueId()).map(state -> state.isAlive()).orElse(false);
  }

  @Override
  public boolean canAffect(
      @Nullable UUID sourceUuid, @NotNull Entity target, @NotNull TargetFilter filter) {
    // Only player targets inside a match are gated here: the match must be ACTIVE and the target
    // must be neither spectating nor dead. Any other target falls through to the interface's
    // default check.
    if (target instanceof Player player) {
      BattleBoxMatch targetMatch = matchByPlayer.get(player.getUniqueId());
      if (targetMatch != null
          && (targetMatch.state() != MatchState.ACTIVE
              || targetMatch.isSpectating(player.getUniqueId())
              || !targetMatch
                  .playerState(player.getUniqueId())
                  .map(state -> state.isAlive())
                  .orElse(false))) {
        return false;
      }
    }
    return CombatContext.super.canAffect(sourceUuid, target, filter);
  }

  @Override
  public void recordDamage(@NotNull UUID targetUuid, @Nullable UUID attackerUuid) {
    // Null attackers and self-damage are ignored, and only targets in an ACTIVE match get a
    // timestamped entry from an attacker.
    if (attackerUuid == null || targetUuid.equals(attackerUuid)) {
      return;
    }
    BattleBoxMatch match = matchByPlayer.get(targetUuid);
    if (match == null || match.state() != MatchState.ACTIVE) {
      return;
    }
    match.playerState(targetUuid)
        .ifPresent(state -> state.recordDamageFrom(attackerUuid, System.currentTimeMillis()));
  }

  @Override
  public boolean areTeammates(@NotNull UUID first, @NotNull UUID second) {
    if (first.equals(second)) {
      return true;
    }
    // Compared by reference, so both players must be in the very same match object before the
    // match compares their teams.
    BattleBoxMatch firstMatch = matchByPlayer.get(first);
    BattleBoxMatch secondMatch = matchByPlayer.get(second);
    return firstMatch != null && firstMatch == secondMatch && firstMatch.areTeammates(first, second);
  }

  @Override
  @Nullable
  public String activeArenaId(@NotNull Location location) {
    // Only arenas that currently have a match object are searched, in the map's unordered
    // iteration, and the first arena containing the location wins.
    if (location.getWorld() == null) {
      return null;
    }
    location.getWorld().getName();
    for (BattleBoxMatch match : matchesByArena.values()) {
      ArenaDefinition arena = match.arena();
      if (arena.containsLocation(location)) {
        return arena.id();
      }
    }
    return null;
  }

  // --- INTERNALS -----------------------------------------------------------------------------

  @NotNull
  private BattleBoxMatch getOrCreateMatch(@NotNull ArenaDefinition arena) {
    // compute makes creation atomic per arena id, so concurrent joins to one arena share a
    // single match. An idle, empty match whose arena was saved, edited or reloaded since is
    // replaced, so the join plays the arena as it is now. The stats repository is resolved once
    // here for each new match. The status lambda reads arenaStatusListener when it is called, not
    // when the match is built.
    return matchesByArena.compute(
        arena.id(),
        (ignored, existing) ->
            existing != null
                    && (existing.isRunningMatch() || existing.playerCount() > 0 || existing.arena().equals(arena))
                ? existing
                : new BattleBoxMatch(
                plugin,
                arena,
                scheduler,
                configSupplier,
                scoreboardConfigSupplier,
                tabConfigSupplier,
                resetStrategy,
                timedOrbManager,
                itemRegistry,
                kitManager,
                loadoutApplier,
                statsRepositorySupplier.get(),
                hotbarItems,
                rejoinRegistry,
                pendingSnapshotRestores,
                logger,
                matchByPlayer::remove,
                arenaId -> arenaStatusListener.accept(arenaId)));
  }

  @NotNull
  private Optional<ArenaDefinition> findBestAvailableArena(@Nullable GameModeType modeFilter) {
    // Arenas are filtered by mode and by whether an existing match still accepts joins, and an
    // arena without a match counts as 0 players. Example: A with 3 waiting, B with none and C with
    // a non-joinable match gives A. On a tie, Stream.max keeps the earlier arena in readyArenas
    // order.
    List<ArenaDefinition> ready = arenaManager.readyArenas();
    if (ready.isEmpty()) {
      return Optional.empty();
    }
    return ready.stream()
        .filter(arena -> modeFilter == null || arena.gameMode() == modeFilter)
        .filter(
            arena -> {
              BattleBoxMatch existing = matchesByArena.get(arena.id());
              return existing == null || existing.canJoin();
            })
        .max(
            Comparator.comparingInt(
                arena -> {
                  BattleBoxMatch existing = matchesByArena.get(arena.id());
                  return existing != null ? existing.playerCount() : 0;
                }));
  }
}
