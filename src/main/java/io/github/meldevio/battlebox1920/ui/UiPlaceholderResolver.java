package io.github.meldevio.battlebox1920.ui;

import io.github.meldevio.battlebox1920.arena.TeamColor;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fills the {placeholders} of the scoreboard and tab templates. Only plain {key} substitution
 * happens here; PlaceholderAPI and MiniMessage run on the result afterwards.
 */
public final class UiPlaceholderResolver {

    private UiPlaceholderResolver() {
    }

    /**
     * The per-viewer values of one HUD update, in the order MatchHudManager builds them. Each
     * component feeds the placeholder named beside it in {@link #valueOf}.
     */
    public record Context(
            @NotNull String arenaName,
            @NotNull String phase,
            int round,
            int maxRounds,
            @NotNull String time,
            @NotNull String teamName,
            @NotNull String teamShort,
            @NotNull String teamColor,
            int points,
            int teamPoints,
            int kills,
            int deaths,
            int players,
            int maxPlayers,
            int teammatesAlive,
            int opponentsAlive,
            @NotNull String centerProgress,
            @NotNull String centerOwner,
            @NotNull String playerName) {

        public Context {
            Objects.requireNonNull(arenaName, "arenaName");
            Objects.requireNonNull(phase, "phase");
            Objects.requireNonNull(time, "time");
            Objects.requireNonNull(teamName, "teamName");
            Objects.requireNonNull(teamShort, "teamShort");
            Objects.requireNonNull(teamColor, "teamColor");
            Objects.requireNonNull(centerProgress, "centerProgress");
            Objects.requireNonNull(centerOwner, "centerOwner");
            Objects.requireNonNull(playerName, "playerName");
        }
    }

    /**
     * Minutes and two-digit seconds; negative values show as 0:00. For example 75 gives "1:15".
     */
    public static @NotNull String formatTime(int seconds) {
        int clamped = Math.max(0, seconds);
        int minutes = clamped / 60;
        int rest = clamped % 60;
        return minutes + ":" + (rest < 10 ? "0" : "") + rest;
    }

    /**
     * One-letter team code for {team_short} and the nametag prefix; no team gives "?".
     */
    public static @NotNull String teamShortCode(@Nullable TeamColor team) {
        if (team == null) {
            return "?";
        }
        return switch (team) {
            case RED -> "R";
            case BLUE -> "B";
            case LIME -> "L";
            case YELLOW -> "Y";
        };
    }

    /**
     * A MiniMessage colour tag name (used as {@code <name>...</name>}) matching the team's text
     * colour. No team gives gray, so templates such as {@code <{team_color}>} still parse in the
     * lobby.
     */
    public static @NotNull String miniMessageTeamColor(@Nullable TeamColor team) {
        if (team == null) {
            return "gray";
        }
        // These are the names of each team's NamedTextColor; LIME's text colour is GREEN.
        return switch (team) {
            case RED -> "red";
            case BLUE -> "blue";
            case LIME -> "green";
            case YELLOW -> "yellow";
        };
    }

    /**
     * Replaces every known {key} with its value. Unknown keys and unmatched braces are kept as
     * written, and values are inserted verbatim (not escaped).
     */
    public static @NotNull String apply(@NotNull String template, @NotNull Context ctx) {
        Objects.requireNonNull(ctx, "ctx");
        int open = template.indexOf('{');
        if (open < 0) {
            return template;
        }
        StringBuilder out = new StringBuilder(template.length() + 32);
        int copied = 0;
        while (open >= 0) {
            int close = template.indexOf('}', open + 1);
            if (close < 0) {
                break;
            }
            String value = valueOf(template.substring(open + 1, close), ctx);
            if (value == null) {
                // Not one of ours: step past this brace only, so "{x{team}" still resolves {team}.
                open = template.indexOf('{', open + 1);
                continue;
            }
            out.append(template, copied, open).append(value);
            copied = close + 1;
            open = template.indexOf('{', copied);
        }
        out.append(template, copied, template.length());
        return out.toString();
    }

    private static @Nullable String valueOf(@NotNull String key, @NotNull Context ctx) {
        return switch (key) {
            case "arena" -> ctx.arenaName();
            case "state" -> ctx.phase();
            case "round" -> String.valueOf(ctx.round());
            case "max_rounds" -> String.valueOf(ctx.maxRounds());
            case "time" -> ctx.time();
            case "team" -> ctx.teamName();
            case "team_short" -> ctx.teamShort();
            case "team_color" -> ctx.teamColor();
            case "points" -> String.valueOf(ctx.points());
            case "team_points" -> String.valueOf(ctx.teamPoints());
            case "kills" -> String.valueOf(ctx.kills());
            case "deaths" -> String.valueOf(ctx.deaths());
            case "players" -> String.valueOf(ctx.players());
            case "max_players" -> String.valueOf(ctx.maxPlayers());
            case "teammates_alive" -> String.valueOf(ctx.teammatesAlive());
            case "opponents_alive" -> String.valueOf(ctx.opponentsAlive());
            case "center_progress" -> ctx.centerProgress();
            case "center_owner" -> ctx.centerOwner();
            case "player" -> ctx.playerName();
            default -> null;
        };
    }
}
