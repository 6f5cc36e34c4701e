/* Stand-in for Paper API org.bukkit.generator.WorldInfo (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.generator;

public interface WorldInfo {
    String getName();

    int getMinHeight();

    int getMaxHeight();
}
