/*
 * Non-cancellable Bukkit event describing a finished match: its arena, an optional winning team
 * and each player's final score keyed by UUID.
 */
package io.github.meldevio.battlebox1920.api.event;

import io.github.meldevio.battlebox1920.arena.ArenaDefinition;
import io.github.meldevio.battlebox1920.arena.TeamColor;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BattleBoxMatchEndEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();
    private final ArenaDefinition arena;
    /**
     * Null means no winning team was supplied.
     */
    private final @Nullable TeamColor winningTeam;
    private final Map<UUID, Integer> finalPlayerScores;

    public BattleBoxMatchEndEvent(
            @NotNull ArenaDefinition arena,
            @Nullable TeamColor winningTeam,
            @NotNull Map<UUID, Integer> finalPlayerScores) {

        this.arena              = Objects.requireNonNull(arena,   "arena");
        this.winningTeam        = winningTeam;
        // Map.copyOf makes an immutable snapshot, so later changes to the caller's map do not show
        // here and listeners cannot change scores. It throws a NullPointerException on any null
        // key or value.
        this.finalPlayerScores  = Map.copyOf(Objects.requireNonNull(finalPlayerScores, "finalPlayerScores"));
    }

    public @NotNull ArenaDefinition getArena()                  { return arena; }
    public @Nullable TeamColor getWinningTeam()                  { return winningTeam; }
    public @NotNull Map<UUID, Integer> getFinalPlayerScores()    { return finalPlayerScores; }

    @Override public @NotNull HandlerList getHandlers() { return HANDLERS; }
    public static @NotNull HandlerList getHandlerList()  { return HANDLERS; }
}
