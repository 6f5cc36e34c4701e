/* Stand-in for Paper API org.bukkit.Bukkit (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit;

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
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /**
     * Unlike Bukkit, this only stores the server and logs no startup line naming it and its
     * version.
     */
    public static void setServer(@NotNull Server server) {
        if (Bukkit.server != null) {
            throw new UnsupportedOperationException("Cannot redefine singleton Server");
        }
        Bukkit.server = server;
    }

    public static @NotNull String getName() {
        return server.getName();
    }

    public static @NotNull String getVersion() {
        return server.getVersion();
    }

    public static @NotNull Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static int getSpawnRadius() {
        return server.getSpawnRadius();
    }

    public static boolean getOnlineMode() {
        return server.getOnlineMode();
    }

    public static @Nullable Player getPlayerExact(@NotNull String name) {
        return server.getPlayerExact(name);
    }

    public static @Nullable Player getPlayer(@NotNull UUID id) {
        return server.getPlayer(id);
    }

    public static @NotNull PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static @NotNull BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static @NotNull List<World> getWorlds() {
        return server.getWorlds();
    }

    public static @Nullable World getWorld(@NotNull String name) {
        return server.getWorld(name);
    }

    public static @Nullable World createWorld(@NotNull WorldCreator creator) {
        return server.createWorld(creator);
    }

    public static @Nullable OfflinePlayer getOfflinePlayerIfCached(@NotNull String name) {
        return server.getOfflinePlayerIfCached(name);
    }

    public static @NotNull OfflinePlayer getOfflinePlayer(@NotNull UUID id) {
        return server.getOfflinePlayer(id);
    }

    public static @NotNull File getWorldContainer() {
        return server.getWorldContainer();
    }

    public static @NotNull Inventory createInventory(@Nullable InventoryHolder owner, int size, @NotNull Component title) throws IllegalArgumentException {
        return server.createInventory(owner, size, title);
    }

    public static @NotNull ItemFactory getItemFactory() {
        return server.getItemFactory();
    }

    public static @NotNull UnsafeValues getUnsafe() {
        return server.getUnsafe();
    }

    public static @NotNull ScoreboardManager getScoreboardManager() {
        return server.getScoreboardManager();
    }

    public static @Nullable Entity getEntity(@NotNull UUID uuid) {
        return server.getEntity(uuid);
    }

    public static boolean isPrimaryThread() {
        return server.isPrimaryThread();
    }
}
