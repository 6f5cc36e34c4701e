/* Stand-in server: a 16x16 column of a StandInWorld; loaded once anything touched it. */
package standin;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.entity.Entity;

public final class StandInChunk implements Chunk {
    private final StandInWorld world;
    private final int x;
    private final int z;

    StandInChunk(StandInWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public StandInWorld getWorld() {
        return world;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getZ() {
        return z;
    }

    /** The entities (players included) whose position lies in this chunk. */
    @Override
    public Entity[] getEntities() {
        return world.getEntities().stream().filter(e -> {
            Location l = e.getLocation();
            return l.getBlockX() >> 4 == x && l.getBlockZ() >> 4 == z;
        }).toArray(Entity[]::new);
    }

    @Override
    public String toString() {
        return "StandInChunk{" + world.getName() + " " + x + "," + z + "}";
    }
}
