/* Stand-in for Paper API org.bukkit.entity.Entity (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;

public interface Entity extends org.bukkit.command.CommandSender, org.bukkit.persistence.PersistentDataHolder {
    @NotNull Location getLocation();

    void setVelocity(@NotNull Vector velocity);

    @NotNull World getWorld();

    boolean teleport(@NotNull Location location);

    @NotNull CompletableFuture<Boolean> teleportAsync(@NotNull Location loc);

    @NotNull UUID getUniqueId();

    void remove();

    boolean isValid();

    void setFallDistance(float distance);

    void setFireTicks(int ticks);

    void setVisualFire(boolean fire);

    void setFreezeTicks(int ticks);

    void setGlowing(boolean flag);

    void setInvulnerable(boolean flag);

    void setPersistent(boolean persistent);

    @NotNull EntityScheduler getScheduler();
}
