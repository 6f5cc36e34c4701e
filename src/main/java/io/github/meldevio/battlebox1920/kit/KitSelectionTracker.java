/*
 * Tracks per-team kit claims so that two players on one team never own the same kit, while players
 * on different teams may. Three maps describe the current state and must change together:
 * claimedByTeam maps kit id to owner per team, playerSelections maps player to kit id, and
 * playerTeams maps player to team. previousSelections keeps a player's last claimed kit across
 * releases and team clears, and preAssignDefaultKits uses it as a preference. Kit ids are trimmed
 * and lower-cased, and KitManager supplies the known kits, their order and a fallback default. The
 * concurrent maps let getSelectedKitId read without taking the monitor.
 */
package io.github.meldevio.battlebox1920.kit;

import io.github.meldevio.battlebox1920.arena.TeamColor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * Per-round kit-uniqueness tracker.
 * <p>
 * Within a single team, two players cannot select the same kit. When a player picks
 * a kit, any kit they previously held is released automatically.
 * <p>
 * Players on different teams may independently select the same kit; this tracker
 * is intentionally scoped per-team.
 * <p>
 * State changes are guarded by an internal monitor.
 */
public final class KitSelectionTracker {

    /**
     * SELECTED means a claim was made. ALREADY_SELECTED means the same kit on the same team is
     * already held and nothing changed. ALREADY_TAKEN means another player owns it on that team.
     * UNKNOWN_KIT means KitManager has no such id.
     */
    public enum SelectionResult {
        SELECTED,
        ALREADY_SELECTED,
        ALREADY_TAKEN,
        UNKNOWN_KIT
    }

    private final KitManager kitManager;

    /**
     * Guards claimedByTeam, whose inner maps are plain HashMaps, and makes updates to all four
     * maps happen as one step.
     */
    private final Object lock = new Object();
    private final EnumMap<TeamColor, Map<String, UUID>> claimedByTeam = new EnumMap<>(TeamColor.class);
    private final ConcurrentHashMap<UUID, String> playerSelections = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, TeamColor> playerTeams = new ConcurrentHashMap<>();
    /**
     * Not touched by releasePlayer or clearTeam; only clearAll wipes it.
     */
    private final ConcurrentHashMap<UUID, String> previousSelections = new ConcurrentHashMap<>();

    public KitSelectionTracker(@NotNull KitManager kitManager) {
        this.kitManager = Objects.requireNonNull(kitManager, "kitManager");
        // Every team gets an inner map up front, so claimedByTeam.get(team) never returns null
        // later.
        for (TeamColor color : TeamColor.values()) {
            claimedByTeam.put(color, new HashMap<>());
        }
    }

    /**
     * Attempts to claim {@code kitId} for {@code player} within {@code team}.
     */
    @NotNull
    public SelectionResult selectKit(@NotNull TeamColor team, @NotNull UUID player, @NotNull String kitId) {
        Objects.requireNonNull(team, "team");
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(kitId, "kitId");

        String normalized = kitId.trim().toLowerCase(Locale.ROOT);
        // Validated before taking the lock, using the normalized id.
        if (kitManager.findKit(normalized).isEmpty()) {
            return SelectionResult.UNKNOWN_KIT;
        }

        synchronized (lock) {
            String previousId = playerSelections.get(player);
            TeamColor previousTeam = playerTeams.get(player);

            // Re-selecting the held kit changes nothing. The same kit on a different team falls
            // through and moves the claim.
            if (normalized.equals(previousId) && team == previousTeam) {
                return SelectionResult.ALREADY_SELECTED;
            }

            Map<String, UUID> teamMap = claimedByTeam.get(team);
            UUID currentOwner = teamMap.get(normalized);
            if (currentOwner != null && !currentOwner.equals(player)) {
                return SelectionResult.ALREADY_TAKEN;
            }

            // The old claim is released first, even if it is on another team, so that kit becomes
            // free. Example: a player on team T holding 'a' selects 'b'. T's 'a' entry is removed,
            // T's 'b' maps to the player, and both per-player maps now say 'b' and T.
            releasePreviousLocked(player);
            teamMap.put(normalized, player);
            playerSelections.put(player, normalized);
            playerTeams.put(player, team);
            // Remembered as the preference for the next preAssignDefaultKits.
            previousSelections.put(player, normalized);
            return SelectionResult.SELECTED;
        }
    }

    /**
     * Claims any unclaimed kit for {@code player} on {@code team}, in declaration order.
     * If no kit is unclaimed, falls back to {@link KitManager#defaultKit()}.
     */
    @NotNull
    public Optional<KitDefinition> assignDefaultUnclaimedKit(@NotNull TeamColor team, @NotNull UUID player) {
        Objects.requireNonNull(team, "team");
        Objects.requireNonNull(player, "player");

        synchronized (lock) {
            // If the player already has a known kit on this team, keep it.
            String existingId = playerSelections.get(player);
            // A known kit is returned as is. One held on another team is released first, so the
            // player claims a kit afresh in this team's map.
            if (existingId != null && playerTeams.get(player) == team) {
                Optional<KitDefinition> existing = kitManager.findKit(existingId);
                if (existing.isPresent()) {
                    return existing;
                }
            }
            releasePreviousLocked(player);

            Map<String, UUID> teamMap = claimedByTeam.get(team);
            // Claims the first kit in allKits order that nobody on this team owns.
            for (KitDefinition kit : kitManager.allKits()) {
                if (!teamMap.containsKey(kit.id())) {
                    teamMap.put(kit.id(), player);
                    playerSelections.put(player, kit.id());
                    playerTeams.put(player, team);
                    previousSelections.put(player, kit.id());
                    return Optional.of(kit);
                }
            }

            // No unclaimed kit; record a default assignment without registering ownership.
            Optional<KitDefinition> fallback = kitManager.defaultKit();
            // The default kit is not put in teamMap, so several players can hold it and
            // getKitOwner never reports them.
            fallback.ifPresent(kit -> {
                playerSelections.put(player, kit.id());
                playerTeams.put(player, team);
                previousSelections.put(player, kit.id());
            });
            return fallback;
        }
    }

    /**
     * Pre-assigns kits for every member of {@code team} in a deterministic way, using
     * the kit a player previously selected as a preferred kit when it is still
     * available on their team.
     * <p>
     * Any ownership recorded previously for this team (other players included) is cleared
     * first, so this call is safe to invoke repeatedly. Players are processed in the
     * iteration order of the supplied collection; no two of them claim the same kit,
     * except for players given the unowned default kit when every kit is taken.
     *
     * @param team    team whose kit assignments should be reset/restored
     * @param players all players that should receive a kit assignment for {@code team}
     */
    public void preAssignDefaultKits(@NotNull TeamColor team, @NotNull Collection<UUID> players) {
        Objects.requireNonNull(team, "team");
        Objects.requireNonNull(players, "players");

        synchronized (lock) {
            Map<String, UUID> teamMap = claimedByTeam.get(team);

            // Drop any ownership recorded for this team from a previous pass/match.
            for (UUID owner : teamMap.values()) {
                playerSelections.remove(owner);
                playerTeams.remove(owner);
            }
            teamMap.clear();

            // Pass 1: restore each player's previously selected kit when it is still
            // unclaimed on their team; otherwise queue them for pass 2.
            List<UUID> unassigned = new ArrayList<>(players.size());
            for (UUID player : players) {
                if (player == null) {
                    continue;
                }
                // Drops any claim the player still holds, such as one on another team or an
                // unowned default kit.
                releasePreviousLocked(player);

                String preferred = previousSelections.get(player);
                // Preferences are honoured before any free kit is handed out, so a player without
                // one cannot take a kit another player prefers, whatever the collection order.
                // When players share a preference, the first in iteration order wins.
                if (preferred != null
                        && kitManager.findKit(preferred).isPresent()
                        && !teamMap.containsKey(preferred)) {
                    teamMap.put(preferred, player);
                    playerSelections.put(player, preferred);
                    playerTeams.put(player, team);
                } else {
                    unassigned.add(player);
                }
            }

            // Pass 2: hand every still-unassigned player the next free kit in declaration
            // order, falling back to the default kit when the team is full.
            for (UUID player : unassigned) {
                boolean assigned = false;
                // Example: kits are a and b, P1 and P2 both preferred b, and P3 had no preference.
                // Pass 1 gives b to P1 and queues P2 and P3. Pass 2 gives a to P2, and P3 gets the
                // default kit without ownership.
                for (KitDefinition kit : kitManager.allKits()) {
                    if (!teamMap.containsKey(kit.id())) {
                        teamMap.put(kit.id(), player);
                        playerSelections.put(player, kit.id());
                        playerTeams.put(player, team);
                        previousSelections.put(player, kit.id());
                        assigned = true;
                        break;
                    }
                }
                if (!assigned) {
                    // previousSelections is not updated for the default fallback, so the player's
                    // older preference is tried again next time.
                    kitManager.defaultKit().ifPresent(kit -> {
                        playerSelections.put(player, kit.id());
                        playerTeams.put(player, team);
                    });
                }
            }
        }
    }

    @NotNull
    public Optional<String> getSelectedKitId(@NotNull UUID player) {
        // Reads the concurrent map without the lock. While a selection is in progress it can
        // briefly show no kit, because the release runs before the new entry is put.
        return Optional.ofNullable(playerSelections.get(Objects.requireNonNull(player, "player")));
    }

    @NotNull
    public Optional<UUID> getKitOwner(@NotNull TeamColor team, @NotNull String kitId) {
        Objects.requireNonNull(team, "team");
        Objects.requireNonNull(kitId, "kitId");
        // Normalized the same way as selectKit, so ' A ' finds 'a'. Holders of an unowned default
        // kit are never returned as owners.
        String normalized = kitId.trim().toLowerCase(Locale.ROOT);
        synchronized (lock) {
            return Optional.ofNullable(claimedByTeam.get(team).get(normalized));
        }
    }

    public void releasePlayer(@NotNull UUID player) {
        Objects.requireNonNull(player, "player");
        synchronized (lock) {
            // previousSelections is kept, so a later preAssignDefaultKits can restore this kit.
            releasePreviousLocked(player);
        }
    }

    public void clearTeam(@NotNull TeamColor team) {
        Objects.requireNonNull(team, "team");
        synchronized (lock) {
            Map<String, UUID> teamMap = claimedByTeam.get(team);
            // Only owners recorded in this team's map lose their selection, and their preferences
            // in previousSelections stay for the next pre-assignment.
            for (UUID owner : teamMap.values()) {
                playerSelections.remove(owner);
                playerTeams.remove(owner);
            }
            teamMap.clear();
        }
    }

    public void clearAll() {
        synchronized (lock) {
            // Unlike clearTeam, this also wipes previousSelections, so the next pre-assignment
            // starts with no preferences.
            for (TeamColor color : TeamColor.values()) {
                claimedByTeam.get(color).clear();
            }
            playerSelections.clear();
            playerTeams.clear();
            previousSelections.clear();
        }
    }

    private void releasePreviousLocked(@NotNull UUID player) {
        // Both per-player entries are removed even when only one exists. remove(prevKit, player)
        // deletes the claim only if that player still owns it, so releasing a holder of the
        // unowned default kit cannot free another player's claim on the same id.
        String prevKit = playerSelections.remove(player);
        TeamColor prevTeam = playerTeams.remove(player);
        if (prevKit != null && prevTeam != null) {
            Map<String, UUID> prevMap = claimedByTeam.get(prevTeam);
            if (prevMap != null) {
                prevMap.remove(prevKit, player);
            }
        }
    }
}
