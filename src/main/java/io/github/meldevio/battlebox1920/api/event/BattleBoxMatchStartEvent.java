/*
 * Non-cancellable Bukkit event describing a match start: its arena, the UUIDs of the participating
 * players and the game mode, all of which must be non-null.
 */
package io.github.meldevio.battlebox1920.api.event;

import io.github.meldevio.battlebox1920.arena.ArenaDefinition;
import io.github.meldevio.battlebox1920.config.GameModeType;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public final class BattleBoxMatchStartEvent extends Event {

    /**
     * All instances share one handler list, returned both by getHandlers and by the static
     * getHandlerList that Bukkit requires.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final ArenaDefinition arena;
    private final Set<UUID> participants;
    private final GameModeType gameMode;

    public BattleBoxMatchStartEvent(
            @NotNull ArenaDefinition arena,
            @NotNull Set<UUID> participants,
            @NotNull GameModeType gameMode) {

        this.arena        = Objects.requireNonNull(arena,        "arena");
        // Set.copyOf takes an immutable snapshot and throws a NullPointerException for a null
        // UUID, so every listener sees the same fixed set of participants.
        this.participants = Set.copyOf(Objects.requireNonNull(participants, "participants"));
        this.gameMode     = Objects.requireNonNull(gameMode,     "gameMode");
    }

    public @NotNull ArenaDefinition getArena()          { return arena; }
    public @NotNull Set<UUID> getParticipants()         { return participants; }
    public @NotNull GameModeType getGameMode()          { return gameMode; }

    @Override public @NotNull HandlerList getHandlers() { return HANDLERS; }
    public static @NotNull HandlerList getHandlerList()  { return HANDLERS; }
}
