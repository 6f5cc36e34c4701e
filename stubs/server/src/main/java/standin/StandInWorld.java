/* Stand-in server: a world held in memory (blocks, chunks, entities, rules) over its folder under the world container. */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.zip.GZIPOutputStream;
import net.kyori.adventure.text.Component;
import org.bukkit.Difficulty;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.generator.ChunkGenerator;

public final class StandInWorld implements World {
    private static final StandInBlockData AIR = new StandInBlockData(Material.AIR);
    private static final int FLOOR_Y = 63;

    private final StandInServer server;
    private final String name;
    private final UUID uid;
    private final File folder;
    private final ChunkGenerator generator;
    private final StandInBlockData floor; // the main world's floor at y=63, or null
    private final Map<Long, StandInBlockData> blocks = new ConcurrentHashMap<>();
    private final Map<Long, Component[][]> signLines = new ConcurrentHashMap<>(); // [side][line]
    private final Map<Long, StandInChunk> chunks = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final Map<GameRule<?>, Object> gameRules = new ConcurrentHashMap<>();
    private volatile Location spawn;
    private volatile Difficulty difficulty = Difficulty.EASY;
    private volatile long time;
    private volatile boolean storm;
    private volatile boolean thundering;
    private volatile boolean autoSave = true;
    private volatile boolean loaded = true;

    private StandInWorld(StandInServer server, String name, File folder, ChunkGenerator generator, Material floor) {
        this.server = server;
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes(StandardCharsets.UTF_8));
        this.folder = folder;
        this.generator = generator;
        this.floor = floor == null ? null : new StandInBlockData(floor);
        this.spawn = new Location(this, 0.5, 64, 0.5);
        chunk(0, 0);
    }

    /**
     * Opens the world folder <world container>/<name>, creating it (with a small gzip level.dat) when missing;
     * an existing folder, such as an imported world, is used as it is and no chunk file is read. The first
     * world of the server is the main world; without a generator it gets a floor at y=63.
     */
    public static StandInWorld load(StandInServer server, WorldCreator creator) {
        Path dir = server.getWorldContainer().toPath().resolve(creator.name());
        try {
            Files.createDirectories(dir);
            Path levelDat = dir.resolve("level.dat");
            if (!Files.exists(levelDat)) {
                try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(levelDat))) {
                    out.write(new byte[] {10, 0, 0, 0}); // an empty, unnamed NBT compound
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot open world folder " + dir, e);
        }
        boolean main = server.getWorlds().isEmpty();
        Material floor = main && creator.generator() == null
                ? Material.STONE : null;
        return new StandInWorld(server, creator.name(), dir.toFile(), creator.generator(), floor);
    }

    // ---- identity and folder

    @Override
    public String getName() {
        return name;
    }

    public UUID getUID() {
        return uid;
    }

    public File getWorldFolder() {
        return folder;
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    @Override
    public NamespacedKey getKey() {
        // Every world gets minecraft:<lower-cased name> here; on Paper the default worlds use
        // minecraft:overworld, minecraft:the_nether and minecraft:the_end instead.
        return NamespacedKey.minecraft(name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9/._-]", "_"));
    }

    @Override
    public int getMinHeight() {
        // Fixed for every world in this stub; on Paper the range comes from the dimension type, so
        // a nether world spans 0 to 256.
        return -64;
    }

    @Override
    public int getMaxHeight() {
        return 320;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Unloads the world: forgets its chunks and entities and leaves the server's world list. */
    public void unload() {
        loaded = false;
        entities.clear();
        chunks.clear();
        server.forgetWorld(name);
    }

    // ---- blocks

    static long pack(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    @Override
    public StandInBlock getBlockAt(int x, int y, int z) {
        chunk(x >> 4, z >> 4);
        return new StandInBlock(this, x, y, z);
    }

    public StandInBlock getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    StandInBlockData dataAt(int x, int y, int z) {
        StandInBlockData data = blocks.get(pack(x, y, z));
        return data != null ? data : y == FLOOR_Y && floor != null ? floor : AIR;
    }

    void setDataAt(int x, int y, int z, StandInBlockData data) {
        long key = pack(x, y, z);
        chunk(x >> 4, z >> 4);
        blocks.put(key, data);
        if (!data.isSign()) {
            signLines.remove(key);
        }
    }

    /** The live lines array of one side of the block at x/y/z (created empty on first use). */
    Component[] signLines(int x, int y, int z, Side side) {
        return signLines.computeIfAbsent(pack(x, y, z), k -> {
            Component[][] sides = new Component[Side.values().length][4];
            for (Component[] lines : sides) {
                Arrays.fill(lines, Component.empty());
            }
            return sides;
        })[side.ordinal()];
    }

    // ---- chunks

    private StandInChunk chunk(int x, int z) {
        return chunks.computeIfAbsent(((long) x << 32) | (z & 0xFFFFFFFFL), k -> new StandInChunk(this, x, z));
    }

    @Override
    public StandInChunk getChunkAt(int x, int z) {
        return chunk(x, z);
    }

    @Override
    public StandInChunk[] getLoadedChunks() {
        return chunks.values().toArray(StandInChunk[]::new);
    }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        return chunks.containsKey(((long) x << 32) | (z & 0xFFFFFFFFL));
    }

    // ---- entities

    /** Adds an entity the server made in this world (its chunk counts as loaded from then on). */
    public void addEntity(Entity entity) {
        Location l = entity.getLocation();
        chunk(l.getBlockX() >> 4, l.getBlockZ() >> 4);
        if (!entities.contains(entity)) {
            entities.add(entity);
        }
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    /** The entities added to this world (players are not in it unless added). */
    public List<Entity> entityList() {
        return Collections.unmodifiableList(entities);
    }

    /** The online players whose location is in this world. */
    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (Player p : server.getOnlinePlayers()) {
            if (p.getWorld() == this) {
                players.add(p);
            }
        }
        return players;
    }

    /** Every entity in this world: the added entities and the players here. */
    public List<Entity> getEntities() {
        Set<Entity> all = new LinkedHashSet<>(entities);
        all.addAll(getPlayers());
        return new ArrayList<>(all);
    }

    /**
     * Moves this world's thrown projectiles one tick as a server does (snowball drag 0.99 and gravity 0.03) and
     * lands each on the first non-air block or living entity (other than its shooter) in its path: a
     * ProjectileHitEvent, then the projectile is removed. One that falls below the world is removed.
     */
    void tickProjectiles() {
        for (Entity e : entities) {
            if (!(e instanceof StandInEntity.ProjectileEntity p) || !p.isValid()) {
                continue;
            }
            org.bukkit.util.Vector v = p.getVelocity();
            int steps = Math.max(1, (int) Math.ceil(Math.sqrt(v.getX() * v.getX() + v.getY() * v.getY() + v.getZ() * v.getZ()) / 0.1));
            org.bukkit.util.Vector step = v.clone().multiply(1.0 / steps);
            Location at = p.getLocation();
            Entity hitEntity = null;
            StandInBlock hitBlock = null;
            org.bukkit.block.BlockFace face = null;
            for (int i = 0; i < steps && hitEntity == null && hitBlock == null; i++) {
                Location next = at.clone().add(step);
                StandInBlock block = getBlockAt(next.getBlockX(), next.getBlockY(), next.getBlockZ());
                if (!block.getType().isAir()) {
                    hitBlock = block;
                    face = next.getBlockY() != at.getBlockY() ? (step.getY() < 0 ? org.bukkit.block.BlockFace.UP : org.bukkit.block.BlockFace.DOWN)
                            : next.getBlockX() != at.getBlockX() ? (step.getX() > 0 ? org.bukkit.block.BlockFace.WEST : org.bukkit.block.BlockFace.EAST)
                            : (step.getZ() > 0 ? org.bukkit.block.BlockFace.NORTH : org.bukkit.block.BlockFace.SOUTH);
                    break;
                }
                for (Entity other : getEntities()) {
                    Location o = other.getLocation();
                    // Each living entity is tested as a fixed box 0.6 wide and 1.8 tall above its
                    // feet, whatever its type; the server uses each entity's own bounding box.
                    if (other instanceof org.bukkit.entity.LivingEntity && other != p.getShooter()
                            && Math.abs(o.getX() - next.getX()) <= 0.3 && Math.abs(o.getZ() - next.getZ()) <= 0.3
                            && next.getY() >= o.getY() && next.getY() <= o.getY() + 1.8) {
                        hitEntity = other;
                        break;
                    }
                }
                at = next;
            }
            p.teleport(at);
            if (hitEntity != null || hitBlock != null) {
                server.callEvent(new org.bukkit.event.entity.ProjectileHitEvent(p, hitEntity, hitBlock, face));
                p.remove();
            } else if (at.getY() < getMinHeight()) {
                p.remove();
            } else {
                p.setVelocity(v.multiply(0.99).add(new org.bukkit.util.Vector(0, -0.03, 0)));
            }
        }
    }

    @Override
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z) {
        List<Entity> found = new ArrayList<>();
        for (Entity e : getEntities()) {
            Location l = e.getLocation();
            // Compares entity positions only; Paper tests the box of half-sizes x, y and z against
            // each entity's bounding box, so large or offset entities can give different results.
            if (Math.abs(l.getX() - location.getX()) <= x && Math.abs(l.getY() - location.getY()) <= y
                    && Math.abs(l.getZ() - location.getZ()) <= z) {
                found.add(e);
            }
        }
        return found;
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function) {
        Location at = new Location(this, location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        T entity = StandInEntity.spawn(server, clazz, at);
        if (function != null) {
            function.accept(entity);
        }
        return entity;
    }

    // ---- settings

    @Override
    public Location getSpawnLocation() {
        return spawn.clone();
    }

    public void setSpawnLocation(Location location) {
        spawn = new Location(this, location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }

    @Override
    public void setTime(long time) {
        // Stored as given, so setTime(30000) reads back 30000 here; Paper keeps the time of day in
        // 0..23999 (6000 for that call) and moves the full time forward.
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    @Override
    public void setStorm(boolean hasStorm) {
        storm = hasStorm;
    }

    public boolean hasStorm() {
        return storm;
    }

    @Override
    public void setThundering(boolean thundering) {
        this.thundering = thundering;
    }

    public boolean isThundering() {
        return thundering;
    }

    @Override
    public void setAutoSave(boolean value) {
        autoSave = value;
    }

    public boolean isAutoSave() {
        return autoSave;
    }

    @Override
    public void setDifficulty(Difficulty difficulty) {
        this.difficulty = Objects.requireNonNull(difficulty, "difficulty");
    }

    public Difficulty getDifficulty() {
        return difficulty;
    }

    @Override
    public <T> boolean setGameRule(GameRule<T> rule, T newValue) {
        gameRules.put(Objects.requireNonNull(rule, "rule"), Objects.requireNonNull(newValue, "newValue"));
        return true;
    }

    /** The value set for the rule, else its default. */
    @SuppressWarnings("unchecked")
    public <T> T getGameRuleValue(GameRule<T> rule) {
        Object value = gameRules.get(rule);
        return value != null ? (T) value
                : rule instanceof StandInRegistryAccess.StandInGameRule<T> r ? r.defaultValue() : null;
    }

    // ---- effects: nothing to show on a console

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    /**
     * Both effect methods have empty bodies here; Paper sends the sound or particles to nearby
     * players' clients, while this stub records nothing that can be checked.
     */
    @Override
    public <T> void spawnParticle(Particle particle, double x, double y, double z, int count,
                                  double offsetX, double offsetY, double offsetZ, double extra, T data) {
    }

    @Override
    public String toString() {
        return "StandInWorld{" + name + "}";
    }
}
