package io.github.meldevio.battlebox1920.storage;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;

/**
 * Async persistent statistics repository for BattleBox 1920.
 */
public interface StatsRepository {

    /**
     * Initializes the schema and storage backend.
     *
     * @return a future that completes when initialization finishes
     */
    @NotNull
    CompletableFuture<Void> initialize();

    /**
     * Finds a player by UUID.
     *
     * @param uuid the player uuid
     * @return a future containing the player when present
     */
    @NotNull
    CompletableFuture<Optional<PlayerStats>> findByUuid(@NotNull UUID uuid);

    /**
     * Loads a player profile and creates one when missing.
     *
     * @param uuid the player uuid
     * @param playerName the last known player name
     * @return a future containing the loaded profile
     */
    @NotNull
    CompletableFuture<PlayerStats> loadOrCreate(@NotNull UUID uuid, @NotNull String playerName);

    /**
     * Records round stats for a participant.
     *
     * @param uuid the player uuid
     * @param playerName the player name
     * @param killsDelta kill delta
     * @param deathsDelta death delta
     * @param woolPlacedDelta wool placement delta
     * @param pointsDelta point delta
     * @param outcome round result outcome
     * @return a future completing when persisted
     */
    @NotNull
    CompletableFuture<Void> recordRoundResult(@NotNull UUID uuid,
                                              @NotNull String playerName,
                                              int killsDelta,
                                              int deathsDelta,
                                              int woolPlacedDelta,
                                              int pointsDelta,
                                              @NotNull RoundOutcome outcome);

    /**
     * Records match stats.
     *
     * @param uuid the player uuid
     * @param playerName the player name
     * @param won whether the player won the match
     * @return a future completing when persisted
     */
    @NotNull
    CompletableFuture<Void> recordMatchResult(@NotNull UUID uuid, @NotNull String playerName, boolean won);

    /**
     * Records the most recently used kit as the player's favorite.
     *
     * @param uuid the player uuid
     * @param kitId the kit identifier
     * @return a future completing when persisted
     */
    @NotNull
    CompletableFuture<Void> updateFavoriteKit(@NotNull UUID uuid, @NotNull String kitId);

    /**
     * Loads the top players for one metric.
     *
     * @param metric the ranked metric
     * @param limit maximum number of entries
     * @return a future containing the ranked entries
     */
    @NotNull
    CompletableFuture<List<LeaderboardEntry>> getTopPlayers(@NotNull LeaderboardMetric metric, int limit);

    /**
     * Fetches the rank for a player on a metric leaderboard.
     *
     * @param uuid the player uuid
     * @param metric the ranked metric
     * @return a future containing the rank position, or {@code -1} when unranked
     */
    @NotNull
    CompletableFuture<Integer> getPlayerRank(@NotNull UUID uuid, @NotNull LeaderboardMetric metric);

    /**
     * Shuts down backend resources.
     */
    void close();
}
