/* Stand-in server: the base of every entity (position, flags, data, scheduler) and the simple entity kinds. */
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Snowball;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.Vector;

/**
 * Keeps each entity's position, velocity, flags, validity and data container in plain fields;
 * spawn and create pick one of five concrete kinds by the requested API type, spawn adds it to the
 * location's world, teleport moves it between worlds' entity lists, and remove takes it out only
 * once.
 */
public abstract class StandInEntity implements Entity {
    protected final StandInServer server;
    private final UUID uuid;
    private final String kind;
    private final StandInDataContainer data = new StandInDataContainer();
    protected Location location;
    private Vector velocity = new Vector(0, 0, 0);
    private boolean valid = true;
    private boolean visualFire;
    private boolean glowing;
    private boolean invulnerable;
    private boolean persistent = true;
    private int fireTicks;
    private int freezeTicks;
    private float fallDistance;

    protected StandInEntity(StandInServer server, UUID uuid, Location location, String kind) {
        this.server = server;
        this.uuid = uuid;
        this.location = location.clone();
        this.kind = kind;
    }

    /** Makes an entity of the API type asked, at the location, and adds it to its world. */
    public static <T extends Entity> T spawn(StandInServer server, Class<T> type, Location location) {
        T entity = create(server, type, location);
        ((StandInWorld) location.getWorld()).addEntity(entity);
        return entity;
    }

    /** Makes an entity of the API type asked without adding it to a world. */
    static <T extends Entity> T create(StandInServer server, Class<T> type, Location location) {
        UUID id = UUID.randomUUID();
        Entity entity;
        // Only five kinds can be made here, while the server's World.spawn supports many more
        // entity types; a broad type such as Entity matches this first branch and gives an item
        // display.
        if (type.isAssignableFrom(DisplayEntity.class)) {
            entity = new DisplayEntity(server, id, location);
        } else if (type.isAssignableFrom(SnowballEntity.class)) {
            entity = new SnowballEntity(server, id, location);
        } else if (type.isAssignableFrom(ArrowEntity.class)) {
            entity = new ArrowEntity(server, id, location);
        } else if (type.isAssignableFrom(ItemEntity.class)) {
            entity = new ItemEntity(server, id, location);
        } else if (type.isAssignableFrom(StandInLivingEntity.ArmorStandEntity.class)) {
            entity = new StandInLivingEntity.ArmorStandEntity(server, id, location);
        } else {
            throw new IllegalArgumentException("Cannot spawn an entity for " + type.getName());
        }
        return type.cast(entity);
    }

    public String getName() {
        return kind;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean teleport(Location target) {
        if (!valid) {
            return false;
        }
        World from = location.getWorld();
        location = target.getWorld() == null ? new Location(from, target.getX(), target.getY(), target.getZ(),
                target.getYaw(), target.getPitch()) : target.clone();
        if (from != location.getWorld()) {
            ((StandInWorld) from).removeEntity(this);
            ((StandInWorld) location.getWorld()).addEntity(this);
        }
        fallDistance = 0;
        return true;
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location target) {
        // The future is already complete when returned, whereas Paper's teleportAsync may finish
        // later, after chunks load.
        return CompletableFuture.completedFuture(teleport(target));
    }

    @Override
    public void remove() {
        if (valid) {
            valid = false;
            ((StandInWorld) location.getWorld()).removeEntity(this);
        }
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    protected void setValid(boolean valid) {
        this.valid = valid;
    }

    @Override
    public void setVelocity(Vector velocity) {
        // The velocity is only stored; nothing here moves the entity each tick as the server does.
        this.velocity = velocity.clone();
    }

    public Vector getVelocity() {
        return velocity.clone();
    }

    @Override
    public void setFallDistance(float distance) {
        fallDistance = distance;
    }

    public float getFallDistance() {
        return fallDistance;
    }

    @Override
    public void setFireTicks(int ticks) {
        // Fire and freeze ticks are only stored and never count down as they do on the server.
        fireTicks = ticks;
    }

    public int getFireTicks() {
        return fireTicks;
    }

    @Override
    public void setVisualFire(boolean fire) {
        visualFire = fire;
    }

    public boolean isVisualFire() {
        return visualFire;
    }

    @Override
    public void setFreezeTicks(int ticks) {
        freezeTicks = ticks;
    }

    public int getFreezeTicks() {
        return freezeTicks;
    }

    @Override
    public void setGlowing(boolean flag) {
        glowing = flag;
    }

    public boolean isGlowing() {
        return glowing;
    }

    @Override
    public void setInvulnerable(boolean flag) {
        invulnerable = flag;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    @Override
    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public boolean isPersistent() {
        return persistent;
    }

    @Override
    public EntityScheduler getScheduler() {
        return server.entityScheduler(this);
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public boolean hasPermission(String name) {
        return server.permissionDefault(name);
    }

    @Override
    public String toString() {
        return getName() + "{" + uuid + " at " + location + "}";
    }

    /** An item display marker. */
    public static class DisplayEntity extends StandInEntity implements ItemDisplay {
        private ItemStack item;
        private Billboard billboard;
        private Color glowColor;

        DisplayEntity(StandInServer server, UUID uuid, Location location) {
            super(server, uuid, location, "ItemDisplay");
        }

        @Override
        public void setItemStack(ItemStack item) {
            this.item = item == null ? null : item.clone();
        }

        public ItemStack getItemStack() {
            return item;
        }

        @Override
        public void setBillboard(Billboard billboard) {
            this.billboard = billboard;
        }

        public Billboard getBillboard() {
            return billboard;
        }

        @Override
        public void setGlowColorOverride(Color color) {
            glowColor = color;
        }

        public Color getGlowColorOverride() {
            return glowColor;
        }
    }

    /** A projectile with its shooter. */
    public abstract static class ProjectileEntity extends StandInEntity implements org.bukkit.entity.Projectile {
        private ProjectileSource shooter;

        ProjectileEntity(StandInServer server, UUID uuid, Location location, String kind) {
            super(server, uuid, location, kind);
        }

        @Override
        public ProjectileSource getShooter() {
            return shooter;
        }

        public void setShooter(ProjectileSource shooter) {
            this.shooter = shooter;
        }
    }

    /** A thrown snowball with the item it shows. */
    public static class SnowballEntity extends ProjectileEntity implements Snowball {
        private ItemStack item = new ItemStack(org.bukkit.Material.SNOWBALL);

        SnowballEntity(StandInServer server, UUID uuid, Location location) {
            super(server, uuid, location, "Snowball");
        }

        @Override
        public void setItem(ItemStack item) {
            this.item = item.clone();
        }

        public ItemStack getItem() {
            return item;
        }
    }

    /** An arrow. */
    public static class ArrowEntity extends ProjectileEntity implements AbstractArrow {
        private PickupStatus pickupStatus;

        ArrowEntity(StandInServer server, UUID uuid, Location location) {
            super(server, uuid, location, "Arrow");
        }

        @Override
        public void setPickupStatus(PickupStatus status) {
            pickupStatus = status;
        }

        public PickupStatus getPickupStatus() {
            return pickupStatus;
        }
    }

    /** A dropped item. */
    public static class ItemEntity extends StandInEntity implements Item {
        private ItemStack item = new ItemStack(org.bukkit.Material.AIR);

        ItemEntity(StandInServer server, UUID uuid, Location location) {
            super(server, uuid, location, "Item");
        }

        public ItemStack getItemStack() {
            return item;
        }

        public void setItemStack(ItemStack item) {
            this.item = item.clone();
        }
    }
}
