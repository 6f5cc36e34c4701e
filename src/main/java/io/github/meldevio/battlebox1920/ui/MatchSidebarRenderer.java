/*
 * Shows each player a private scoreboard sidebar, or on Folia an action bar line, built from
 * config templates resolved against a placeholder context. Boards are created lazily per player
 * UUID and kept in a concurrent map. Each render rewrites up to fifteen fixed line entries, and
 * clear puts the player back on the main scoreboard.
 */
package io.github.meldevio.battlebox1920.ui;

import io.github.meldevio.battlebox1920.config.ScoreboardConfig;
import io.github.meldevio.battlebox1920.core.PlatformSupport;
import io.github.meldevio.battlebox1920.game.MatchState;
import io.github.meldevio.battlebox1920.integration.OptionalPlaceholderApiBridge;
import io.github.meldevio.battlebox1920.setup.SetupMessages;
import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.jetbrains.annotations.NotNull;

/**
 * In-match sidebar (Spigot) or action bar (Folia). Uses {@link UiPlaceholderResolver}.
 */
public final class MatchSidebarRenderer {

    private static final int MAX_LINES = 15;
    /**
     * Every player gets a fresh Scoreboard, so the same objective name is registered once per
     * board without clashing.
     */
    private static final String OBJECTIVE_NAME = "bb1920_hud";

    private final Supplier<ScoreboardConfig> configSupplier;
    /**
     * render and clear run inside per-entity tasks for different players, so the map can be
     * reached from more than one thread.
     */
    private final ConcurrentHashMap<UUID, PlayerBoard> boards = new ConcurrentHashMap<>();

    public MatchSidebarRenderer(@NotNull Supplier<ScoreboardConfig> configSupplier) {
        this.configSupplier = Objects.requireNonNull(configSupplier, "configSupplier");
    }

    public void render(@NotNull Player player,
                       @NotNull MatchState state,
                       @NotNull UiPlaceholderResolver.Context context) {
        ScoreboardConfig cfg = configSupplier.get();
        // Turning the sidebar off in config removes an existing board on the player's next render.
        if (!cfg.enabled()) {
            if (boards.containsKey(player.getUniqueId())) {
                clear(player);
            }
            return;
        }
        // The Folia path never creates a board, so clear only has to blank the action bar there.
        if (PlatformSupport.isFolia()) {
            String rawBar = UiPlaceholderResolver.apply(cfg.foliaActionBar(), context);
            rawBar = OptionalPlaceholderApiBridge.applyPlaceholders(player, rawBar);
            player.sendActionBar(SetupMessages.parse(rawBar));
            return;
        }
        ScoreboardManager manager = Bukkit.getScoreboardManager();
        if (manager == null) {
            return;
        }
        String rawTitle = UiPlaceholderResolver.apply(cfg.title(), context);
        rawTitle = OptionalPlaceholderApiBridge.applyPlaceholders(player, rawTitle);
        Component titleComponent = SetupMessages.parse(rawTitle);
        PlayerBoard board = boards.computeIfAbsent(player.getUniqueId(), ignored -> {
            Scoreboard sb = manager.getNewScoreboard();
            Objective obj = sb.registerNewObjective(OBJECTIVE_NAME, Criteria.DUMMY, titleComponent);
            obj.setDisplaySlot(DisplaySlot.SIDEBAR);
            obj.numberFormat(NumberFormat.blank());
            return new PlayerBoard(sb, obj);
        });
        board.objective().displayName(titleComponent);

        List<String> templates = cfg.linesFor(state);

        // Extra templates beyond fifteen are dropped; 20 templates show only the first 15.
        int lineCount = Math.min(templates.size(), MAX_LINES);

        // All fifteen entries are visited so lines left from a longer state are reset. For
        // example, going from 8 lines to 5 resets entries 5 to 7.
        for (int i = 0; i < MAX_LINES; i++) {
            String entry = "bb_line_" + i;
            if (i < lineCount) {
                String resolved = UiPlaceholderResolver.apply(templates.get(i), context);
                resolved = OptionalPlaceholderApiBridge.applyPlaceholders(player, resolved);
                Component lineComponent = resolved.isEmpty()
                        ? Component.empty()
                        : SetupMessages.parse(resolved);
                Score score = board.objective().getScore(entry);
                score.numberFormat(NumberFormat.blank());
                score.customName(lineComponent);
                // Scores run from 15 down, so template 0 sits at the top. The blank number format
                // hides the numbers, and the custom name replaces the internal entry text.
                score.setScore(MAX_LINES - i);
            } else {
                // Clear unused line entries
                board.scoreboard().resetScores(entry);
            }
        }

        // Only switches when needed, so a player already on this board is not assigned it again
        // every render.
        if (player.getScoreboard() != board.scoreboard()) {
            player.setScoreboard(board.scoreboard());
        }
    }

    public void clear(@NotNull Player player) {
        PlayerBoard removed = boards.remove(player.getUniqueId());
        if (PlatformSupport.isFolia()) {
            player.sendActionBar(Component.empty());
            return;
        }
        if (removed != null) {
            ScoreboardManager manager = Bukkit.getScoreboardManager();
            // The main scoreboard is restored only if the player still shows the removed board; a
            // scoreboard the player was moved to since is left alone.
            if (manager != null && player.getScoreboard() == removed.scoreboard()) {
                player.setScoreboard(manager.getMainScoreboard());
            }
        }
    }

    private record PlayerBoard(@NotNull Scoreboard scoreboard, @NotNull Objective objective) {
    }
}
