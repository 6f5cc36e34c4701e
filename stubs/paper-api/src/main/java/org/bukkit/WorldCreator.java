/* Stand-in for Paper API org.bukkit.WorldCreator (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit;

import org.bukkit.generator.ChunkGenerator;

public class WorldCreator {
    private final String name;
    private ChunkGenerator generator;

    public WorldCreator(String name) {
        if (name == null) {
            throw new IllegalArgumentException("World name cannot be null");
        }
        this.name = name;
    }

    public String name() { return name; }

    public WorldCreator generator(ChunkGenerator generator) {
        this.generator = generator;
        return this;
    }

    public ChunkGenerator generator() { return generator; }

    public World createWorld() {
        return Bukkit.createWorld(this);
    }
}
