/*
 * Keeps lobby and match team membership for an arena: each assigned player appears both in
 * playerTeams and in the matching list in teams, while players without a team sit in
 * unassignedPlayers. Lobby calls (addUnassigned, selectLobbyTeam, leaveLobbyTeam) record choices,
 * then assignFinalTeams moves players on disallowed or over-cap teams, plus every unassigned
 * player, onto the smallest allowed teams. put, removeFromTeamsOnly and clear are the steps that
 * change the two team structures together, keeping them in step. Instance methods synchronize on
 * the roster, while the static assignBalanced works only on its arguments.
 */
package io.github.meldevio.battlebox1920.game;

import io.github.meldevio.battlebox1920.arena.TeamColor;
import io.github.meldevio.battlebox1920.config.GameModeType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Thread-safe player/team assignment data. */
public final class TeamRoster {
    /** Result of a lobby team-selection command/menu click. */
    public enum LobbyTeamResult {
        /** Player was added to the requested team. */
        JOINED,
        /** Player was already on the requested team. */
        ALREADY_ON_TEAM,
        /** Requested team is full under the current match shape. */
        TEAM_FULL,
        /** Requested team is not part of the configured mode palette. */
        INVALID_TEAM
    }

    /**
     * The constructor fills a list for every TeamColor, so teams.get never returns null; each list
     * keeps join order, which assignFinalTeams uses to decide who stays within the cap.
     */
    private final EnumMap<TeamColor, List<UUID>> teams = new EnumMap<>(TeamColor.class);
    /**
     * Insertion-ordered, so rebalance and assignFinalTeams visit players in the order they first
     * received a team.
     */
    private final Map<UUID, TeamColor> playerTeams = new LinkedHashMap<>();
    private final Set<UUID> unassignedPlayers = new LinkedHashSet<>();

    public TeamRoster() {
        for (final TeamColor color : TeamColor.values()) {
            teams.put(color, new ArrayList<>());
        }
    }

    /**
     * Distributes players evenly across the team colors required by the mode, up to
     * {@code maxTeamSize} per team; players beyond total capacity are left out.
     */
    @NotNull
    public static Map<UUID, TeamColor> assignBalanced(
            @NotNull final List<UUID> players,
            @NotNull final GameModeType gameMode,
            final int maxTeamSize) {
        Objects.requireNonNull(players, "players");
        Objects.requireNonNull(gameMode, "gameMode");
        // A zero or negative cap becomes 1, so each team can still take one player.
        final int safeTeamCap = Math.max(1, maxTeamSize);
        final List<TeamColor> allowedTeams = TeamColor.requiredTeams(gameMode);
        final Map<UUID, TeamColor> assignments = new LinkedHashMap<>();
        final int[] counts = new int[allowedTeams.size()];
        for (int i = 0; i < players.size(); i++) {
            final UUID player = players.get(i);
            // The start hint rotates with the player index so ties spread out: with two teams at
            // counts 0 and 0, player 0 starts the search at team 0 and player 1 at team 1.
            final int targetIdx =
                    findSmallestAvailableTeam(counts, safeTeamCap, i % allowedTeams.size());
            // -1 means every team has reached the cap; counts never drop inside this loop, so all
            // remaining players are left out.
            if (targetIdx < 0) {
                break;
            }
            counts[targetIdx]++;
            assignments.put(player, allowedTeams.get(targetIdx));
        }
        return Collections.unmodifiableMap(assignments);
    }

    /** Adds or retains a player as unassigned; they choose or receive a team later. */
    public synchronized void addUnassigned(@NotNull final UUID player) {
        Objects.requireNonNull(player, "player");
        // A player who already had a team loses it and becomes unassigned.
        removeFromTeamsOnly(player);
        unassignedPlayers.add(player);
    }

    /** Clears a player's manual lobby team choice without removing them from the arena. */
    public synchronized boolean leaveLobbyTeam(@NotNull final UUID player) {
        Objects.requireNonNull(player, "player");
        // The player ends up unassigned whether or not they were in the roster before; the result
        // only reports whether a team was dropped.
        final boolean hadTeam = playerTeams.containsKey(player);
        removeFromTeamsOnly(player);
        unassignedPlayers.add(player);
        return hadTeam;
    }

    /**
     * Selects or changes a player's lobby-time team.
     *
     * <p>Invalid/colliding picks return a result instead of falling back to auto-balance.
     */
    @NotNull
    public synchronized LobbyTeamResult selectLobbyTeam(
            @NotNull final UUID player,
            @NotNull final TeamColor team,
            @NotNull final GameModeType gameMode,
            final int maxTeamSize) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(team, "team");
        Objects.requireNonNull(gameMode, "gameMode");

        final List<TeamColor> allowed = TeamColor.requiredTeams(gameMode);
        if (!allowed.contains(team)) {
            return LobbyTeamResult.INVALID_TEAM;
        }
        // Checked before capacity, so a player already on a full team gets ALREADY_ON_TEAM rather
        // than TEAM_FULL.
        if (team.equals(playerTeams.get(player))) {
            return LobbyTeamResult.ALREADY_ON_TEAM;
        }
        final int cap = Math.max(1, maxTeamSize);
        if (teams.get(team).size() >= cap) {
            return LobbyTeamResult.TEAM_FULL;
        }
        unassignedPlayers.remove(player);
        // put takes the player out of any previous team list, so switching frees a slot on the old
        // team.
        put(player, team);
        return LobbyTeamResult.JOINED;
    }

    /** Finalizes lobby choices into authoritative match teams for {@code gameMode}. */
    public synchronized void assignFinalTeams(@NotNull final GameModeType gameMode, final int maxTeamSize) {
        Objects.requireNonNull(gameMode, "gameMode");
        final int cap = Math.max(1, maxTeamSize);
        final List<TeamColor> allowed = TeamColor.requiredTeams(gameMode);
        final Set<TeamColor> allowedSet = new LinkedHashSet<>(allowed);
        final List<UUID> toAssign = new ArrayList<>();

        // Iterates a copy because removeFromTeamsOnly changes playerTeams inside the loop. An
        // index at or past the cap means the player joined after the team filled: with cap 2 and
        // list [a, b, c], c sits at index 2 and is moved, while a and b stay.
        for (final Map.Entry<UUID, TeamColor> entry : List.copyOf(playerTeams.entrySet())) {
            final TeamColor chosen = entry.getValue();
            if (!allowedSet.contains(chosen) || teams.get(chosen).indexOf(entry.getKey()) >= cap) {
                removeFromTeamsOnly(entry.getKey());
                toAssign.add(entry.getKey());
            }
        }
        // Displaced players are placed first, then unassigned players in the order they were
        // added.
        toAssign.addAll(unassignedPlayers);
        unassignedPlayers.clear();

        for (final UUID player : toAssign) {
            // When every allowed team is at the cap, findSmallestAllowedTeam still returns the
            // smallest one, so players are placed over the cap rather than dropped.
            final TeamColor target = findSmallestAllowedTeam(allowed, cap);
            if (target != null) {
                put(player, target);
            }
        }
    }

    public synchronized void rebalance(@NotNull final GameModeType gameMode, final int maxTeamSize) {
        // assignBalanced rejects a null gameMode before clear runs, so a failed call leaves the
        // roster unchanged. Players that assignBalanced leaves out are not re-added after clear
        // and drop out of the roster entirely.
        final List<UUID> currentPlayers = new ArrayList<>(playerTeams.keySet());
        currentPlayers.addAll(unassignedPlayers);
        final Map<UUID, TeamColor> next =
                assignBalanced(currentPlayers, gameMode, maxTeamSize);
        clear();
        for (final Map.Entry<UUID, TeamColor> entry : next.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    @NotNull
    public synchronized TeamColor assignSmallestTeam(
            @NotNull final UUID player,
            @NotNull final GameModeType gameMode,
            final int maxTeamSize) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(gameMode, "gameMode");
        final TeamColor existing = playerTeams.get(player);
        if (existing != null) {
            return existing;
        }
        final List<TeamColor> allowed = TeamColor.requiredTeams(gameMode);
        // If every allowed team is at the cap, no candidate passes the test and the player joins
        // the first allowed team over the cap.
        TeamColor best = allowed.getFirst();
        int bestSize = Integer.MAX_VALUE;
        for (final TeamColor candidate : allowed) {
            final int size = teams.get(candidate).size();
            if (size < bestSize && size < Math.max(1, maxTeamSize)) {
                bestSize = size;
                best = candidate;
            }
        }
        put(player, best);
        return best;
    }

    public synchronized void put(@NotNull final UUID player, @NotNull final TeamColor team) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(team, "team");
        unassignedPlayers.remove(player);
        final TeamColor previous = playerTeams.put(player, team);
        if (previous != null) {
            // Putting a player on the team they already have removes and re-appends them, moving
            // them to the end of that list and so changing who counts as over the cap in
            // assignFinalTeams.
            teams.get(previous).remove(player);
        }
        teams.get(team).add(player);
    }

    public synchronized void remove(@NotNull final UUID player) {
        unassignedPlayers.remove(player);
        removeFromTeamsOnly(player);
    }

    public synchronized void clear() {
        playerTeams.clear();
        unassignedPlayers.clear();
        for (final TeamColor color : TeamColor.values()) {
            teams.get(color).clear();
        }
    }

    /**
     * Leaves unassignedPlayers untouched; each caller decides whether the player becomes
     * unassigned or leaves entirely.
     */
    private void removeFromTeamsOnly(@NotNull final UUID player) {
        final TeamColor previous = playerTeams.remove(player);
        if (previous != null) {
            teams.get(previous).remove(player);
        }
    }

    /** Picks the smallest team below {@code cap}, or the smallest overall when all are full. */
    @Nullable
    private TeamColor findSmallestAllowedTeam(
            @NotNull final List<TeamColor> allowed, final int cap) {
        TeamColor best = null;
        int bestSize = Integer.MAX_VALUE;
        for (final TeamColor candidate : allowed) {
            final int size = teams.get(candidate).size();
            // Strict comparison means ties go to the team earliest in the allowed order.
            if (size < cap && size < bestSize) {
                bestSize = size;
                best = candidate;
            }
        }
        if (best != null) {
            return best;
        }
        // Reached only when every team is at or over the cap; bestSize is still Integer.MAX_VALUE
        // here, so this pass picks the smallest team overall, and returns null only for an empty
        // allowed list.
        for (final TeamColor candidate : allowed) {
            final int size = teams.get(candidate).size();
            if (size < bestSize) {
                bestSize = size;
                best = candidate;
            }
        }
        return best;
    }

    @NotNull
    public synchronized Optional<TeamColor> teamOf(@NotNull final UUID player) {
        return Optional.ofNullable(playerTeams.get(player));
    }

    @NotNull
    public synchronized List<UUID> membersOf(@NotNull final TeamColor team) {
        // Returns a snapshot, so later roster changes do not alter a list a caller is iterating.
        return List.copyOf(teams.get(team));
    }

    public synchronized int teamSize(@NotNull final TeamColor team) {
        return teams.get(team).size();
    }

    public synchronized int totalPlayers() {
        // Counts only players with a team; unassigned players are not included.
        return playerTeams.size();
    }

    @NotNull
    public synchronized Collection<TeamColor> activeTeams() {
        final List<TeamColor> active = new ArrayList<>();
        // Lists every color with members in TeamColor declaration order, including colors outside
        // the current mode.
        for (final TeamColor color : TeamColor.values()) {
            if (!teams.get(color).isEmpty()) {
                active.add(color);
            }
        }
        return List.copyOf(active);
    }

    private static int findSmallestAvailableTeam(
            final int[] counts, final int cap, final int startHint) {
        int bestIdx = -1;
        int bestCount = Integer.MAX_VALUE;
        for (int offset = 0; offset < counts.length; offset++) {
            final int idx = (startHint + offset) % counts.length;
            // Strict comparison keeps the first team found in rotation order from startHint among
            // equally small ones.
            if (counts[idx] < cap && counts[idx] < bestCount) {
                bestCount = counts[idx];
                bestIdx = idx;
            }
        }
        return bestIdx;
    }
}
