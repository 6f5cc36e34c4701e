/*
 * Maintains a concurrent map from block positions to the team that holds each one. Placements
 * count only inside the center cuboid, while breaks and null-team syncs remove a position wherever
 * it is. A full capture requires a single team to own every position in the region. When the timer
 * runs out, the team with strictly the most blocks wins. Counts and progress are recomputed from
 * the map on every call.
 */
package io.github.meldevio.battlebox1920.game;

import io.github.meldevio.battlebox1920.arena.BlockPos;
import io.github.meldevio.battlebox1920.arena.CuboidRegion;
import io.github.meldevio.battlebox1920.arena.TeamColor;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tracks which team placed each block inside the center region.
 */
public final class CenterCaptureTracker {

    private final CuboidRegion centerRegion;
    private final int totalBlocks;
    /**
     * A concurrent map lets placements, breaks and queries run from different threads; iterating
     * over it sees a weakly consistent view.
     */
    private final ConcurrentHashMap<BlockPos, TeamColor> ownership = new ConcurrentHashMap<>();

    public CenterCaptureTracker(@NotNull CuboidRegion centerRegion) {
        this.centerRegion = Objects.requireNonNull(centerRegion, "centerRegion");
        // Clamped to at least 1 so that captureProgress never divides by zero and an empty region
        // can never count as captured; for example, a 3x3x3 region gives 27.
        this.totalBlocks = (int) Math.max(1L, centerRegion.volume());
    }

    public @NotNull CuboidRegion centerRegion() {
        return centerRegion;
    }

    public int totalBlocks() {
        return totalBlocks;
    }

    public void recordPlacement(@NotNull BlockPos pos, @NotNull TeamColor team) {
        Objects.requireNonNull(pos, "pos");
        Objects.requireNonNull(team, "team");
        if (!centerRegion.contains(pos)) {
            return;
        }
        ownership.put(pos, team);
    }

    /**
     * Syncs ownership from a block's state: a null team clears ownership; otherwise
     * blocks inside the center region take the given team.
     */
    public void recordBlockState(@NotNull BlockPos pos, @Nullable TeamColor teamOrNull) {
        Objects.requireNonNull(pos, "pos");
        if (teamOrNull == null) {
            // Removal ignores the region check, because out-of-region positions are never stored
            // and removing them has no effect.
            ownership.remove(pos);
            return;
        }
        if (centerRegion.contains(pos)) {
            ownership.put(pos, teamOrNull);
        }
    }

    public void recordBreak(@NotNull BlockPos pos) {
        Objects.requireNonNull(pos, "pos");
        ownership.remove(pos);
    }

    public void reset() {
        ownership.clear();
    }

    /**
     * @return the capturing team if one team owns every block in the cube, otherwise empty.
     */
    public @NotNull Optional<TeamColor> checkFullCapture() {
        // A quick exit: with fewer entries than blocks, at least one block is unowned.
        if (ownership.size() < totalBlocks) {
            return Optional.empty();
        }
        TeamColor candidate = null;
        int matched = 0;
        for (Map.Entry<BlockPos, TeamColor> entry : ownership.entrySet()) {
            // Defensive filter; matched counts only positions inside the region.
            if (!centerRegion.contains(entry.getKey())) {
                continue;
            }
            if (candidate == null) {
                candidate = entry.getValue();
            } else if (candidate != entry.getValue()) {
                return Optional.empty();
            }
            matched++;
        }
        // Example: 27 in-region entries, all RED, gives matched == 27 and returns RED; a BLUE
        // entry anywhere returns empty early.
        return matched == totalBlocks && candidate != null
            ? Optional.of(candidate)
            : Optional.empty();
    }

    /**
     * At timer expiry: team with the most blocks wins. Ties return empty (draw).
     */
    public @NotNull Optional<TeamColor> resolveTimeoutWinner() {
        Map<TeamColor, Integer> counts = getBlockCounts();
        TeamColor leader = null;
        int max = 0;
        boolean tie = false;
        // Iterates in TeamColor declaration order. Zero counts are skipped, so an empty map yields
        // no leader. With RED 5 and BLUE 5 the result is a tie, but a later GREEN 7 clears the tie
        // and GREEN wins.
        for (Map.Entry<TeamColor, Integer> entry : counts.entrySet()) {
            int count = entry.getValue();
            if (count <= 0) {
                continue;
            }
            if (count > max) {
                max = count;
                leader = entry.getKey();
                tie = false;
            } else if (count == max) {
                tie = true;
            }
        }
        return tie || leader == null ? Optional.empty() : Optional.of(leader);
    }

    public @NotNull Map<TeamColor, Integer> getBlockCounts() {
        EnumMap<TeamColor, Integer> counts = new EnumMap<>(TeamColor.class);
        // Every team is pre-filled with 0, so callers always get an entry for every color.
        for (TeamColor color : TeamColor.values()) {
            counts.put(color, 0);
        }
        for (TeamColor color : ownership.values()) {
            counts.merge(color, 1, Integer::sum);
        }
        return Collections.unmodifiableMap(counts);
    }

    /**
     * @return capture progress in {@code [0.0, 1.0]} for the given team.
     */
    public double captureProgress(@NotNull TeamColor team) {
        Objects.requireNonNull(team, "team");
        int count = getBlockCounts().getOrDefault(team, 0);
        // Example: 9 owned out of 27 gives about 0.333; Math.min caps the result at 1.0.
        return Math.min(1.0, (double) count / totalBlocks);
    }
}
