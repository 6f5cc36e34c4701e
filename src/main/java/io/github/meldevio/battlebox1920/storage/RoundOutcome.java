package io.github.meldevio.battlebox1920.storage;

/**
 * Outcome category for a single round.
 */
public enum RoundOutcome {
    /**
     * A round ends in exactly one of these three outcomes. There is no pending or cancelled value.
     */
    WIN,
    LOSS,
    DRAW
}
