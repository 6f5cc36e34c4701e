/*
 * Declares every clock, scheduling, player-state, messaging, HUD, title and event operation a
 * match needs, addressed by player UUID and arena rather than by live player objects. The player
 * methods follow the match phases: joining, kit selection, active combat, elimination, rejoin, and
 * restoring players on leave or reset. The HUD receives the whole scoreboard state in one call,
 * and the fire methods report match and round boundaries together with their outcomes.
 */
package io.github.meldevio.battlebox1920.game;

import io.github.meldevio.battlebox1920.arena.ArenaDefinition;
import io.github.meldevio.battlebox1920.arena.TeamColor;
import io.github.meldevio.battlebox1920.config.GameModeType;
import io.github.meldevio.battlebox1920.config.ServerMode;
import io.github.meldevio.battlebox1920.kit.BaseLoadoutConfig;
import io.github.meldevio.battlebox1920.kit.KitDefinition;
import io.github.meldevio.battlebox1920.kit.KitLoadoutApplier;
import io.github.meldevio.battlebox1920.kit.KitManager;
import io.github.meldevio.battlebox1920.kit.KitSelectionTracker;
import io.github.meldevio.battlebox1920.storage.RoundOutcome;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface MatchPlatform {
  /**
   * Match timing can read the current time through this method instead of the system clock.
   */
  long currentTimeMillis();

  boolean isArenaWorldLoaded(@NotNull ArenaDefinition arena);

  boolean isPlayerOnline(@NotNull UUID playerId);

  /**
   * May return null, meaning there is no snapshot to restore; restoreOnLeaveOrReset accepts a
   * nullable snapshot and the same server mode.
   */
  @Nullable
  MatchPlayerState.PlayerSnapshot capturePreMatchSnapshot(
      @NotNull UUID playerId, @NotNull ServerMode serverMode);

  void startTickerIfNeeded(@NotNull Runnable task);

  void cancelTicker();

  void runGlobal(@NotNull Runnable task);

  void runGlobalDelayed(@NotNull Runnable task, long delayTicks);

  /**
   * The team may be null, so a player can be prepared before being assigned one;
   * updateWaitingTeamItem takes a nullable team in the same way.
   */
  void prepareJoiningPlayer(
      @NotNull UUID playerId, @NotNull ArenaDefinition arena, @Nullable TeamColor team);

  void updateWaitingTeamItem(@NotNull UUID playerId, @Nullable TeamColor team);

  /**
   * The participant ids go to every method that moves a player between phases, here together
   * with the kit collaborators needed for selection.
   */
  void teleportAndPrepareKitSelection(
      @NotNull UUID playerId,
      @NotNull ArenaDefinition arena,
      @NotNull TeamColor team,
      @NotNull Collection<UUID> participants,
      @NotNull KitManager kitManager,
      @NotNull KitSelectionTracker kitSelectionTracker,
      @NotNull KitLoadoutApplier loadoutApplier);

  void openKitSelector(
      @NotNull UUID playerId,
      @NotNull ArenaDefinition arena,
      @NotNull TeamColor team,
      @NotNull KitManager kitManager,
      @NotNull KitSelectionTracker kitSelectionTracker,
      @NotNull KitLoadoutApplier loadoutApplier);

  void refreshKitSelectorForTeam(@NotNull TeamColor team);

  void prepareActiveCombatant(
      @NotNull UUID playerId,
      @NotNull ArenaDefinition arena,
      @NotNull TeamColor team,
      @NotNull Collection<UUID> participants,
      @NotNull BaseLoadoutConfig baseLoadout,
      @NotNull KitLoadoutApplier loadoutApplier,
      @Nullable KitDefinition kit);

  void eliminateToSpectator(
      @NotNull UUID playerId,
      @NotNull ArenaDefinition arena,
      @NotNull Collection<UUID> participants);

  void rejoinPlayerState(
      @NotNull UUID playerId,
      @NotNull ArenaDefinition arena,
      @NotNull MatchState state,
      @Nullable TeamColor team,
      @NotNull Collection<UUID> participants,
      @NotNull KitManager kitManager,
      @NotNull KitSelectionTracker kitSelectionTracker,
      @NotNull KitLoadoutApplier loadoutApplier);

  void restoreOnLeaveOrReset(
      @NotNull UUID playerId,
      @NotNull ArenaDefinition arena,
      @Nullable MatchPlayerState.PlayerSnapshot snapshot,
      @NotNull ServerMode serverMode,
      @NotNull Collection<UUID> participants,
      boolean synchronousShutdown);

  void resetDedicatedPlayerToLobby(
      @NotNull UUID playerId,
      @NotNull ArenaDefinition arena,
      @NotNull Collection<UUID> participants);

  void sendMessageKey(
      @NotNull UUID playerId, @NotNull String key, @NotNull TagResolver... placeholders);

  void sendRawMessageKey(
      @NotNull UUID playerId, @NotNull String key, @NotNull TagResolver... placeholders);

  void sendMiniMessage(
      @NotNull UUID playerId, @NotNull String miniMessage, @NotNull TagResolver... placeholders);

  void notifyKillerElimination(@NotNull UUID killerId, @NotNull String victimName, int pointsAwarded);

  void sealGates(@NotNull ArenaDefinition arena, boolean locked);

  void cancelTimedOrbs(@NotNull String arenaId);

  boolean isSpectating(@NotNull UUID playerId);

  void clearSpectators();

  void clearHud();

  void detachHud(@NotNull UUID playerId, @NotNull ServerMode serverMode);

  void attachHud(@NotNull UUID playerId);

  /**
   * Receives the full displayed state on every call: round counters, the phase's seconds left and
   * total, the player cap, player states, team scores, center block counts and total, and the
   * spectator ids.
   */
  void updateHud(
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
      @NotNull Set<UUID> spectatorIds);

  /**
   * The TitleCue names the moment being shown, alongside the MiniMessage title and subtitle
   * strings.
   */
  void showTitleAndSound(
      @NotNull Collection<MatchPlayerState> recipients,
      @NotNull String miniMessageTitle,
      @NotNull String miniMessageSubtitle,
      @NotNull TitleCue cue);

  /**
   * ownedCount and totalBlocks give how many center blocks the given team owns out of the total.
   */
  void playCaptureTensionCue(
      @NotNull Collection<MatchPlayerState> recipients, @NotNull TeamColor team, int ownedCount, int totalBlocks);

  void fireMatchStart(
      @NotNull ArenaDefinition arena, @NotNull Set<UUID> participants, @NotNull GameModeType mode);

  void fireRoundStart(@NotNull ArenaDefinition arena, int round, int totalRounds);

  /**
   * The winner is nullable, outcomes holds a RoundOutcome per team, and fullCapture is passed
   * along with the round end.
   */
  void fireRoundEnd(
      @NotNull ArenaDefinition arena,
      int round,
      @Nullable TeamColor winner,
      @NotNull Map<TeamColor, RoundOutcome> outcomes,
      boolean fullCapture);

  void fireMatchEnd(
      @NotNull ArenaDefinition arena,
      @Nullable TeamColor winner,
      @NotNull Map<UUID, Integer> finalScores);

  /**
   * One constant per titled moment, from the pre-round countdowns through round and match results.
   */
  enum TitleCue {
    COUNTDOWN,
    KIT_COUNTDOWN,
    ROUND_START,
    ROUND_WIN,
    ROUND_DRAW,
    MATCH_VICTORY,
    MATCH_TIE,
    OPPONENTS_WIPED
  }
}
