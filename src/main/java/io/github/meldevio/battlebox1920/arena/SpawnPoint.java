package io.github.meldevio.battlebox1920.arena;

import org.bukkit.Location;
import org.bukkit.World;
import org.jetbrains.annotations.NotNull;

/**
 * Immutable position plus rotation, without a world; the world is supplied when it is used.
 */
public record SpawnPoint(double x, double y, double z, float yaw, float pitch) {

    @NotNull
    public static SpawnPoint fromLocation(@NotNull Location location) {
        return new SpawnPoint(location.getX(), location.getY(), location.getZ(),
                location.getYaw(), location.getPitch());
    }

    @NotNull
    public Location toLocation(@NotNull World world) {
        return new Location(world, x, y, z, yaw, pitch);
    }
}
