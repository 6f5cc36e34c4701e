/* Stand-in for Paper API org.bukkit.block.sign.SignSide (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.block.sign;

import net.kyori.adventure.text.Component;

public interface SignSide {
    void line(int index, Component line) throws IndexOutOfBoundsException;
}
