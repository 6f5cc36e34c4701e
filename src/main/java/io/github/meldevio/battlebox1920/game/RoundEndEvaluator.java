/*
 * Decides round outcomes from team sets and the center-capture tracker without holding any state,
 * while the nested RoundGuard holds the per-round flags. A caller evaluates after each elimination
 * or at timeout and acts on the Decision, whose endsRound separates END_WIN and END_DRAW from the
 * continue types. tryResolve lets only one caller act on an ending decision, tryMarkWipeCueSent
 * does the same for the wipe notice, and reset must be called before the next round.
 */
package io.github.meldevio.battlebox1920.game;

import io.github.meldevio.battlebox1920.arena.TeamColor;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Pure round-end policy. Centralizes elimination, win condition, and timeout behavior.
 */
public final class RoundEndEvaluator {

    /**
     * No instances: only static evaluation methods and nested types.
     */
    private RoundEndEvaluator() {
    }

    /**
     * Outcome of evaluating the round.
     * <ul>
     *   <li>{@link DecisionType#END_WIN} — a winning team exists.</li>
     *   <li>{@link DecisionType#END_DRAW} — the round ends without a winner.</li>
     *   <li>{@link DecisionType#CONTINUE_NOTIFY_CAPTURE} — team wiped but auto-win is off; notify center capture.</li>
     *   <li>{@link DecisionType#CONTINUE} — round continues normally.</li>
     * </ul>
     */
    public enum DecisionType {
        END_WIN,
        END_DRAW,
        CONTINUE_NOTIFY_CAPTURE,
        CONTINUE
    }

    /**
     * team holds the survivor or winner for END_WIN and CONTINUE_NOTIFY_CAPTURE, and is null for
     * END_DRAW and CONTINUE.
     */
    public record Decision(@NotNull DecisionType type, @Nullable TeamColor team) {

        public Decision {
            Objects.requireNonNull(type, "type");
        }

        public boolean endsRound() {
            return type == DecisionType.END_WIN || type == DecisionType.END_DRAW;
        }
    }

    /** Evaluates win/continue after a player death. */
    public static @NotNull Decision evaluateAfterElimination(
            @NotNull Set<TeamColor> participatingTeams,
            @NotNull Set<TeamColor> aliveTeams,
            @NotNull CenterCaptureTracker centerTracker,
            boolean endRoundOnTeamWipe) {

        Objects.requireNonNull(participatingTeams, "participatingTeams");
        Objects.requireNonNull(aliveTeams, "aliveTeams");
        Objects.requireNonNull(centerTracker, "centerTracker");

        // With no team left, the result comes from the center tracker, so it may be a win or a
        // draw.
        if (aliveTeams.isEmpty()) {
            // Simultaneous elimination — resolve by center hold.
            return evaluateTimeout(centerTracker);
        }
        // Needs at least two participating teams: with teams A and B participating and only B
        // alive, B wins if endRoundOnTeamWipe is set, otherwise the round continues with a capture
        // notice for B. Three teams with two alive gives CONTINUE.
        if (participatingTeams.size() >= 2 && aliveTeams.size() == 1) {
            TeamColor survivor = aliveTeams.iterator().next();
            if (endRoundOnTeamWipe) {
                return new Decision(DecisionType.END_WIN, survivor);
            }
            return new Decision(DecisionType.CONTINUE_NOTIFY_CAPTURE, survivor);
        }
        return new Decision(DecisionType.CONTINUE, null);
    }

    /** Resolves the round by center hold; a draw when the tracker yields no winner. */
    public static @NotNull Decision evaluateTimeout(@NotNull CenterCaptureTracker centerTracker) {
        Objects.requireNonNull(centerTracker, "centerTracker");
        Optional<TeamColor> winner = centerTracker.resolveTimeoutWinner();
        // An empty Optional from the tracker becomes END_DRAW with no team.
        return winner.map(team -> new Decision(DecisionType.END_WIN, team))
                .orElseGet(() -> new Decision(DecisionType.END_DRAW, null));
    }

    /**
     * Guards idempotent round resolution:
     * <ul>
     *   <li>{@link #tryResolve()} — one outcome per round.</li>
     *   <li>{@link #tryMarkWipeCueSent()} — one wipe cue per round.</li>
     * </ul>
     */
    public static final class RoundGuard {

        /**
         * compareAndSet returns true to exactly one caller per flag until reset.
         */
        private final AtomicBoolean resolved = new AtomicBoolean(false);
        private final AtomicBoolean wipeCueSent = new AtomicBoolean(false);

        public void reset() {
            resolved.set(false);
            wipeCueSent.set(false);
        }

        /** @return true when this caller won the race to resolve the round. */
        public boolean tryResolve() {
            return resolved.compareAndSet(false, true);
        }

        /**
         * @return true when this caller is the first to mark the wipe cue as sent this round.
         */
        public boolean tryMarkWipeCueSent() {
            return wipeCueSent.compareAndSet(false, true);
        }

        public boolean isResolved() {
            return resolved.get();
        }
    }
}
