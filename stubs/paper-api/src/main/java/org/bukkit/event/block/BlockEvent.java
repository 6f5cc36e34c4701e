/* Stand-in for Paper API org.bukkit.event.block.BlockEvent (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.event.block;

import org.bukkit.block.Block;

public abstract class BlockEvent extends org.bukkit.event.Event {
    protected Block block;

    public BlockEvent(Block theBlock) { this.block = theBlock; }

    public final Block getBlock() { return block; }
}
