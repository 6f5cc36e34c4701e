/*
 * Cancellable Bukkit event carrying a player's choice of kit, the team they are on and, when
 * known, the arena. Listeners can read the selection and set the cancelled flag, which starts
 * false.
 */
package io.github.meldevio.battlebox1920.api.event;

import io.github.meldevio.battlebox1920.arena.ArenaDefinition;
import io.github.meldevio.battlebox1920.arena.TeamColor;

import java.util.Objects;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BattleBoxKitSelectEvent extends Event implements Cancellable {

    /**
     * Bukkit finds listeners through the static getHandlerList, so every instance of this event
     * shares this one list.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    /**
     * Unlike the other fields, this may be null; the constructor rejects null for all the others.
     */
    private final @Nullable ArenaDefinition arena;
    private final TeamColor team;
    /**
     * The kit identifier as a plain string; nothing here checks that a kit with this id exists.
     */
    private final String kitId;
    private boolean cancelled;

    public BattleBoxKitSelectEvent(
            @NotNull Player player,
            @Nullable ArenaDefinition arena,
            @NotNull TeamColor team,
            @NotNull String kitId) {

        this.player = Objects.requireNonNull(player, "player");
        this.arena  = arena;
        this.team   = Objects.requireNonNull(team,   "team");
        this.kitId  = Objects.requireNonNull(kitId,  "kitId");
    }

    public @NotNull Player getPlayer() { return player; }
    public @Nullable ArenaDefinition getArena() { return arena; }
    public @NotNull TeamColor getTeam() { return team; }
    public @NotNull String getKitId() { return kitId; }

    @Override public boolean isCancelled()           { return cancelled; }
    @Override public void    setCancelled(boolean c) { this.cancelled = c; }

    @Override public @NotNull HandlerList getHandlers() { return HANDLERS; }
    public static @NotNull HandlerList getHandlerList() { return HANDLERS; }
}
