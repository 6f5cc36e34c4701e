package io.github.meldevio.battlebox1920.game;

import io.github.meldevio.battlebox1920.config.BattleBoxConfig;
import io.github.meldevio.battlebox1920.storage.RoundOutcome;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/** Converts match events to configured point values (pure, unit-testable). */
public final class ScoreCalculator {
    private final int pointsPerKill;
    private final int pointsRoundWinSplit;
    private final int pointsRoundDrawSplit;

    public ScoreCalculator(@NotNull final BattleBoxConfig.RulesConfig rules) {
        Objects.requireNonNull(rules, "rules");
        // Negative configured values become zero, so no bonus or kill award can subtract points.
        this.pointsPerKill = Math.max(0, rules.pointsPerKill());
        this.pointsRoundWinSplit = Math.max(0, rules.pointsRoundWinSplit());
        this.pointsRoundDrawSplit = Math.max(0, rules.pointsRoundDrawSplit());
    }

    /** Standalone constructor. Negative values are clamped to zero. */
    public ScoreCalculator(
            final int pointsPerKill,
            final int pointsRoundWinSplit,
            final int pointsRoundDrawSplit) {
        this.pointsPerKill = Math.max(0, pointsPerKill);
        this.pointsRoundWinSplit = Math.max(0, pointsRoundWinSplit);
        this.pointsRoundDrawSplit = Math.max(0, pointsRoundDrawSplit);
    }

    public int pointsPerKill() {
        return pointsPerKill;
    }

    public int killPoints(final int kills) {
        // Negative kill counts count as zero. For example, 3 kills at 5 points each gives 15.
        return Math.max(0, kills) * pointsPerKill;
    }

    /** Integer-divided round-win bonus for each participant on the winning team. */
    public int roundWinBonus(final int teamPlayerCount) {
        if (teamPlayerCount <= 0) {
            return 0;
        }
        // The remainder is dropped. For example, 10 points split across 3 players gives 3 each and
        // 1 point goes to nobody. A non-positive team size returns 0 above instead of dividing.
        return pointsRoundWinSplit / teamPlayerCount;
    }

    /** Integer-divided draw bonus for each participant on a drawn team. */
    public int roundDrawBonus(final int teamPlayerCount) {
        if (teamPlayerCount <= 0) {
            return 0;
        }
        return pointsRoundDrawSplit / teamPlayerCount;
    }

    /** Determines the configured round-result bonus for one outcome and team size. */
    public int roundOutcomeBonus(
            @NotNull final RoundOutcome outcome, final int teamPlayerCount) {
        Objects.requireNonNull(outcome, "outcome");
        return switch (outcome) {
            case WIN -> roundWinBonus(teamPlayerCount);
            case DRAW -> roundDrawBonus(teamPlayerCount);
            // A loss earns nothing, whatever the team size.
            case LOSS -> 0;
        };
    }
}
