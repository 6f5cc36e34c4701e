/*
 * Lists the seven phases a match can be in, from waiting through resetting.
 */
package io.github.meldevio.battlebox1920.game;

public enum MatchState {
    WAITING,
    STARTING,
    KIT_SELECTION,
    ACTIVE,
    ROUND_END,
    MATCH_END,
    RESETTING
}
