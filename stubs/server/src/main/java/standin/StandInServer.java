/* Stand-in server: the in-memory org.bukkit.Server that loads the plugins, holds worlds and players and runs ticks. */
package standin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.UnsafeValues;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;
import org.jetbrains.annotations.Nullable;

public class StandInServer implements Server {
    private final Path root;
    private final Thread mainThread = Thread.currentThread();
    private final StandInPluginManager pluginManager;
    private final StandInScheduler scheduler;
    private final Map<String, StandInWorld> worlds = new ConcurrentHashMap<>();
    private final List<String> worldOrder = new ArrayList<>();
    private final Map<UUID, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<UUID, String> seen = new ConcurrentHashMap<>();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final ConsoleCommandSender console = new ConsoleSender();
    private final StandInScoreboardManager scoreboards;
    private final StandInItemFactory itemFactory;

    private final List<String> logLines = new ArrayList<>();

    public StandInServer(Path root) {
        this.root = root.toAbsolutePath();
        Bukkit.setServer(this);
        Logger rootLogger = Logger.getLogger("");
        for (Handler handler : rootLogger.getHandlers()) {
            rootLogger.removeHandler(handler);
        }
        rootLogger.addHandler(new LogHandler());
        pluginManager = new StandInPluginManager(this);
        scheduler = new StandInScheduler(this);
        scoreboards = new StandInScoreboardManager();
        itemFactory = new StandInItemFactory();
    }

    /** Creates the main world, lays the bStats config, then loads and enables the plugins. */
    public void start() {
        createWorld(new WorldCreator("world"));
        try {
            Path bstats = root.resolve("plugins/bStats/config.yml");
            Files.createDirectories(bstats.getParent());
            Files.writeString(bstats, "enabled: false\nserverUuid: 00000000-0000-0000-0000-000000000000\n"
                    + "logFailedRequests: false\nlogSentData: false\nlogResponseStatusText: false\n", StandardCharsets.UTF_8);
        } catch (IOException e) {
            log("[Server] Could not write the bStats config: " + e);
        }
        pluginManager.loadAndEnable(root.resolve("plugins"));
    }

    /** Disables the plugins in reverse order (as Paper, before the players leave) and ends the async workers. */
    public void stop() {
        pluginManager.disableAll();
        onlinePlayers().forEach(this::quit);
        scheduler.shutdown();
    }

    /** Adds a plugin jar or classes directory (with plugin.yml) to load on start(), besides plugins/*.jar. */
    public void addPlugin(Path jarOrClassesDir) {
        pluginManager.addSource(jarOrClassesDir);
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick(1);
            worlds.values().forEach(StandInWorld::tickProjectiles);
        }
    }

    /** Waits (up to 10 s) until no async task runs. */
    public void awaitAsync() {
        scheduler.awaitAsync();
    }

    public long currentTick() {
        return scheduler.currentTick();
    }

    public StandInPlayer connect(String name, boolean op) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        if (getPlayer(uuid) != null) {
            throw new IllegalStateException(name + " is already online");
        }
        StandInPlayer player = new StandInPlayer(this, name, uuid, mainWorld().getSpawnLocation(), op);
        seen.put(uuid, name);
        synchronized (players) {
            players.put(uuid, player);
        }
        log(name + " joined the game");
        callEvent(new PlayerJoinEvent(player, Component.text(name + " joined the game", NamedTextColor.YELLOW)));
        return player;
    }

    public void quit(StandInPlayer player) {
        callEvent(new PlayerQuitEvent(player, Component.text(player.getName() + " left the game", NamedTextColor.YELLOW),
                PlayerQuitEvent.QuitReason.DISCONNECTED));
        synchronized (players) {
            players.remove(player.getUniqueId());
        }
        if (player.getWorld() instanceof StandInWorld world) {
            world.removeEntity(player);
        }
        log(player.getName() + " left the game");
    }

    public void killPlayer(StandInPlayer victim, @Nullable Entity killer) {
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack item : victim.getInventory().getContents()) {
            if (item != null && !item.isEmpty()) {
                drops.add(item.clone());
            }
        }
        String message = killer == null ? victim.getName() + " died"
                : victim.getName() + " was slain by " + (killer instanceof Player p ? p.getName() : killer.getClass().getSimpleName());
        DamageSource.Builder source = getUnsafe().createDamageSourceBuilder(DamageType.MAGIC);
        if (killer != null) {
            source.withCausingEntity(killer).withDirectEntity(killer);
        }
        PlayerDeathEvent event = callEvent(new PlayerDeathEvent(victim, source.build(), drops, 0, 0, 0, 0,
                Component.text(message), true));
        if (event.isCancelled()) {
            return;
        }
        log(message);
        // The inventory is cleared and nothing is dropped, whatever the event's keep-inventory
        // flag or drop list say, and the victim is healed and moved to spawn at once; Paper drops
        // the items into the world and waits for the player to respawn.
        victim.getInventory().clear();
        for (PotionEffect effect : List.copyOf(victim.getActivePotionEffects())) {
            victim.removePotionEffect(effect.getType());
        }
        victim.setFireTicks(0);
        victim.teleport(mainWorld().getSpawnLocation());
        victim.setHealth(20.0);
    }

    public <T extends Event> T callEvent(T event) {
        pluginManager.callEvent(event);
        return event;
    }

    public void dispatchCommand(CommandSender sender, String line) {
        String input = line.startsWith("/") ? line.substring(1) : line;
        CommandSourceStack source = () -> sender;
        try {
            dispatcher.execute(dispatcher.parse(input, source));
        } catch (CommandSyntaxException e) {
            sender.sendMessage(Component.text(e.getMessage(), NamedTextColor.RED));
        } catch (Throwable t) {
            error("[Server] Command '" + input + "' threw", t);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command",
                    NamedTextColor.RED));
        }
    }

    public List<String> complete(CommandSender sender, String partialLine) {
        String input = partialLine.startsWith("/") ? partialLine.substring(1) : partialLine;
        CommandSourceStack source = () -> sender;
        return dispatcher.getCompletionSuggestions(dispatcher.parse(input, source)).join().getList().stream()
                .map(Suggestion::getText).toList();
    }

    public CommandDispatcher<CommandSourceStack> dispatcher() {
        return dispatcher;
    }

    public EntityScheduler entityScheduler(Entity entity) {
        return scheduler.forEntity(entity);
    }

    public boolean permissionDefault(String permission) {
        return pluginManager.permissionDefault(permission);
    }

    /** Prints one console line; the tests read the lines back with takeLog. */
    public void log(String line) {
        synchronized (System.out) {
            System.out.println(line);
            System.out.flush();
            logLines.add(line);
        }
    }

    /** The console lines printed since the last call. */
    public List<String> takeLog() {
        synchronized (System.out) {
            List<String> lines = List.copyOf(logLines);
            logLines.clear();
            return lines;
        }
    }

    /** Prints an error line with the exception and the first line of its stack trace (and of its cause). */
    public void error(String what, Throwable t) {
        StringBuilder out = new StringBuilder(what).append(": ");
        for (Throwable e = t; e != null; e = e.getCause() == e ? null : e.getCause()) {
            out.append(e == t ? "" : "\n  Caused by: ").append(e);
            if (e.getStackTrace().length > 0) {
                out.append("\n    at ").append(e.getStackTrace()[0]);
            }
        }
        log(out.toString());
    }

    public StandInWorld mainWorld() {
        return worlds.get("world");
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public List<StandInPlayer> onlinePlayers() {
        synchronized (players) {
            return List.copyOf(players.values());
        }
    }

    @Override
    public String getName() {
        return "Paper";
    }

    @Override
    public String getVersion() {
        return "1.21.11-stand-in (MC: 1.21.11)";
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return onlinePlayers();
    }

    @Override
    public int getSpawnRadius() {
        // Fixed at 16 in this stub; Paper reads the spawn protection radius from its settings, and
        // it can be changed while running.
        return 16;
    }

    @Override
    public boolean getOnlineMode() {
        // Always false here, as if online mode were off; Paper returns its online-mode setting.
        return false;
    }

    @Override
    public @Nullable Player getPlayerExact(String name) {
        return onlinePlayers().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public @Nullable Player getPlayer(UUID id) {
        synchronized (players) {
            return players.get(id);
        }
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ServicesManager getServicesManager() {
        return pluginManager;
    }

    @Override
    public List<World> getWorlds() {
        synchronized (worldOrder) {
            return worldOrder.stream().map(n -> (World) worlds.get(n)).filter(w -> w != null).toList();
        }
    }

    @Override
    public @Nullable World getWorld(String name) {
        // This lookup is exact and case-sensitive, so getWorld("World") misses "world"; Paper keys
        // its worlds by lower-cased name and finds either.
        return worlds.get(name);
    }

    @Override
    public @Nullable World createWorld(WorldCreator creator) {
        synchronized (worldOrder) {
            StandInWorld world = worlds.get(creator.name());
            if (world == null) {
                world = StandInWorld.load(this, creator);
                worlds.put(creator.name(), world);
                worldOrder.remove(creator.name());
                worldOrder.add(creator.name());
            }
            return world;
        }
    }

    /** Forgets an unloaded world (for StandInWorld.unload). */
    public void forgetWorld(String name) {
        worlds.remove(name);
    }

    @Override
    public @Nullable OfflinePlayer getOfflinePlayerIfCached(String name) {
        Player online = getPlayerExact(name);
        if (online != null) {
            return online;
        }
        return seen.entrySet().stream().filter(e -> e.getValue().equalsIgnoreCase(name)).findFirst()
                .map(e -> (OfflinePlayer) new StandInOfflinePlayer(this, e.getKey(), e.getValue())).orElse(null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = getPlayer(id);
        return online != null ? online : new StandInOfflinePlayer(this, id, seen.get(id));
    }

    @Override
    public File getWorldContainer() {
        return root.toFile();
    }

    @Override
    public Inventory createInventory(@Nullable InventoryHolder owner, int size, Component title) {
        return new StandInInventory(owner, size, title);
    }

    @Override
    public ItemFactory getItemFactory() {
        return itemFactory;
    }

    @Override
    public UnsafeValues getUnsafe() {
        // The damage type passed in is dropped, so each call gives a fresh Damage that holds only
        // the two entities, whereas Paper's builder keeps the type for the built source.
        return type -> new Damage();
    }

    @Override
    public ScoreboardManager getScoreboardManager() {
        return scoreboards;
    }

    @Override
    public @Nullable Entity getEntity(UUID uuid) {
        Player player = getPlayer(uuid);
        if (player != null) {
            return player;
        }
        for (World world : getWorlds()) {
            for (Entity entity : ((StandInWorld) world).entityList()) {
                if (entity.getUniqueId().equals(uuid)) {
                    return entity;
                }
            }
        }
        return null;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public RegionScheduler getRegionScheduler() {
        return scheduler;
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return scheduler.async();
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return scheduler;
    }

    @Override
    public Iterable<? extends Audience> audiences() {
        List<Audience> all = new ArrayList<>(onlinePlayers());
        all.add(console);
        return all;
    }

    /** DamageSource and its builder in one: the causing and direct entity. */
    static final class Damage implements DamageSource, DamageSource.Builder {
        private Entity causing;
        private Entity direct;

        @Override
        public @Nullable Entity getCausingEntity() {
            return causing;
        }

        @Override
        public @Nullable Entity getDirectEntity() {
            return direct;
        }

        @Override
        public Builder withCausingEntity(Entity entity) {
            causing = entity;
            return this;
        }

        @Override
        public Builder withDirectEntity(Entity entity) {
            direct = entity;
            return this;
        }

        @Override
        public DamageSource build() {
            // Returns the builder itself, so later with-calls still change a source that was
            // already built; Paper's build creates a separate source.
            return this;
        }
    }

    /** The console: has every permission and prints what it is sent as plain text. */
    private final class ConsoleSender implements ConsoleCommandSender {
        @Override
        public boolean hasPermission(String name) {
            // True for every permission here; Paper's console is an operator, so it still lacks
            // permissions whose default is false or not-op.
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            log(PlainTextComponentSerializer.plainText().serialize(message));
        }
    }

    /** Prints java.util.logging records as "[LoggerName] message" (plugin loggers are named after their plugin). */
    private final class LogHandler extends Handler {
        private final SimpleFormatter formatter = new SimpleFormatter();

        @Override
        public void publish(LogRecord record) {
            if (record.getLevel().intValue() < Level.INFO.intValue()) {
                return;
            }
            String name = record.getLoggerName() == null ? "" : record.getLoggerName();
            String prefix = "[" + name.substring(name.lastIndexOf('.') + 1) + "] "
                    + (record.getLevel() == Level.INFO ? "" : record.getLevel().getName() + ": ");
            String message = prefix + formatter.formatMessage(record);
            if (record.getThrown() != null) {
                error(message, record.getThrown());
            } else {
                log(message);
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    }
}
