package io.github.meldevio.battlebox1920.ui;

/**
 * The match hotbar buttons. The constant name is what {@link MatchHotbarItems} stores in an
 * item's tag, so renaming a constant orphans items already handed out.
 */
public enum MatchHotbarItemType {
    /** Lobby: opens the team chooser. */
    CHOOSE_TEAM,
    /** Kit phase: re-opens the kit selector. */
    SELECT_KIT,
    /** Spectators: opens the player teleporter. */
    SPECTATE_PLAYER,
    /** Every hotbar: leaves the match. */
    LEAVE_MATCH
}
