/* Stand-in for Paper API org.bukkit.block.data.BlockData (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.block.data;

public interface BlockData extends Cloneable {
    BlockData clone();
}
