/* Stand-in for Paper API org.bukkit.World (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit;

import java.util.Collection;
import java.util.function.Consumer;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.generator.WorldInfo;

public interface World extends WorldInfo, Keyed {
    Block getBlockAt(int x, int y, int z);

    Chunk getChunkAt(int x, int z);

    Chunk[] getLoadedChunks();

    boolean isChunkLoaded(int x, int z);

    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);

    Location getSpawnLocation();

    void setTime(long time);

    void setStorm(boolean hasStorm);

    void setThundering(boolean thundering);

    void setAutoSave(boolean value);

    void setDifficulty(Difficulty difficulty);

    <T> boolean setGameRule(GameRule<T> rule, T newValue);

    void playSound(Location location, Sound sound, float volume, float pitch);

    <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function) throws IllegalArgumentException;

    default <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data) {
        spawnParticle(particle, location.getX(), location.getY(), location.getZ(), count, offsetX, offsetY, offsetZ, extra, data);
    }

    <T> void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra, T data);
}
