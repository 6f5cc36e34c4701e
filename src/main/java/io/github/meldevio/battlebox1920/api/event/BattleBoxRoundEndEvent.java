/*
 * Non-cancellable Bukkit event reporting a finished round: its arena, the round number, an
 * optional winning team, an outcome for each team and a fullCapture flag.
 */
package io.github.meldevio.battlebox1920.api.event;

import io.github.meldevio.battlebox1920.arena.ArenaDefinition;
import io.github.meldevio.battlebox1920.arena.TeamColor;
import io.github.meldevio.battlebox1920.storage.RoundOutcome;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BattleBoxRoundEndEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();
    private final ArenaDefinition arena;
    /**
     * Stored as given; the event checks it against no lower bound and no total.
     */
    private final int roundNumber;
    /**
     * Null when no winner is supplied.
     */
    private final @Nullable TeamColor winningTeam;
    private final Map<TeamColor, RoundOutcome> teamOutcomes;
    private final boolean fullCapture;

    public BattleBoxRoundEndEvent(
            @NotNull ArenaDefinition arena,
            int roundNumber,
            @Nullable TeamColor winningTeam,
            @NotNull Map<TeamColor, RoundOutcome> teamOutcomes,
            boolean fullCapture) {

        this.arena         = Objects.requireNonNull(arena,        "arena");
        this.roundNumber   = roundNumber;
        this.winningTeam   = winningTeam;

        // Copy into an enum map and expose it read-only.
        EnumMap<TeamColor, RoundOutcome> copy = new EnumMap<>(TeamColor.class);
        // putAll throws a NullPointerException on a null key but accepts null values. The copy
        // iterates in TeamColor declaration order, whatever order the caller's map used.
        copy.putAll(Objects.requireNonNull(teamOutcomes, "teamOutcomes"));
        // The unmodifiable view wraps a copy that only this event holds, so listeners see fixed
        // outcomes and cannot change them.
        this.teamOutcomes  = Collections.unmodifiableMap(copy);

        this.fullCapture   = fullCapture;
    }

    public @NotNull  ArenaDefinition getArena()                              { return arena;        }
    public           int             getRoundNumber()                        { return roundNumber;  }
    public @Nullable TeamColor       getWinningTeam()                        { return winningTeam;  }
    public @NotNull  Map<TeamColor, RoundOutcome> getTeamOutcomes()          { return teamOutcomes; }

    public boolean  isFullCapture() { return fullCapture; }

    @Override public @NotNull HandlerList getHandlers()   { return HANDLERS; }
    public static @NotNull HandlerList getHandlerList()   { return HANDLERS; }
}
