/*
 * Turns placeholder parameter strings into display text, using a DataSource for cached stats, live
 * match views and leaderboard rows. resolve trims and lower-cases the input and sends "top_" keys
 * to leaderboard parsing, which needs no player. Other keys are fixed names looked up for the
 * given player. Missing data yields fallback text such as "0" or "None", while malformed or
 * unknown keys yield null. The DataSource interface and the LiveMatchView record keep parsing
 * apart from server objects, so any implementation can feed it.
 */
package io.github.meldevio.battlebox1920.integration;

import io.github.meldevio.battlebox1920.storage.LeaderboardEntry;
import io.github.meldevio.battlebox1920.storage.LeaderboardMetric;
import io.github.meldevio.battlebox1920.storage.PlayerStats;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.function.ToIntFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BattleBoxPlaceholderParser {
    private final DataSource dataSource;

    public BattleBoxPlaceholderParser(@NotNull DataSource dataSource) {
        this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
    }

    public @Nullable String resolve(@Nullable UUID playerId, @NotNull String params) {
        Objects.requireNonNull(params, "params");

        // Normalizing lets " Kills " match "kills"; Locale.ROOT keeps lower-casing independent of
        // the server's default locale.
        String normalized = params.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) {
            return null;
        }

        // Checked before the player check so leaderboards resolve without a player; substring(4)
        // drops "top_", turning "top_kills_1_name" into "kills_1_name".
        if (normalized.startsWith("top_")) {
            return this.resolveLeaderboard(normalized.substring(4));
        }

        if (playerId == null) {
            return null;
        }

        // Any key not listed here, such as a misspelled stat, resolves to null.
        return switch (normalized) {
            case "points" -> this.statValue(playerId, PlayerStats::points);
            case "kills" -> this.statValue(playerId, PlayerStats::kills);
            case "deaths" -> this.statValue(playerId, PlayerStats::deaths);
            case "match_wins" -> this.statValue(playerId, PlayerStats::matchWins);
            case "round_wins" -> this.statValue(playerId, PlayerStats::roundWins);
            case "wool_placed" -> this.statValue(playerId, PlayerStats::woolPlaced);
            case "favorite_kit" -> {
                PlayerStats stats = this.dataSource.getCachedPlayerStats(playerId);
                // Falls back to "None" when stats are not cached, the kit is null, or the kit is
                // blank.
                yield stats != null && stats.favoriteKit() != null && !stats.favoriteKit().isBlank()
                        ? stats.favoriteKit()
                        : "None";
            }
            case "arena" -> {
                LiveMatchView match = this.dataSource.getLiveMatchView(playerId);
                yield match != null ? match.arenaId() : "None";
            }
            case "state" -> {
                LiveMatchView match = this.dataSource.getLiveMatchView(playerId);
                yield match != null ? match.stateName() : "IDLE";
            }
            case "team" -> {
                LiveMatchView match = this.dataSource.getLiveMatchView(playerId);
                yield match != null ? match.teamName() : "None";
            }
            case "round" -> {
                LiveMatchView match = this.dataSource.getLiveMatchView(playerId);
                // For example, round 2 of 5 renders as "2/5".
                yield match != null ? match.currentRound() + "/" + match.totalRounds() : "0/0";
            }
            case "match_points" -> {
                LiveMatchView match = this.dataSource.getLiveMatchView(playerId);
                yield match != null ? String.valueOf(match.matchPoints()) : "0";
            }
            default -> null;
        };
    }

    /**
     * Uncached stats render as "0", so an unloaded player shows zero rather than nothing.
     */
    private @NotNull String statValue(@NotNull UUID playerId, @NotNull ToIntFunction<PlayerStats> extractor) {
        PlayerStats stats = this.dataSource.getCachedPlayerStats(playerId);
        return stats != null ? String.valueOf(extractor.applyAsInt(stats)) : "0";
    }

    private @Nullable String resolveLeaderboard(@NotNull String suffix) {
        // The suffix must end in "_name" or "_value"; that ending picks whether the player name or
        // the metric value is returned.
        boolean wantsName = suffix.endsWith("_name");
        boolean wantsValue = suffix.endsWith("_value");
        if (!wantsName && !wantsValue) {
            return null;
        }

        String withoutField = wantsName
                ? suffix.substring(0, suffix.length() - "_name".length())
                : suffix.substring(0, suffix.length() - "_value".length());

        // Splits at the last underscore because metric names contain underscores: "match_wins_3"
        // gives metric "match_wins" and rank "3". An index of 0 or less means no metric text, and
        // an index at the end means no rank text.
        int lastUnderscore = withoutField.lastIndexOf('_');
        if (lastUnderscore <= 0 || lastUnderscore >= withoutField.length() - 1) {
            return null;
        }

        String metricRaw = withoutField.substring(0, lastUnderscore);
        String rankRaw = withoutField.substring(lastUnderscore + 1);

        LeaderboardMetric metric = parseMetric(metricRaw);
        if (metric == null) {
            return null;
        }

        int rank;
        try {
            rank = Integer.parseInt(rankRaw);
        } catch (NumberFormatException ex) {
            return null;
        }

        // Ranks run from 1 to 100, so "top_kills_0_name" and "top_kills_101_name" both return
        // null.
        if (rank < 1 || rank > 100) {
            return null;
        }

        // Asks for at least 10 rows, so ranks 1 to 10 all use the same limit, while rank 37 asks
        // for 37 rows.
        List<LeaderboardEntry> entries = this.dataSource.getCachedTopPlayers(metric, Math.max(10, rank));
        // A rank beyond the rows returned, or no rows at all, gives "---" for a name and "0" for a
        // value.
        if (entries == null || rank > entries.size()) {
            return wantsName ? "---" : "0";
        }

        // Ranks are 1-based while the list is 0-based, so rank 1 reads index 0.
        LeaderboardEntry entry = entries.get(rank - 1);
        return wantsName ? entry.playerName() : String.valueOf(entry.value());
    }

    /**
     * Accepts the aliases "wins" and "wool"; deaths have no metric here, so "top_deaths_1_name"
     * resolves to null.
     */
    public static @Nullable LeaderboardMetric parseMetric(@NotNull String raw) {
        return switch (raw.toLowerCase(Locale.ROOT)) {
            case "points" -> LeaderboardMetric.POINTS;
            case "kills" -> LeaderboardMetric.KILLS;
            case "wins", "match_wins" -> LeaderboardMetric.MATCH_WINS;
            case "round_wins" -> LeaderboardMetric.ROUND_WINS;
            case "wool", "wool_placed" -> LeaderboardMetric.WOOL_PLACED;
            default -> null;
        };
    }

    /**
     * Each method returns null when data is absent, and the parser turns that into its fallback
     * text.
     */
    public interface DataSource {
        @Nullable PlayerStats getCachedPlayerStats(@NotNull UUID playerId);

        @Nullable LiveMatchView getLiveMatchView(@NotNull UUID playerId);

        @Nullable List<LeaderboardEntry> getCachedTopPlayers(@NotNull LeaderboardMetric metric, int limit);
    }

    /**
     * A flat snapshot of one player's match; teamName is already resolved to a display label.
     */
    public record LiveMatchView(
            @NotNull String arenaId,
            @NotNull String stateName,
            @NotNull String teamName,
            int currentRound,
            int totalRounds,
            int matchPoints
    ) {
    }
}
