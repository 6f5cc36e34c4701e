/* Stand-in for Paper API org.bukkit.Chunk (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit;

import org.bukkit.entity.Entity;

public interface Chunk {
    int getX();

    int getZ();

    Entity[] getEntities();
}
