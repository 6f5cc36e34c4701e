/*
 * Connects PlaceholderAPI requests to the plugin's player stats, live matches and leaderboards.
 * onRequest turns the optional player into a UUID and passes it, with the raw params, to a
 * BattleBoxPlaceholderParser. The parser calls back into the inner LiveDataSource for each value
 * it needs. LiveDataSource reads the player stats cache, asks MatchManager for the player's
 * current match and state, and takes leaderboard rows from whichever cache the supplier returns at
 * that moment. The identifier is the prefix of each placeholder, so %battlebox1920_kills% reaches
 * the parser as "kills".
 */
package io.github.meldevio.battlebox1920.integration;

import io.github.meldevio.battlebox1920.game.BattleBoxMatch;
import io.github.meldevio.battlebox1920.game.MatchManager;
import io.github.meldevio.battlebox1920.game.MatchPlayerState;
import io.github.meldevio.battlebox1920.storage.LeaderboardCache;
import io.github.meldevio.battlebox1920.storage.LeaderboardEntry;
import io.github.meldevio.battlebox1920.storage.LeaderboardMetric;
import io.github.meldevio.battlebox1920.storage.PlayerStats;
import io.github.meldevio.battlebox1920.storage.StatsRepository;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BattleBoxPlaceholderExpansion extends PlaceholderExpansion {
    private final Plugin plugin;
    private final PlayerStatsCache playerStatsCache;
    private final MatchManager matchManager;
    /**
     * Kept as a supplier and resolved on every leaderboard lookup, so each request uses whatever
     * cache instance the supplier returns at that time.
     */
    private final Supplier<LeaderboardCache> leaderboardCacheSupplier;
    /**
     * Also resolved per call, and only on a leaderboard cache miss.
     */
    private final Supplier<StatsRepository> statsRepositorySupplier;
    private final BattleBoxPlaceholderParser parser;

    public BattleBoxPlaceholderExpansion(
            @NotNull Plugin plugin,
            @NotNull PlayerStatsCache playerStatsCache,
            @NotNull MatchManager matchManager,
            @NotNull Supplier<LeaderboardCache> leaderboardCacheSupplier,
            @NotNull Supplier<StatsRepository> statsRepositorySupplier
    ) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.playerStatsCache = Objects.requireNonNull(playerStatsCache, "playerStatsCache");
        this.matchManager = Objects.requireNonNull(matchManager, "matchManager");
        this.leaderboardCacheSupplier = Objects.requireNonNull(leaderboardCacheSupplier, "leaderboardCacheSupplier");
        this.statsRepositorySupplier = Objects.requireNonNull(statsRepositorySupplier, "statsRepositorySupplier");
        // Built once and reused for every request; the inner data source reads this expansion's
        // fields only when called, never during construction.
        this.parser = new BattleBoxPlaceholderParser(new LiveDataSource());
    }

    @Override
    public @NotNull String getIdentifier() {
        return "battlebox1920";
    }

    @Override
    public @NotNull String getAuthor() {
        return "example-author";
    }

    @Override
    public @NotNull String getVersion() {
        // Taken from the plugin's metadata, so the expansion reports the same version as the
        // plugin.
        return this.plugin.getPluginMeta().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true tells PlaceholderAPI to keep this expansion registered when
        // PlaceholderAPI itself reloads.
        return true;
    }

    @Override
    public @Nullable String onRequest(@Nullable OfflinePlayer player, @NotNull String params) {
        // A null player gives a null UUID, and the parser then answers only "top_" placeholders
        // and returns null for per-player keys.
        UUID playerId = player != null ? player.getUniqueId() : null;
        return this.parser.resolve(playerId, params);
    }

    private final class LiveDataSource implements BattleBoxPlaceholderParser.DataSource {
        @Override
        public @Nullable PlayerStats getCachedPlayerStats(@NotNull UUID uuid) {
            return playerStatsCache.getCached(uuid);
        }

        @Override
        public @Nullable BattleBoxPlaceholderParser.LiveMatchView getLiveMatchView(@NotNull UUID uuid) {
            // Null when the player is in no match or has no state in it; the parser then shows its
            // idle defaults such as "None", "IDLE" and "0/0".
            BattleBoxMatch match = matchManager.matchForPlayer(uuid).orElse(null);
            if (match == null) {
                return null;
            }
            MatchPlayerState state = match.playerState(uuid).orElse(null);
            if (state == null) {
                return null;
            }
            // A player with no assigned team is shown as "Random" rather than null, because
            // LiveMatchView declares every name field not-null.
            return new BattleBoxPlaceholderParser.LiveMatchView(
                    match.arena().id(),
                    match.state().name(),
                    state.team() != null ? state.team().displayName() : "Random",
                    match.currentRound(),
                    match.totalRounds(),
                    state.matchPoints()
            );
        }

        @Override
        public @Nullable List<LeaderboardEntry> getCachedTopPlayers(@NotNull LeaderboardMetric metric, int limit) {
            LeaderboardCache cache = leaderboardCacheSupplier.get();
            List<LeaderboardEntry> cached = cache.getTopPlayers(metric, limit);
            if (cached == null) {
                // Cache miss: query the repository; this lookup still returns null.
                statsRepositorySupplier.get().getTopPlayers(metric, limit);
            }
            // On a miss this is null, and the parser renders "---" for a name or "0" for a value.
            return cached;
        }
    }
}
