/*
 * Drives one shared boss bar plus per-player sidebar and tab views for the players of a match. The
 * caller pushes a full match snapshot into updateAll, which updates the shared bar once, builds a
 * placeholder context per connected player, and queues that player's sidebar and tab render on the
 * player's own entity task. attachPlayer and detachPlayer add or remove a single player; clearAll
 * resets everything and swaps in fresh renderers. Queued tasks capture the renderer instances
 * current at queue time, so they keep working across a later clearAll.
 */
package io.github.meldevio.battlebox1920.ui;

import io.github.meldevio.battlebox1920.arena.TeamColor;
import io.github.meldevio.battlebox1920.config.ScoreboardConfig;
import io.github.meldevio.battlebox1920.config.ServerMode;
import io.github.meldevio.battlebox1920.config.TabConfig;
import io.github.meldevio.battlebox1920.core.FoliaScheduler;
import io.github.meldevio.battlebox1920.game.MatchPlayerState;
import io.github.meldevio.battlebox1920.game.MatchState;
import io.github.meldevio.battlebox1920.setup.SetupMessages;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.bossbar.BossBarViewer;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Orchestrates boss bar, sidebar (Spigot) / action bar (Folia), and tab list for arena participants.
 */
public final class MatchHudManager {

    /**
     * Used both for the bar created in the constructor and for the reset in clearAll, so a cleared
     * bar reads the same as a new one.
     */
    private static final String INITIAL_BOSS_BAR_TEXT = "<gold>Battle Box — Waiting for Players</gold>";

    /**
     * Every touch of a Player goes through runForEntity rather than running on the calling thread.
     */
    private final FoliaScheduler scheduler;
    private final Supplier<ScoreboardConfig> scoreboardConfigSupplier;
    private final Supplier<TabConfig> tabConfigSupplier;
    /**
     * clearAll replaces both with fresh instances, which forgets every stored board and tracked
     * tab. Queued tasks use the instance that was current when they were queued, so a detach or
     * render queued before clearAll still works on the boards it was meant for.
     */
    private volatile MatchSidebarRenderer sidebarRenderer;
    private volatile MatchTabManager tabManager;
    /**
     * One bar instance is shared by all viewers, so its text, progress and colour are set once per
     * update and are identical for everyone.
     */
    private final BossBar bossBar;

    public MatchHudManager(@NotNull FoliaScheduler scheduler,
                           @NotNull Supplier<ScoreboardConfig> scoreboardConfigSupplier,
                           @NotNull Supplier<TabConfig> tabConfigSupplier) {
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
        this.scoreboardConfigSupplier = Objects.requireNonNull(scoreboardConfigSupplier, "scoreboardConfigSupplier");
        this.tabConfigSupplier = Objects.requireNonNull(tabConfigSupplier, "tabConfigSupplier");
        this.sidebarRenderer = new MatchSidebarRenderer(scoreboardConfigSupplier);
        this.tabManager = new MatchTabManager(tabConfigSupplier);
        this.bossBar = BossBar.bossBar(
                SetupMessages.parse(INITIAL_BOSS_BAR_TEXT),
                1.0f, BossBar.Color.YELLOW, BossBar.Overlay.PROGRESS);
    }

    public void attachPlayer(@NotNull Player player) {
        // Only the bar is shown here; the sidebar and tab for this player first appear on the next
        // updateAll.
        scheduler.runForEntity(player, () -> player.showBossBar(bossBar), null);
    }

    public void detachPlayer(@NotNull Player player, @NotNull ServerMode serverMode) {
        // Read into locals before queuing so the task clears this player from the renderers that
        // are current now, even if clearAll swaps them before the task runs.
        MatchSidebarRenderer sidebar = sidebarRenderer;
        MatchTabManager tab = tabManager;
        scheduler.runForEntity(player, () -> {
            player.hideBossBar(bossBar);
            sidebar.clear(player);
            tab.clear(player, serverMode);
        }, null);
    }

    /**
     * Drops every HUD artefact of the match once its participants have been removed (abort,
     * shutdown, resets): the shared bar is hidden from everyone still seeing it and its text
     * reset, and all sidebar boards and tab tracking are forgotten. The manager stays usable;
     * later attach and update calls start from a clean state.
     */
    public void clearAll() {
        // The fields are swapped before any task is queued, so an updateAll running after this
        // point writes into the new, empty renderers.
        MatchSidebarRenderer oldSidebar = sidebarRenderer;
        MatchTabManager oldTab = tabManager;
        sidebarRenderer = new MatchSidebarRenderer(scoreboardConfigSupplier);
        tabManager = new MatchTabManager(tabConfigSupplier);

        // Copied first, since hiding the bar changes its viewer set.
        List<Player> viewers = new ArrayList<>();
        // Only viewers that are Players are collected; any other viewer type is left attached to
        // the bar.
        for (BossBarViewer viewer : bossBar.viewers()) {
            if (viewer instanceof Player p) {
                viewers.add(p);
            }
        }
        for (Player p : viewers) {
            scheduler.runForEntity(p, () -> {
                p.hideBossBar(bossBar);
                // The bar is hidden even for an offline player, but the board and tab are only
                // undone while the player is still online.
                if (!p.isOnline()) return;
                // Undoes the old board and tab only where they are still shown; with DEDICATED
                // the tab is reset only for players this manager wrote it for.
                oldSidebar.clear(p);
                oldTab.clear(p, ServerMode.DEDICATED);
            }, null);
        }

        // Applied immediately, while the hide tasks may still be pending; players attached again
        // later see the waiting text at full yellow progress.
        bossBar.name(SetupMessages.parse(INITIAL_BOSS_BAR_TEXT));
        bossBar.progress(1f);
        bossBar.color(BossBar.Color.YELLOW);
    }

    /**
     * Called with a full snapshot each time. Values that are the same for every player (leader,
     * formatted time, phase, tab entries, online count) are computed once on the calling thread;
     * per-player work is queued per entity.
     */
    public void updateAll(@NotNull String arenaDisplayName,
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

        // Determine the leading center team once, shared for boss bar and placeholders.
        TeamColor leader = leadingCenterTeam(centerCounts);
        // Falls back to "None" both when no team holds center blocks and when the top count is
        // tied.
        String centerOwnerName = leader != null ? leader.displayName() : "None";

        updateBossBar(state, currentRound, totalRounds, secondsLeft, totalPhaseSeconds,
                leader, centerCounts, centerTotal);

        // Build tab entries.
        List<MatchTabManager.ParticipantTabEntry> tabEntries = new ArrayList<>(states.size());
        // Counts states whose disconnected flag is clear, spectators included, using the same
        // filter as the tab entries; it does not ask the server whether the player is online.
        int onlineCount = 0;
        for (MatchPlayerState s : states) {
            if (!s.isDisconnected()) {
                onlineCount++;
                tabEntries.add(new MatchTabManager.ParticipantTabEntry(
                        s.name(), s.team(), spectatorIds.contains(s.uuid())));
            }
        }

        // Formatted once and shared by every player's context.
        String formattedTime = UiPlaceholderResolver.formatTime(secondsLeft);
        String phase = formatPhase(state);
        // Captured once so every task queued by this call renders into the same renderer pair,
        // even if clearAll runs in between.
        MatchSidebarRenderer sidebar = sidebarRenderer;
        MatchTabManager tab = tabManager;

        for (MatchPlayerState ps : states) {
            if (ps.isDisconnected()) continue;
            Player p = Bukkit.getPlayer(ps.uuid());
            if (p == null || !p.isOnline()) continue;

            TeamColor myTeam = ps.team();
            // A player without a team gets score 0, center blocks 0 and the team name "Random".
            int myScore = myTeam != null ? teamScores.getOrDefault(myTeam, 0) : 0;
            int myCenterBlocks = myTeam != null ? centerCounts.getOrDefault(myTeam, 0) : 0;
            boolean isSpectator = spectatorIds.contains(ps.uuid());

            // Count alive teammates and enemies for this player.
            int teammates = 0;
            int enemies = 0;
            // The loop does not skip the player's own state, so an alive player counts toward
            // teammates. Example: this player alive on RED, one other alive RED, three alive
            // others on other teams gives teammates 2, enemies 3. Players without a team get 0 and
            // 0.
            if (myTeam != null) {
                for (MatchPlayerState other : states) {
                    if (other.isDisconnected() || !other.isAlive() || other.team() == null) continue;
                    if (other.team() == myTeam) teammates++;
                    else enemies++;
                }
            }

            // Built before queuing, so the task renders the values of this snapshot; center blocks
            // are shown as a fraction, e.g. 3 of 9 becomes "3/9".
            UiPlaceholderResolver.Context ctx = new UiPlaceholderResolver.Context(
                    arenaDisplayName,
                    phase,
                    currentRound,
                    totalRounds,
                    formattedTime,
                    myTeam != null ? myTeam.displayName() : "Random",
                    UiPlaceholderResolver.teamShortCode(myTeam),
                    UiPlaceholderResolver.miniMessageTeamColor(myTeam),
                    ps.matchPoints(),
                    myScore,
                    ps.matchKills(),
                    ps.matchDeaths(),
                    onlineCount,
                    maxPlayers,
                    teammates,
                    enemies,
                    myCenterBlocks + "/" + centerTotal,
                    centerOwnerName,
                    p.getName()
            );

            // Rechecked inside the task because the player may leave between queuing and running.
            // Showing the bar here re-adds players who were not attached.
            scheduler.runForEntity(p, () -> {
                if (!p.isOnline()) return;
                p.showBossBar(bossBar);
                sidebar.render(p, state, ctx);
                tab.render(p, state, isSpectator, ctx, tabEntries);
            }, null);
        }
    }

    public void showTitleAndSound(@NotNull Collection<MatchPlayerState> states,
                                  @NotNull String titleMini,
                                  @NotNull String subtitleMini,
                                  @NotNull Sound sound,
                                  float pitch) {
        Component title = SetupMessages.parse(titleMini);
        Component subtitle = SetupMessages.parse(subtitleMini);
        // Fades in for 150 ms, stays 1400 ms and fades out over 350 ms; the sound plays at volume
        // 0.9 with the caller's pitch.
        Title t = Title.title(title, subtitle, Title.Times.times(Duration.ofMillis(150), Duration.ofMillis(1400), Duration.ofMillis(350)));
        for (MatchPlayerState ps : states) {
            if (ps.isDisconnected()) continue;
            Player p = Bukkit.getPlayer(ps.uuid());
            if (p == null || !p.isOnline()) continue;
            scheduler.runForEntity(p, () -> {
                p.showTitle(t);
                p.playSound(p.getLocation(), sound, 0.9f, pitch);
            }, null);
        }
    }

    public void playCaptureTensionCue(@NotNull Collection<MatchPlayerState> states,
                                      @NotNull TeamColor team,
                                      int ownedCount,
                                      int totalBlocks) {
        // Guards the threshold arithmetic below against an empty or unset center.
        if (totalBlocks <= 0) return;
        // Only escalate near crowning threshold.
        float pitch;
        // Only the last two steps before a full capture give a cue. Example: with 9 blocks, 8
        // owned plays pitch 1.85, 7 owned plays 1.45, and any other count returns with no sound or
        // message.
        if (ownedCount == totalBlocks - 1) pitch = 1.85f;
        else if (ownedCount == totalBlocks - 2) pitch = 1.45f;
        else return;

        // The team's text colour is inlined as a hex colour tag so the team name in the action bar
        // matches the team colour.
        String hex = team.textColor().asHexString();
        Component actionBar = SetupMessages.parse(
                "<color:" + hex + "><bold>" + team.displayName() + "</bold></color>"
                        + " <yellow>is capturing the center (<white>" + ownedCount + "/" + totalBlocks + "</white>)!</yellow>");

        for (MatchPlayerState ps : states) {
            if (ps.isDisconnected()) continue;
            Player p = Bukkit.getPlayer(ps.uuid());
            if (p == null || !p.isOnline()) continue;
            scheduler.runForEntity(p, () -> {
                if (!p.isOnline()) return;
                p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 0.9f, pitch);
                p.sendActionBar(actionBar);
            }, null);
        }
    }

    // ── Boss bar ─────────────────────────────────────────────────────────────

    private void updateBossBar(@NotNull MatchState state,
                               int currentRound,
                               int totalRounds,
                               int secondsLeft,
                               int totalPhaseSeconds,
                               @Nullable TeamColor leader,
                               @NotNull Map<TeamColor, Integer> centerCounts,
                               int centerTotal) {
        // Remaining time as a fraction of the phase, clamped to 0..1; for example 30 of 60 seconds
        // gives 0.5. A zero or negative phase length gives a full bar.
        float progress = totalPhaseSeconds > 0
                ? Math.clamp((float) secondsLeft / totalPhaseSeconds, 0f, 1f) : 1f;

        BossBar.Color color;
        String text;

        switch (state) {
            case WAITING -> {
                color = BossBar.Color.YELLOW;
                text = "<yellow>Waiting for players...</yellow>";
                // The waiting and end phases force a full bar regardless of the timer.
                progress = 1f;
            }
            case STARTING -> {
                color = BossBar.Color.GREEN;
                text = "<green>Match starting in <bold>" + secondsLeft + "s</bold></green>";
            }
            case KIT_SELECTION -> {
                color = BossBar.Color.BLUE;
                text = "<aqua>Round " + currentRound + "/" + totalRounds
                        + "</aqua> <gray>— Choose Your Kit:</gray> <yellow><bold>" + secondsLeft + "s</bold></yellow>";
            }
            case ACTIVE -> {
                // With a leader, the bar takes the team's colour and shows its block count, e.g.
                // "Red 5/9"; with no leader or a tie, it is white and reads Contested.
                int leadingBlocks = leader != null ? centerCounts.getOrDefault(leader, 0) : 0;
                color = leader != null ? toBossBarColor(leader) : BossBar.Color.WHITE;
                String centerInfo = leader != null
                        ? "<color:" + leader.textColor().asHexString() + ">"
                        + leader.displayName() + " " + leadingBlocks + "/" + centerTotal + "</color>"
                        : "<gray>Contested</gray>";
                text = "<gold><bold>Round " + currentRound + "/" + totalRounds
                        + "</bold></gold> <dark_gray>|</dark_gray> <white>" + secondsLeft + "s</white>"
                        + " <dark_gray>|</dark_gray> <gray>Center:</gray> " + centerInfo;
            }
            case ROUND_END -> {
                color = BossBar.Color.PURPLE;
                text = "<light_purple>Round " + currentRound + " Complete</light_purple>"
                        + " <gray>(" + secondsLeft + "s)</gray>";
            }
            case MATCH_END, RESETTING -> {
                color = BossBar.Color.WHITE;
                text = "<gold><bold>Match Complete!</bold></gold>";
                progress = 1f;
            }
            default -> {
                color = BossBar.Color.WHITE;
                text = "<white>Battle Box</white>";
            }
        }

        bossBar.name(SetupMessages.parse(text));
        bossBar.progress(progress);
        bossBar.color(color);
    }

    /**
     * Returns the team with the most center blocks, or null if tied or all zero.
     */
    @Nullable
    private static TeamColor leadingCenterTeam(@NotNull Map<TeamColor, Integer> centerCounts) {
        // A tie only counts while it is at the highest count seen so far, because a strictly
        // higher count clears it. So {RED:5, BLUE:3, LIME:3} gives RED in any iteration order,
        // {RED:3, BLUE:3} gives null, and all zeros leave best null.
        TeamColor best = null;
        int bestCount = 0;
        boolean tied = false;
        for (Map.Entry<TeamColor, Integer> entry : centerCounts.entrySet()) {
            int count = entry.getValue();
            if (count > bestCount) {
                bestCount = count;
                best = entry.getKey();
                tied = false;
            } else if (count > 0 && count == bestCount) {
                tied = true;
            }
        }
        return tied ? null : best;
    }

    @NotNull
    private static BossBar.Color toBossBarColor(@NotNull TeamColor team) {
        // Exhaustive over the four team colours; LIME maps to the bar's GREEN, since that is the
        // matching bar colour.
        return switch (team) {
            case RED -> BossBar.Color.RED;
            case BLUE -> BossBar.Color.BLUE;
            case LIME -> BossBar.Color.GREEN;
            case YELLOW -> BossBar.Color.YELLOW;
        };
    }

    @NotNull
    private static String formatPhase(@NotNull MatchState state) {
        // Short label passed into the placeholder context; this switch has no default, so it must
        // cover every MatchState constant.
        return switch (state) {
            case WAITING -> "Waiting";
            case STARTING -> "Starting";
            case KIT_SELECTION -> "Kit Select";
            case ACTIVE -> "In Fight";
            case ROUND_END -> "Round Over";
            case MATCH_END -> "Match End";
            case RESETTING -> "Resetting";
        };
    }
}
