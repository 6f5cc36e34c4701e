/*
 * Holds one BattleBox arena's configuration as an immutable record and checks whether that
 * configuration is complete enough to run. Creation goes through the canonical constructor, the
 * constructor without wholeWorld, or createDraft. Every with-method copies all other components
 * into a new instance, so the canonical constructor runs each time and re-copies the team map.
 * validate builds one named check per requirement and ANDs them into an ArenaValidationResult.
 * isReadyAndEnabled and the two contains methods answer runtime questions from the same fields.
 */
package io.github.meldevio.battlebox1920.arena;

import io.github.meldevio.battlebox1920.config.CenterMaterialType;
import io.github.meldevio.battlebox1920.config.GameModeType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Location;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Immutable definition of a BattleBox arena.
 * All mutations return new instances.
 */
public record ArenaDefinition(
        @NotNull
        String id,
        @NotNull
        String displayName,
        @NotNull
        String worldName,
        boolean wholeWorld,
        boolean enabled,
        @NotNull GameModeType gameMode,
        @NotNull CenterMaterialType centerMaterial,
        int roundDurationSeconds,
        int kitSelectionSeconds,
        @Nullable
        SpawnPoint lobbySpawn,
        @Nullable
        SpawnPoint spectatorSpawn,
        @Nullable
        CuboidRegion arenaBounds,
        @Nullable
        CuboidRegion centerRegion,
        @NotNull
        Map<TeamColor, TeamArenaData> teams
) {
    /**
     * Rejects null required components, then copies teams into a fresh EnumMap wrapped read-only,
     * so later changes to the caller's map cannot reach this record. Copying through putAll
     * instead of the EnumMap copy constructor lets an empty non-EnumMap such as Map.of() pass. A
     * null key in teams throws a NullPointerException here.
     */
    public ArenaDefinition {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(displayName, "displayName");
        Objects.requireNonNull(worldName, "worldName");
        Objects.requireNonNull(gameMode, "gameMode");
        Objects.requireNonNull(centerMaterial, "centerMaterial");
        Objects.requireNonNull(teams, "teams");
        EnumMap<TeamColor, TeamArenaData> copy = new EnumMap<>(TeamColor.class);
        copy.putAll(teams);
        teams = Collections.unmodifiableMap(copy);
    }

    public ArenaDefinition(
            @NotNull String id,
            @NotNull String displayName,
            @NotNull String worldName,
            boolean enabled,
            @NotNull GameModeType gameMode,
            @NotNull CenterMaterialType centerMaterial,
            int roundDurationSeconds,
            int kitSelectionSeconds,
            @Nullable SpawnPoint lobbySpawn,
            @Nullable SpawnPoint spectatorSpawn,
            @Nullable CuboidRegion arenaBounds,
            @Nullable CuboidRegion centerRegion,
            @NotNull Map<TeamColor, TeamArenaData> teams
    ) {
        // Defaults wholeWorld to false, so arenas built through this constructor are always
        // bounded by arenaBounds.
        this(id, displayName, worldName, false, enabled, gameMode, centerMaterial, roundDurationSeconds,
                kitSelectionSeconds, lobbySpawn, spectatorSpawn, arenaBounds, centerRegion, teams);
    }

    // ─── Factory ────────────────────────────────────────────────────────────

    /** Creates a fresh draft definition with default values. */
    @NotNull
    public static ArenaDefinition createDraft(
            @NotNull String id,
            @NotNull String displayName,
            @NotNull String worldName,
            @NotNull GameModeType gameMode,
            @NotNull CenterMaterialType centerMaterial,
            int roundDurationSeconds,
            int kitSelectionSeconds,
            boolean enabled
    ) {
        return createDraft(id, displayName, worldName, gameMode, centerMaterial,
                roundDurationSeconds, kitSelectionSeconds, enabled, false);
    }

    @NotNull
    public static ArenaDefinition createDraft(
            @NotNull String id,
            @NotNull String displayName,
            @NotNull String worldName,
            @NotNull GameModeType gameMode,
            @NotNull CenterMaterialType centerMaterial,
            int roundDurationSeconds,
            int kitSelectionSeconds,
            boolean enabled,
            boolean wholeWorld
    ) {
        // Starts with no spawns, regions or team data, so a fresh draft always fails validate
        // until they are set. Durations are raised to at least 10 and 5 seconds, so a requested
        // round of 3 seconds becomes 10.
        return new ArenaDefinition(
                id, displayName, worldName,
                wholeWorld,
                enabled, gameMode, centerMaterial,
                Math.max(10, roundDurationSeconds),
                Math.max(5, kitSelectionSeconds),
                null, null, null, null,
                Map.of()
        );
    }

    // ─── Validation ─────────────────────────────────────────────────────────

    /** Runs all readiness checks and returns the aggregate result. */
    @NotNull
    public ArenaValidationResult validate() {
        // Checks are appended in a fixed order (world, bounds, lobby, spectator, center, then
        // teams), so result listings keep the same sequence.
        List<ArenaValidationResult.ValidationCheck> checks = new ArrayList<>();

        boolean hasWorld = !worldName.isBlank();
        checks.add(new ArenaValidationResult.ValidationCheck(
                "world", "World Name", hasWorld, hasWorld ? worldName : "World name is blank"));

        // A whole-world arena passes without any bounds. Otherwise a non-null region with zero
        // volume fails the same way as no region at all.
        boolean hasBounds = wholeWorld || (arenaBounds != null && arenaBounds.volume() > 0);
        String boundsDetail = wholeWorld
            ? "Whole-world arena"
            : (arenaBounds != null && arenaBounds.volume() > 0 ? arenaBounds.volume() + " blocks" : "Not set");
        checks.add(new ArenaValidationResult.ValidationCheck(
                "arena_bounds", "Arena Bounds", hasBounds, boundsDetail));

        boolean hasLobby = lobbySpawn != null;
        checks.add(new ArenaValidationResult.ValidationCheck(
                "lobby_spawn", "Waiting Lobby Spawn", hasLobby,
                hasLobby ? formatPos(lobbySpawn) : "Not set"));

        boolean hasSpectator = spectatorSpawn != null;
        checks.add(new ArenaValidationResult.ValidationCheck(
                "spectator_spawn", "Spectator Spawn", hasSpectator,
                hasSpectator ? formatPos(spectatorSpawn) : "Not set"));

        // Center region validation: must be flat (height 1) and, if bounds are set, inside them
        boolean centerValid = false;
        String centerDetail = "Not set";
        if (centerRegion != null) {
            // Any single-layer region with positive volume qualifies, so a 5x1x2 area passes as
            // well as a 3x3.
            boolean flatValid = centerRegion.isFlat3x3() || (centerRegion.sizeY() == 1 && centerRegion.volume() > 0);
            // With no bounds and no whole-world flag this part passes, but the bounds check above
            // has already failed, so the arena still ends up invalid.
            boolean insideBounds = wholeWorld || arenaBounds == null || arenaBounds.containsRegion(centerRegion);
            centerValid = flatValid && insideBounds;
            if (!flatValid) {
                centerDetail = "Must be flat 1-block-tall region (e.g. 3x3)";
            } else if (!insideBounds) {
                centerDetail = "Must be inside Arena Bounds";
            } else {
                // A 3-wide, 3-deep region whose minimum corner is at y 64 reads "3x3 @ y=64".
                centerDetail = centerRegion.sizeX() + "x" + centerRegion.sizeZ() + " @ y=" + centerRegion.min().y();
            }
        }
        checks.add(new ArenaValidationResult.ValidationCheck(
                "center_region", "Center Capture Region", centerValid, centerDetail));

        // Only the teams required by the game mode are checked, and extra entries in the map are
        // ignored. A team passes on its spawn alone; the gate volume only adds detail text and
        // never affects whether the check passes.
        for (TeamColor color : TeamColor.requiredTeams(gameMode)) {
            TeamArenaData data = teams.get(color);
            boolean hasSpawn = data != null && data.spawn() != null;
            String detail = hasSpawn ? formatPos(data.spawn()) : "Spawn not set";
            if (hasSpawn && data.gateRegion() != null) {
                detail += " (Gate " + data.gateRegion().volume() + " blocks)";
            }
            checks.add(new ArenaValidationResult.ValidationCheck(
                    "team_" + color.name().toLowerCase(),
                    color.displayName() + " Team Spawn",
                    hasSpawn,
                    detail));
        }

        // The arena is valid only when every check passed; with a required check failing, the
        // result still carries every check so all problems can be shown at once.
        boolean allPassed = checks.stream().allMatch(ArenaValidationResult.ValidationCheck::passed);
        return new ArenaValidationResult(allPassed, checks);
    }

    /**
     * Checks enabled first so disabled arenas skip validation. When enabled, every call runs the
     * full validate pass.
     */
    public boolean isReadyAndEnabled() {
        return enabled && validate().valid();
    }

    /**
     * Compares world names exactly and case-sensitively, and a null world name never matches. For
     * bounded arenas with no bounds set, no block is contained.
     */
    public boolean containsBlock(@Nullable String blockWorldName, @NotNull BlockPos pos) {
        if (!worldName.equals(blockWorldName)) {
            return false;
        }
        if (wholeWorld) {
            return true;
        }
        return arenaBounds != null && arenaBounds.contains(pos);
    }

    public boolean containsLocation(@NotNull Location location) {
        // A location with no world is treated as outside every arena.
        if (location.getWorld() == null || !worldName.equals(location.getWorld().getName())) {
            return false;
        }
        // Unlike containsBlock, a bounded arena with no bounds set here contains every location in
        // its world.
        if (wholeWorld || arenaBounds == null) {
            return true;
        }
        return arenaBounds.contains(location);
    }

    // ─── Mutations (immutable) ───────────────────────────────────────────────

    @NotNull
    public ArenaDefinition withSettings(
            @NotNull String displayName,
            @NotNull GameModeType gameMode,
            @NotNull CenterMaterialType centerMaterial,
            int roundDurationSeconds,
            int kitSelectionSeconds,
            boolean enabled
    ) {
        // Keeps id, world, regions, spawns and teams, and stores the durations exactly as passed,
        // without the minimums createDraft applies.
        return new ArenaDefinition(id, displayName, worldName, wholeWorld, enabled, gameMode, centerMaterial,
                roundDurationSeconds, kitSelectionSeconds, lobbySpawn, spectatorSpawn,
                arenaBounds, centerRegion, teams);
    }

    @NotNull
    public ArenaDefinition withWholeWorld(boolean wholeWorld) {
        // Only the flag changes; any arenaBounds already stored is kept, so switching back to
        // bounded uses the earlier bounds.
        return new ArenaDefinition(id, displayName, worldName, wholeWorld, enabled, gameMode, centerMaterial,
                roundDurationSeconds, kitSelectionSeconds, lobbySpawn, spectatorSpawn,
                arenaBounds, centerRegion, teams);
    }

    @NotNull
    public ArenaDefinition withWorldName(@NotNull String worldName) {
        // Regions and spawns are kept as they are, even though containsBlock and containsLocation
        // will now match against the new world's name.
        return new ArenaDefinition(id, displayName, worldName, wholeWorld, enabled, gameMode, centerMaterial,
                roundDurationSeconds, kitSelectionSeconds, lobbySpawn, spectatorSpawn,
                arenaBounds, centerRegion, teams);
    }

    @NotNull
    public ArenaDefinition withEnabled(boolean enabled) {
        return new ArenaDefinition(id, displayName, worldName, wholeWorld, enabled, gameMode, centerMaterial,
                roundDurationSeconds, kitSelectionSeconds, lobbySpawn, spectatorSpawn,
                arenaBounds, centerRegion, teams);
    }

    @NotNull
    public ArenaDefinition withLobbySpawn(@Nullable SpawnPoint lobbySpawn) {
        return new ArenaDefinition(id, displayName, worldName, wholeWorld, enabled, gameMode, centerMaterial,
                roundDurationSeconds, kitSelectionSeconds, lobbySpawn, spectatorSpawn,
                arenaBounds, centerRegion, teams);
    }

    @NotNull
    public ArenaDefinition withSpectatorSpawn(@Nullable SpawnPoint spectatorSpawn) {
        return new ArenaDefinition(id, displayName, worldName, wholeWorld, enabled, gameMode, centerMaterial,
                roundDurationSeconds, kitSelectionSeconds, lobbySpawn, spectatorSpawn,
                arenaBounds, centerRegion, teams);
    }

    @NotNull
    public ArenaDefinition withArenaBounds(@Nullable CuboidRegion arenaBounds) {
        return new ArenaDefinition(id, displayName, worldName, wholeWorld, enabled, gameMode, centerMaterial,
                roundDurationSeconds, kitSelectionSeconds, lobbySpawn, spectatorSpawn,
                arenaBounds, centerRegion, teams);
    }

    @NotNull
    public ArenaDefinition withCenterRegion(@Nullable CuboidRegion centerRegion) {
        return new ArenaDefinition(id, displayName, worldName, wholeWorld, enabled, gameMode, centerMaterial,
                roundDurationSeconds, kitSelectionSeconds, lobbySpawn, spectatorSpawn,
                arenaBounds, centerRegion, teams);
    }

    @NotNull
    public ArenaDefinition withTeamSpawn(@NotNull TeamColor color, @NotNull SpawnPoint spawn) {
        // Builds a mutable copy because teams is read-only. The constructor then copies it again
        // into its own read-only map.
        EnumMap<TeamColor, TeamArenaData> updated = new EnumMap<>(TeamColor.class);
        updated.putAll(teams);
        // Keeps any gate already stored for this color and only replaces the spawn; a color with
        // no entry starts from empty data.
        TeamArenaData existing = updated.getOrDefault(color, new TeamArenaData(null, null));
        updated.put(color, existing.withSpawn(spawn));
        return new ArenaDefinition(id, displayName, worldName, wholeWorld, enabled, gameMode, centerMaterial,
                roundDurationSeconds, kitSelectionSeconds, lobbySpawn, spectatorSpawn,
                arenaBounds, centerRegion, updated);
    }

    @NotNull
    public ArenaDefinition withTeamGate(@NotNull TeamColor color, @NotNull CuboidRegion gateRegion) {
        EnumMap<TeamColor, TeamArenaData> updated = new EnumMap<>(TeamColor.class);
        updated.putAll(teams);
        // Mirrors withTeamSpawn: an existing spawn for the color is preserved and only the gate is
        // replaced.
        TeamArenaData existing = updated.getOrDefault(color, new TeamArenaData(null, null));
        updated.put(color, existing.withGateRegion(gateRegion));
        return new ArenaDefinition(id, displayName, worldName, wholeWorld, enabled, gameMode, centerMaterial,
                roundDurationSeconds, kitSelectionSeconds, lobbySpawn, spectatorSpawn,
                arenaBounds, centerRegion, updated);
    }

    // ─── Helpers ─────────────────────────────────────────────────────────────

    @NotNull
    private static String formatPos(@NotNull SpawnPoint sp) {
        // Prints one decimal per axis, so a spawn at 10.5, 64, -3.25 prints near "(10.5, 64.0,
        // -3.3)". The format follows the default locale, which can change the decimal separator.
        return String.format("(%.1f, %.1f, %.1f)", sp.x(), sp.y(), sp.z());
    }
}
