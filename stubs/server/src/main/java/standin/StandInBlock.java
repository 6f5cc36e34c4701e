/* Stand-in server: a block position of a StandInWorld; its type, data and sign lines live in the world. */
package standin;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.sign.Side;

public final class StandInBlock implements Block {
    private final StandInWorld world;
    private final int x;
    private final int y;
    private final int z;

    StandInBlock(StandInWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    @Override
    public StandInWorld getWorld() {
        return world;
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public StandInBlockData getBlockData() {
        return world.dataAt(x, y, z);
    }

    @Override
    public Material getType() {
        return getBlockData().getMaterial();
    }

    public void setType(Material type) {
        setType(type, true);
    }

    @Override
    public void setType(Material type, boolean applyPhysics) {
        world.setDataAt(x, y, z, new StandInBlockData(type));
    }

    @Override
    public void setBlockData(BlockData data, boolean applyPhysics) {
        world.setDataAt(x, y, z, ((StandInBlockData) data).clone());
    }

    /** A snapshot: a sign state for sign blocks, a plain state otherwise. */
    @Override
    public BlockState getState() {
        return getBlockData().isSign() ? new StandInBlockState.SignState(this) : new StandInBlockState(this);
    }

    /** The four lines of the given side of this sign block (empty components when never written). */
    public List<Component> lines(Side side) {
        return List.of(world.signLines(x, y, z, side));
    }

    /** Writes the lines of one side of this sign block directly (as a sign editor does). */
    public void setLines(Side side, List<Component> lines) {
        Component[] stored = world.signLines(x, y, z, side);
        for (int i = 0; i < stored.length; i++) {
            stored[i] = i < lines.size() && lines.get(i) != null ? lines.get(i) : Component.empty();
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInBlock b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(StandInWorld.pack(x, y, z)) * 31 + world.hashCode();
    }

    @Override
    public String toString() {
        return "StandInBlock{" + world.getName() + " " + x + "," + y + "," + z + " " + getType() + "}";
    }
}
