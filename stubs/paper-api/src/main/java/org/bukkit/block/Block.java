/* Stand-in for Paper API org.bukkit.block.Block (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface Block {
    BlockData getBlockData();

    Material getType();

    World getWorld();

    Location getLocation();

    void setType(Material type, boolean applyPhysics);

    void setBlockData(BlockData data, boolean applyPhysics);

    BlockState getState();
}
