/*
 * Builds each viewer's player list from a config read fresh on every call. render resolves header,
 * footer and list-name templates through UiPlaceholderResolver, then the optional PlaceholderAPI
 * bridge, then SetupMessages.parse. Outside Folia it also files participants into scoreboard teams
 * whose zero-padded names order lobby first, then the colours, then spectators. activeTabPlayers
 * records who render has decorated, so that turning the feature off or calling clear undoes those
 * visuals.
 */
package io.github.meldevio.battlebox1920.ui;

import io.github.meldevio.battlebox1920.arena.TeamColor;
import io.github.meldevio.battlebox1920.config.ServerMode;
import io.github.meldevio.battlebox1920.config.TabConfig;
import io.github.meldevio.battlebox1920.core.PlatformSupport;
import io.github.meldevio.battlebox1920.game.MatchState;
import io.github.meldevio.battlebox1920.integration.OptionalPlaceholderApiBridge;
import io.github.meldevio.battlebox1920.setup.SetupMessages;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Per-viewer TAB list (header, footer, player names, optional team sort + nametag prefix). */
public final class MatchTabManager {

    /**
     * The "00_" and "99_" prefixes sort these two teams before and after every name from
     * teamSortName, which all start with "01_" to "04_".
     */
    private static final String LOBBY_TEAM_NAME = "00_lobby";
    private static final String SPEC_TEAM_NAME = "99_spec";
    /**
     * Read on each render and clear, so a config reload takes effect on the next call without
     * rebuilding the manager.
     */
    private final Supplier<TabConfig> configSupplier;

    /** One row for TAB sorting. */
    public record ParticipantTabEntry(
            @NotNull String playerName,
            @Nullable TeamColor team,
            boolean spectating) {

        @Override
        public @NotNull String playerName() {
            return playerName;
        }

        @Override
        public @Nullable TeamColor team() {
            return team;
        }
    }

    /**
     * Players whose list entry render has changed while the feature was enabled; a concurrent key
     * set lets render and clear add and remove without extra locking.
     */
    private final Set<UUID> activeTabPlayers = ConcurrentHashMap.newKeySet();

    public MatchTabManager(@NotNull Supplier<TabConfig> configSupplier) {
        this.configSupplier = Objects.requireNonNull(configSupplier, "configSupplier");
    }

    /**
     * Called per viewer; participants decides who is placed in which sort team on that viewer's
     * current scoreboard.
     */
    public void render(
            @NotNull Player player,
            @NotNull MatchState state,
            boolean spectating,
            @NotNull UiPlaceholderResolver.Context context,
            @NotNull List<ParticipantTabEntry> participants) {
        TabConfig cfg = configSupplier.get();
        // When disabled, only a player who was decorated earlier gets reset; players never touched
        // by render are left alone.
        if (!cfg.enabled()) {
            if (activeTabPlayers.remove(player.getUniqueId())) {
                resetTabVisuals(player);
            }
            return;
        }

        activeTabPlayers.add(player.getUniqueId());
        Component header = joinLines(player, cfg.header(), context);
        Component footer = joinLines(player, cfg.footer(), context);
        player.sendPlayerListHeaderAndFooter(header, footer);

        String listFormat;
        // In WAITING and STARTING the lobby format wins even for a spectating player;
        // spectatorFormat applies only once the match has moved past those states.
        if (state == MatchState.WAITING || state == MatchState.STARTING) {
            listFormat = cfg.lobbyFormat();
        } else if (spectating) {
            listFormat = cfg.spectatorFormat();
        } else {
            listFormat = cfg.playerFormat();
        }
        player.playerListName(parseLine(player, listFormat, context));

        // Team sync is skipped on Folia, and also when neither team sorting nor nametag prefixes
        // are enabled, leaving existing teams as they are.
        if (!PlatformSupport.isFolia() && (cfg.sortByTeam() || cfg.teamNametagPrefixes())) {
            syncScoreboardTeams(player.getScoreboard(), participants, cfg.teamNametagPrefixes());
        }
    }

    /**
     * Outcomes: tracked player means reset; untracked with the feature disabled means nothing;
     * untracked with the feature enabled means a reset only in MULTI_ARENA mode.
     */
    public void clear(@NotNull Player player, @NotNull ServerMode serverMode) {
        boolean wasTracked = activeTabPlayers.remove(player.getUniqueId());
        if (!wasTracked && !configSupplier.get().enabled()) {
            return;
        }
        if (serverMode == ServerMode.MULTI_ARENA || wasTracked) {
            resetTabVisuals(player);
        }
    }

    /**
     * Passing null as the list name restores the default name; team membership is removed only
     * outside Folia, mirroring where render adds it.
     */
    private static void resetTabVisuals(@NotNull Player player) {
        player.sendPlayerListHeaderAndFooter(Component.empty(), Component.empty());
        player.playerListName(null);
        if (!PlatformSupport.isFolia()) {
            Scoreboard sb = player.getScoreboard();
            removeEntryFromTeams(sb, player.getName());
        }
    }

    private static @NotNull Component joinLines(
            @NotNull Player player,
            @NotNull List<String> rawLines,
            @NotNull UiPlaceholderResolver.Context context) {
        // An empty config list gives an empty component instead of a join over nothing.
        if (rawLines.isEmpty()) {
            return Component.empty();
        }
        List<Component> parsed = rawLines.stream().map(line -> parseLine(player, line, context)).toList();
        return Component.join(JoinConfiguration.newlines(), parsed);
    }

    private static @NotNull Component parseLine(
            @NotNull Player player,
            @NotNull String template,
            @NotNull UiPlaceholderResolver.Context context) {
        // Order matters: built-in tokens are replaced first, so their output can still feed
        // PlaceholderAPI, and any markup in substituted values is parsed with the template.
        String resolved = UiPlaceholderResolver.apply(template, context);
        resolved = OptionalPlaceholderApiBridge.applyPlaceholders(player, resolved);
        return SetupMessages.parse(resolved);
    }

    private static void syncScoreboardTeams(
            @Nullable Scoreboard scoreboard,
            @NotNull List<ParticipantTabEntry> participants,
            boolean withPrefixes) {
        if (scoreboard == null) {
            return;
        }
        // All four colour teams are created if missing and have their options re-applied every
        // call, so toggling prefixes in the config takes effect on the next render.
        for (TeamColor color : TeamColor.values()) {
            String teamName = teamSortName(color);
            Team sbTeam = scoreboard.getTeam(teamName);
            if (sbTeam == null) {
                sbTeam = scoreboard.registerNewTeam(teamName);
            }
            sbTeam.color(color.textColor());
            // Friendly fire is disabled only on the colour teams; the lobby and spectator teams
            // never set it.
            sbTeam.setAllowFriendlyFire(false);
            sbTeam.setOption(Team.Option.NAME_TAG_VISIBILITY, Team.OptionStatus.ALWAYS);
            if (withPrefixes) {
                String mmColor = UiPlaceholderResolver.miniMessageTeamColor(color);
                String shortCode = UiPlaceholderResolver.teamShortCode(color);
                // Produces "[<short code>] " in bold and in the team's colour, followed by a space
                // before the player name.
                sbTeam.prefix(SetupMessages.parse(
                        "<" + mmColor + "><bold>[" + shortCode + "]</bold></" + mmColor + "> "));
            } else {
                sbTeam.prefix(Component.empty());
            }
        }
        Team lobbyTeam = scoreboard.getTeam(LOBBY_TEAM_NAME);
        if (lobbyTeam == null) {
            lobbyTeam = scoreboard.registerNewTeam(LOBBY_TEAM_NAME);
        }
        lobbyTeam.color(NamedTextColor.GRAY);
        lobbyTeam.setOption(Team.Option.NAME_TAG_VISIBILITY, Team.OptionStatus.ALWAYS);
        lobbyTeam.prefix(withPrefixes ? SetupMessages.parse("<gray>[LOBBY]</gray> ") : Component.empty());

        Team specTeam = scoreboard.getTeam(SPEC_TEAM_NAME);
        if (specTeam == null) {
            specTeam = scoreboard.registerNewTeam(SPEC_TEAM_NAME);
        }
        specTeam.color(NamedTextColor.GRAY);
        // Spectator nametags are hidden, unlike lobby and colour teams, which keep them visible.
        specTeam.setOption(Team.Option.NAME_TAG_VISIBILITY, Team.OptionStatus.NEVER);
        specTeam.prefix(withPrefixes ? SetupMessages.parse("<gray>[SPEC]</gray> ") : Component.empty());

        // Entries are only added; a name absent from participants stays in whatever team it
        // already had. A scoreboard keeps an entry in at most one team, so adding moves it.
        for (ParticipantTabEntry entry : participants) {
            // Spectating takes priority over team: a spectator with team RED goes to "99_spec"; a
            // non-spectator with no team goes to "00_lobby".
            String targetTeamName = entry.spectating()
                    ? SPEC_TEAM_NAME
                    : (entry.team() != null ? teamSortName(entry.team()) : LOBBY_TEAM_NAME);
            Team targetTeam = scoreboard.getTeam(targetTeamName);
            if (targetTeam != null && !targetTeam.hasEntry(entry.playerName())) {
                targetTeam.addEntry(entry.playerName());
            }
        }
    }

    /**
     * Touches only the six teams this class manages; any other team on the scoreboard keeps the
     * entry.
     */
    private static void removeEntryFromTeams(@Nullable Scoreboard scoreboard, @NotNull String entryName) {
        if (scoreboard == null) {
            return;
        }
        for (TeamColor color : TeamColor.values()) {
            Team team = scoreboard.getTeam(teamSortName(color));
            if (team != null && team.hasEntry(entryName)) {
                team.removeEntry(entryName);
            }
        }
        Team lobbyTeam = scoreboard.getTeam(LOBBY_TEAM_NAME);
        if (lobbyTeam != null && lobbyTeam.hasEntry(entryName)) {
            lobbyTeam.removeEntry(entryName);
        }
        Team specTeam = scoreboard.getTeam(SPEC_TEAM_NAME);
        if (specTeam != null && specTeam.hasEntry(entryName)) {
            specTeam.removeEntry(entryName);
        }
    }

    /**
     * The zero-padded numbers make lexical order RED, BLUE, LIME, YELLOW. The switch has no
     * default, so a new TeamColor constant stops compilation until it gets a name here.
     */
    public static @NotNull String teamSortName(@NotNull TeamColor color) {
        return switch (color) {
            case RED -> "01_red";
            case BLUE -> "02_blue";
            case LIME -> "03_lime";
            case YELLOW -> "04_yellow";
        };
    }
}
