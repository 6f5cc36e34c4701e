package io.github.meldevio.battlebox1920.setup;

/**
 * The hotbar tools handed out on entering setup. SetupSessionManager tags each tool item with its
 * constant name and identifyTool maps the tag back, so renaming a constant makes tools given
 * before the rename unrecognised.
 */
public enum SetupToolType {
    /**
     * Left-click and right-click blocks pick the two arena bounds corners.
     */
    ARENA_BOUNDS_WAND,

    /**
     * Right-click sets a 3x3 center around a block; shift-right-click toggles manual corners.
     */
    CENTER_TOOL,

    /**
     * Left-click sets the lobby spawn, right-click the spectator spawn, at the player's position.
     */
    LOBBY_SPECTATOR_TOOL,

    /**
     * Right-click sets the active team's spawn; shift-right-click cycles the team.
     */
    TEAM_SPAWN_TOOL,

    /**
     * Left-click and right-click blocks pick the active team's starting gate corners.
     */
    GATE_WAND,

    /**
     * Right-click opens the arena checklist.
     */
    CHECKLIST_GUI,

    /**
     * Right-click saves the arena and leaves setup.
     */
    SAVE_EXIT
}
