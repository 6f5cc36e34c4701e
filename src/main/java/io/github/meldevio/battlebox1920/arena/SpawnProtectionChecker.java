/*
 * Checks whether an arena's center region or bounds intersect the vanilla spawn-protection square
 * of the server's first world, and reports the result. checkArena reads the live radius, world
 * list and spawn point from Bukkit and hands them to detectOverlap, which holds the decision logic
 * and uses overlapsSquare on the XZ footprint. warnAllOnStartup and warnIfOverlapping both go
 * through checkArena and differ only in output: one writes a logger warning, the other sends a
 * MiniMessage chat message. The class keeps no state between calls.
 */
package io.github.meldevio.battlebox1920.arena;

import io.github.meldevio.battlebox1920.setup.SetupMessages;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Logger;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Detects whether an arena's configured regions overlap with Vanilla's
 * spawn-protection square (centred on the primary world's spawn location with
 * the server's spawn-protection radius).
 * <p>
 * When spawn protection is active non-OP players cannot place or break blocks
 * inside the square.
 * <p>
 * This checker provides two entry points:
 * <ul>
 *   <li>{@link #checkArena(ArenaDefinition)} — returns a present
 *       {@link OverlapReport} when the arena overlaps the vanilla square,
 *       or an empty optional when it does not.</li>
 *   <li>{@link #warnAllOnStartup(java.util.Iterable, java.util.logging.Logger)}
 *       — emits one console warning per affected arena.
 *       {@link #warnIfOverlapping(ArenaDefinition, org.bukkit.command.CommandSender)}
 *       messages a command sender instead of writing to the console.</li>
 * </ul>
 */
public final class SpawnProtectionChecker {

    /**
     * The private constructor prevents instantiation, so only the static methods are used.
     */
    private SpawnProtectionChecker() {
    }

    /**
     * Describes how and where an arena overlaps the spawn-protection square.
     */
    public record OverlapReport(
        @NotNull String arenaId,
        @NotNull String worldName,
        int spawnRadius,
        int spawnX,
        int spawnZ,
        boolean overlapsCenter
    ) {
        /** Human-readable region label for chat and log messages. */
        @NotNull
        public String regionLabel() {
            // When both regions overlap, the label names the center, because detectOverlap checks
            // the center first.
            return overlapsCenter ? "3x3 capture center" : "arena bounds";
        }

        /** Console warning string for the plugin logger. */
        @NotNull
        public String consoleWarning() {
            // Placeholder order must match the format string. For example, arena "castle"
            // overlapping at its center with spawn 0,0 and radius 16 yields "Arena 'castle' (3x3
            // capture center) ... (spawn=0,0, radius=16)".
            return String.format(
                "[BattleBox1920] WARNING: Arena '%s' (%s) overlaps vanilla spawn protection on "
                    + "primary world '%s' (spawn=%d,%d, radius=%d). Non-OP players will NOT be "
                    + "able to break or place center blocks! Set spawn-protection=0 in "
                    + "server.properties or use /bb import to host the map in a separate world.",
                arenaId, regionLabel(), worldName, spawnX, spawnZ, spawnRadius
            );
        }
    }

    /**
     * Checks whether {@code arena}'s center region or arena bounds overlap
     * Vanilla's spawn-protection square on the primary world.
     *
     * <p>The check uses the regions' XZ footprint (Y is ignored — protection
     * applies at every altitude).
     *
     * @return a present {@link OverlapReport} when the arena footprint intersects
     *         the spawn square, or an empty optional when there is no overlap or
     *         spawn protection is disabled (radius &le; 0).
     */
    @NotNull
    public static Optional<OverlapReport> checkArena(@NotNull ArenaDefinition arena) {
        Objects.requireNonNull(arena, "arena");

        // This is the server's configured spawn-protection radius, read again on every call.
        int radius = Bukkit.getSpawnRadius();
        if (radius <= 0) {
            return Optional.empty();
        }

        List<World> worlds = Bukkit.getWorlds();
        // With no loaded world there is no spawn to compare against, so no report is produced.
        if (worlds.isEmpty()) {
            return Optional.empty();
        }
        // The primary (default) world is the first entry of the world list.
        World primaryWorld = worlds.getFirst();
        // The spawn's block X and Z are passed to detectOverlap, not its exact coordinates.
        Location spawn = primaryWorld.getSpawnLocation();

        return detectOverlap(
            arena.id(),
            arena.worldName(),
            arena.centerRegion(),
            arena.arenaBounds(),
            primaryWorld.getName(),
            spawn.getBlockX(),
            spawn.getBlockZ(),
            radius
        );
    }

    /**
     * Pure-logic overlap detector, free of Bukkit calls.
     *
     * @param arenaId        arena identifier for the report
     * @param arenaWorldName the world the arena is assigned to
     * @param centerRegion   3x3 capture center region (may be {@code null})
     * @param boundsRegion   full arena bounds (may be {@code null})
     * @param primaryWorldName name of the server's default/primary world
     * @param spawnX         vanilla spawn location X
     * @param spawnZ         vanilla spawn location Z
     * @param spawnRadius    vanilla spawn-protection radius
     * @return present {@link OverlapReport} when an overlap is detected, empty otherwise
     */
    @NotNull
    public static Optional<OverlapReport> detectOverlap(
        @NotNull String arenaId,
        @Nullable String arenaWorldName,
        @Nullable CuboidRegion centerRegion,
        @Nullable CuboidRegion boundsRegion,
        @Nullable String primaryWorldName,
        int spawnX,
        int spawnZ,
        int spawnRadius
    ) {
        Objects.requireNonNull(arenaId, "arenaId");
        // A radius of zero or less means protection is off. A null world name cannot be compared,
        // so the arena is treated as not overlapping.
        if (spawnRadius <= 0 || arenaWorldName == null || primaryWorldName == null) {
            return Optional.empty();
        }
        // Only arenas in the primary world can overlap its spawn square. The name comparison is
        // case-sensitive.
        if (!arenaWorldName.equals(primaryWorldName)) {
            return Optional.empty();
        }

        // Center region is checked first so the report names it when both overlap.
        if (centerRegion != null && overlapsSquare(centerRegion, spawnX, spawnZ, spawnRadius)) {
            return Optional.of(new OverlapReport(
                arenaId, primaryWorldName, spawnRadius, spawnX, spawnZ, true));
        }
        // The bounds are reported only when the center is null or clear of the square.
        if (boundsRegion != null && overlapsSquare(boundsRegion, spawnX, spawnZ, spawnRadius)) {
            return Optional.of(new OverlapReport(
                arenaId, primaryWorldName, spawnRadius, spawnX, spawnZ, false));
        }
        return Optional.empty();
    }

    /**
     * Sends an admin-facing MiniMessage warning to {@code recipient} when the
     * arena overlaps Vanilla's spawn-protection square. Does nothing if there is
     * no overlap, if spawn protection is already disabled, or if {@code recipient}
     * is {@code null}.
     */
    public static void warnIfOverlapping(@NotNull ArenaDefinition arena, @Nullable CommandSender recipient) {
        // Returning early here avoids the Bukkit lookups in checkArena when there is no one to
        // message.
        if (recipient == null) {
            return;
        }
        // Placeholder.unparsed inserts values as literal text, so tag-like characters in an arena
        // id are not read as MiniMessage formatting.
        checkArena(arena).ifPresent(report ->
            SetupMessages.send(
                recipient,
                "<gold><bold>Spawn-Protection Warning:</bold></gold> "
                    + "<yellow>Arena <white><id></white> (<region>) overlaps vanilla spawn "
                    + "protection on <white><world></white> (radius=<radius>). Non-OP players "
                    + "cannot break/place blocks! Set <white>spawn-protection=0</white> in "
                    + "<white>server.properties</white> or use <white>/bb import</white>.</yellow>",
                Placeholder.unparsed("id", report.arenaId()),
                Placeholder.unparsed("region", report.regionLabel()),
                Placeholder.unparsed("world", report.worldName()),
                Placeholder.unparsed("radius", String.valueOf(report.spawnRadius()))
            )
        );
    }

    /**
     * Iterates the given arenas and emits a console warning for every arena
     * whose center region or bounds overlap the vanilla spawn-protection square.
     */
    public static void warnAllOnStartup(@NotNull Iterable<ArenaDefinition> arenas, @NotNull Logger logger) {
        Objects.requireNonNull(arenas, "arenas");
        Objects.requireNonNull(logger, "logger");
        // Each arena is checked on its own, with the Bukkit spawn state read again each time.
        // Every overlapping arena produces a warning.
        for (ArenaDefinition arena : arenas) {
            checkArena(arena).ifPresent(report -> logger.warning(report.consoleWarning()));
        }
    }

    // -----------------------------------------------------------------------
    //  Internal helpers
    // -----------------------------------------------------------------------

    /**
     * Returns {@code true} if the XZ footprint of {@code region} intersects the
     * square spawn-protection area centered at {@code (spawnX, spawnZ)} with
     * {@code radius} blocks in each horizontal direction.
     */
    static boolean overlapsSquare(@NotNull CuboidRegion region, int spawnX, int spawnZ, int radius) {
        // The square is inclusive on both ends, so spawn X 0 with radius 16 covers X -16 through
        // 16.
        int minProtectX = spawnX - radius;
        int maxProtectX = spawnX + radius;
        int minProtectZ = spawnZ - radius;
        int maxProtectZ = spawnZ + radius;

        // Regions overlap only when their intervals intersect on both axes, and touching an edge
        // counts. For example, region X 10..20, Z 17..30 against spawn (0,0) radius 16 overlaps on
        // X, but its min Z of 17 exceeds 16, so the result is false.
        return region.max().x() >= minProtectX
            && region.min().x() <= maxProtectX
            && region.max().z() >= minProtectZ
            && region.min().z() <= maxProtectZ;
    }
}
