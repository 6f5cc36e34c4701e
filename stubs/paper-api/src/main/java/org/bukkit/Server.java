/* Stand-in for Paper API org.bukkit.Server (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Server extends net.kyori.adventure.audience.ForwardingAudience {
    @NotNull String getName();

    @NotNull String getVersion();

    @NotNull Collection<? extends Player> getOnlinePlayers();

    int getSpawnRadius();

    boolean getOnlineMode();

    @Nullable Player getPlayerExact(@NotNull String name);

    @Nullable Player getPlayer(@NotNull UUID id);

    @NotNull PluginManager getPluginManager();

    @NotNull BukkitScheduler getScheduler();

    @NotNull ServicesManager getServicesManager();

    @NotNull List<World> getWorlds();

    @Nullable World getWorld(@NotNull String name);

    @Nullable World createWorld(@NotNull WorldCreator creator);

    @Nullable OfflinePlayer getOfflinePlayerIfCached(@NotNull String name);

    @NotNull OfflinePlayer getOfflinePlayer(@NotNull UUID id);

    @NotNull File getWorldContainer();

    @NotNull Inventory createInventory(@Nullable InventoryHolder owner, int size, @NotNull Component title) throws IllegalArgumentException;

    @NotNull ItemFactory getItemFactory();

    @NotNull UnsafeValues getUnsafe();

    @NotNull ScoreboardManager getScoreboardManager();

    @Nullable Entity getEntity(@NotNull UUID uuid);

    boolean isPrimaryThread();

    @NotNull RegionScheduler getRegionScheduler();

    @NotNull AsyncScheduler getAsyncScheduler();

    @NotNull GlobalRegionScheduler getGlobalRegionScheduler();
}
