/* Stand-in for Paper API org.bukkit.block.TileState (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.block;

public interface TileState extends BlockState, org.bukkit.persistence.PersistentDataHolder {
}
