/*
 * Non-cancellable Bukkit event carrying a starting round's arena, its number and the total number
 * of rounds.
 */
package io.github.meldevio.battlebox1920.api.event;

import io.github.meldevio.battlebox1920.arena.ArenaDefinition;

import java.util.Objects;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public final class BattleBoxRoundStartEvent extends Event {

    /**
     * All instances share this list through the static getHandlerList, which Bukkit uses to
     * register listeners.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final ArenaDefinition arena;
    private final int roundNumber;
    private final int totalRounds;

    public BattleBoxRoundStartEvent(
            @NotNull ArenaDefinition arena,
            int roundNumber,
            int totalRounds) {

        this.arena       = Objects.requireNonNull(arena, "arena");
        // Both counts are stored without checks, so any numbering rule, such as roundNumber not
        // exceeding totalRounds, comes from the caller.
        this.roundNumber = roundNumber;
        this.totalRounds = totalRounds;
    }

    public @NotNull ArenaDefinition getArena() { return arena; }
    public int getRoundNumber()                { return roundNumber; }
    public int getTotalRounds()                { return totalRounds; }

    @Override public @NotNull HandlerList getHandlers() { return HANDLERS; }
    public static @NotNull HandlerList getHandlerList()  { return HANDLERS; }
}
