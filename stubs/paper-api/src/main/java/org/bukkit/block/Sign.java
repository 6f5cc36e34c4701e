/* Stand-in for Paper API org.bukkit.block.Sign (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.block;

import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;

public interface Sign extends TileState {
    SignSide getSide(Side side);
}
