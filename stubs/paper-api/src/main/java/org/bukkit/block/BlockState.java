/* Stand-in for Paper API org.bukkit.block.BlockState (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.block;

import org.bukkit.block.data.BlockData;

public interface BlockState {
    BlockData getBlockData();

    boolean update(boolean force, boolean applyPhysics);
}
