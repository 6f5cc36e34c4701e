/* Stand-in server: loads plugins (plugin.yml, libraries, class loader), enables them, dispatches events and holds services. */
package standin;

import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;
import java.util.stream.Stream;
import org.bukkit.Server;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.Nullable;

public final class StandInPluginManager implements PluginManager, ServicesManager {
    private final StandInServer server;
    private final List<Path> sources = new ArrayList<>();
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final List<Service> services = new CopyOnWriteArrayList<>();
    private final Set<String> defaultTrue = new HashSet<>();

    private record Handler(Plugin plugin, Object listener, Method method, Class<?> type, EventPriority priority,
                           boolean ignoreCancelled) {
    }

    private record Service(Class<?> type, Object provider, Plugin plugin) {
    }

    /** What plugin.yml says, and where the plugin comes from. */
    private record Description(Path source, String name, String version, String main, List<String> after,
                               List<String> libraries) {
    }

    /** A plugin's class loader: parent-first, so classes the server (or a test) already has are shared. */
    private static final class Loader extends URLClassLoader {
        Loader(URL url) {
            // Each loader's parent is the server's loader, so a plugin cannot see another plugin's
            // classes; Bukkit's plugin loaders also find classes in other loaded plugins.
            super(new URL[] {url}, StandInPluginManager.class.getClassLoader());
        }

        void add(URL url) {
            addURL(url);
        }
    }

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    void addSource(Path jarOrClassesDir) {
        sources.add(jarOrClassesDir.toAbsolutePath());
    }

    /** Hosts PlaceholderAPI, then loads plugins/*.jar and the added sources in softdepend order and enables them. */
    void loadAndEnable(Path pluginsDir) {
        // -Dstandin.no-placeholderapi=true starts the server without it.
        if (!Boolean.getBoolean("standin.no-placeholderapi")) {
            host("PlaceholderAPI", "2.11.6");
        }

        List<Path> all = new ArrayList<>();
        if (Files.isDirectory(pluginsDir)) {
            try (Stream<Path> jars = Files.list(pluginsDir)) {
                jars.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(all::add);
            } catch (IOException e) {
                server.error("[Server] Could not list " + pluginsDir, e);
            }
        }
        all.addAll(sources);
        List<Description> pending = new ArrayList<>();
        for (Path source : all) {
            try {
                pending.add(describe(source));
            } catch (Exception e) {
                server.error("[Server] Could not read plugin.yml of " + source, e);
            }
        }
        List<JavaPlugin> loaded = new ArrayList<>();
        Set<String> names = new HashSet<>();
        pending.forEach(d -> names.add(d.name()));
        while (!pending.isEmpty()) {
            // depend is treated like softdepend, so a missing or failed dependency does not stop
            // the load; Bukkit refuses to load a plugin whose depend is absent.
            Description next = pending.stream()
                    .filter(d -> d.after().stream().noneMatch(a -> names.contains(a) && getPlugin(a) == null))
                    .findFirst().orElse(pending.get(0));
            pending.remove(next);
            JavaPlugin plugin = load(next);
            if (plugin != null) {
                loaded.add(plugin);
            } else {
                names.remove(next.name());
            }
        }
        loaded.forEach(this::enable);
    }

    /** Adds an enabled plugin the server hosts itself (PlaceholderAPI, the console example), with no code of its own. */
    Plugin host(String name, String version) {
        HostedPlugin plugin = new HostedPlugin(server, name, version, server.getWorldContainer().toPath().resolve("plugins").resolve(name).toFile());
        plugins.add(plugin);
        server.log("[" + name + "] Enabling " + name + " v" + version + " (stand-in)");
        plugin.enabled = true;
        return plugin;
    }

    private Description describe(Path source) throws IOException {
        YamlConfiguration yml;
        if (Files.isDirectory(source)) {
            yml = YamlConfiguration.loadConfiguration(source.resolve("plugin.yml").toFile());
        } else {
            try (URLClassLoader jar = new URLClassLoader(new URL[] {source.toUri().toURL()}, null);
                 InputStreamReader reader = new InputStreamReader(jar.findResource("plugin.yml").openStream(), StandardCharsets.UTF_8)) {
                yml = YamlConfiguration.loadConfiguration(reader);
            }
        }
        String name = yml.getString("name");
        String main = yml.getString("main");
        if (name == null || main == null) {
            throw new IOException("plugin.yml needs name and main");
        }
        ConfigurationSection perms = yml.getConfigurationSection("permissions");
        if (perms != null) {
            Set<String> keys = perms.getKeys(true);
            for (String key : keys) {
                if (key.endsWith(".default") && "true".equalsIgnoreCase(String.valueOf(perms.get(key)))) {
                    String perm = key.substring(0, key.length() - ".default".length());
                    defaultTrue.add(perm);
                    String children = perm + ".children.";
                    keys.stream().filter(k -> k.startsWith(children) && Boolean.TRUE.equals(perms.get(k)))
                            .forEach(k -> defaultTrue.add(k.substring(children.length())));
                }
            }
        }
        List<String> after = new ArrayList<>(yml.getStringList("depend"));
        after.addAll(yml.getStringList("softdepend"));
        return new Description(source, name.replace(' ', '_'), String.valueOf(yml.get("version", "1.0")), main, after,
                yml.getStringList("libraries"));
    }

    private @Nullable JavaPlugin load(Description d) {
        try {
            Loader loader = new Loader(d.source().toUri().toURL());
            String repo = System.getProperty("maven.repo.local", System.getProperty("user.home") + "/.m2/repository");
            // Libraries are looked up only in the local Maven repository, and a missing one is
            // skipped; Paper downloads plugin.yml libraries from a remote repository.
            for (String library : d.libraries()) {
                String[] gav = library.split(":");
                Path jar = gav.length < 3 ? null : Path.of(repo, gav[0].replace('.', '/'), gav[1], gav[2], gav[1] + "-" + gav[2] + ".jar");
                if (jar != null && Files.isRegularFile(jar)) {
                    loader.add(jar.toUri().toURL());
                } else {
                    server.log("[" + d.name() + "] Library " + library + " is missing from the local Maven repository"
                            + (jar == null ? "" : " (" + jar + ")") + "; loading without it");
                }
            }
            server.log("[" + d.name() + "] Loading " + d.name() + " v" + d.version());
            Object instance = Class.forName(d.main(), true, loader).getDeclaredConstructor().newInstance();
            if (!(instance instanceof JavaPlugin plugin)) {
                throw new IllegalStateException(d.main() + " does not extend JavaPlugin");
            }
            File dataFolder = server.getWorldContainer().toPath().resolve("plugins").resolve(d.name()).toFile();
            plugin.init(server, new PluginDescriptionFile(d.name(), d.version(), d.main()), dataFolder,
                    Logger.getLogger(d.name()), new Lifecycle());
            // onLoad is never called here, while Bukkit calls it on each plugin after loading and
            // before any plugin enables.
            plugins.add(plugin);
            return plugin;
        } catch (Throwable t) {
            server.error("[Server] Could not load " + d.source(), t instanceof InvocationTargetException e ? e.getCause() : t);
            return null;
        }
    }

    private void enable(JavaPlugin plugin) {
        server.log("[" + plugin.getName() + "] Enabling " + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());
        try {
            plugin.setEnabled(true);
        } catch (Throwable t) {
            server.error("[" + plugin.getName() + "] Error occurred while enabling " + plugin.getName(), t);
            disable(plugin);
            return;
        }
        Registrar registrar = new Registrar(plugin);
        for (LifecycleEventHandler<LifecycleEvent> handler : ((Lifecycle) plugin.getLifecycleManager()).commands) {
            try {
                handler.run(registrar);
            } catch (Throwable t) {
                server.error("[" + plugin.getName() + "] The COMMANDS lifecycle handler threw", t);
            }
        }
    }

    private void disable(Plugin plugin) {
        if (plugin instanceof JavaPlugin javaPlugin && javaPlugin.isEnabled()) {
            server.log("[" + plugin.getName() + "] Disabling " + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());
            try {
                javaPlugin.setEnabled(false);
            } catch (Throwable t) {
                server.error("[" + plugin.getName() + "] Error occurred while disabling " + plugin.getName(), t);
            }
        } else if (plugin instanceof HostedPlugin hosted) {
            hosted.enabled = false;
        }
        ((StandInScheduler) server.getScheduler()).cancelAll(plugin);
        handlers.removeIf(h -> h.plugin() == plugin);
        unregisterAll(plugin);
    }

    void disableAll() {
        List<Plugin> reversed = new ArrayList<>(plugins);
        java.util.Collections.reverse(reversed);
        reversed.forEach(this::disable);
    }

    boolean permissionDefault(String permission) {
        return defaultTrue.contains(permission);
    }

    public @Nullable Plugin getPlugin(String name) {
        return plugins.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public List<Plugin> getPlugins() {
        return List.copyOf(plugins);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    @Override
    public void callEvent(Event event) {
        // No thread check is made here; Bukkit throws when an asynchronous event is called on the
        // main thread or a synchronous one off it.
        for (Handler handler : handlers) {
            if (!handler.type().isInstance(event) || !handler.plugin().isEnabled()
                    || handler.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                server.error("[" + handler.plugin().getName() + "] Could not pass event " + event.getClass().getSimpleName()
                        + " to " + handler.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                server.error("[Server] Cannot call " + handler.method(), e);
            }
        }
    }

    @Override
    public synchronized void registerEvents(Listener listener, Plugin plugin) {
        // Unlike Bukkit, this registers while the plugin is disabled instead of throwing
        // IllegalPluginAccessException, and it also takes private handlers declared in
        // superclasses, which Bukkit skips.
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                EventHandler annotation = method.getAnnotation(EventHandler.class);
                if (annotation == null || method.isBridge() || method.getParameterCount() != 1
                        || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                    continue;
                }
                method.setAccessible(true);
                int at = 0;
                while (at < handlers.size() && handlers.get(at).priority().compareTo(annotation.priority()) <= 0) {
                    at++;
                }
                handlers.add(at, new Handler(plugin, listener, method, method.getParameterTypes()[0], annotation.priority(),
                        annotation.ignoreCancelled()));
            }
        }
    }

    /** One event type handled by an executor, as Bukkit's registerEvent (the console example registers the plugin's events found by name). */
    @Override
    public synchronized void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor,
                                           Plugin plugin) {
        try {
            int at = 0;
            while (at < handlers.size() && handlers.get(at).priority().compareTo(priority) <= 0) {
                at++;
            }
            handlers.add(at, new Handler(plugin, new Executed(executor, listener), Executed.class.getMethod("call", Event.class),
                    event, priority, false));
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An executor and its listener, called like an @EventHandler method. */
    public record Executed(EventExecutor executor, Listener listener) {
        public void call(Event event) throws EventException {
            executor.execute(listener, event);
        }
    }

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // The priority is ignored, and load returns the provider registered last; Bukkit's load
        // returns the one with the highest priority.
        services.add(new Service(service, provider, plugin));
    }

    @Override
    public void unregisterAll(Plugin plugin) {
        services.removeIf(s -> s.plugin() == plugin);
    }

    /** The provider registered last for the service, or null. */
    @Override
    public <T> @Nullable T load(Class<T> service) {
        T found = null;
        for (Service s : services) {
            if (s.type() == service) {
                found = service.cast(s.provider());
            }
        }
        return found;
    }

    /** A plugin's lifecycle manager: keeps its COMMANDS handlers, run right after it enables. */
    private static final class Lifecycle implements LifecycleEventManager<Plugin> {
        final List<LifecycleEventHandler<LifecycleEvent>> commands = new ArrayList<>();

        @Override
        @SuppressWarnings("unchecked")
        public <E extends LifecycleEvent> void registerEventHandler(LifecycleEventType<? super Plugin, ? extends E, ?> eventType,
                                                                    LifecycleEventHandler<? super E> eventHandler) {
            // Only COMMANDS handlers are kept, so handlers for any other lifecycle event are
            // dropped and never run, whereas Paper runs them.
            if (eventType == (Object) LifecycleEvents.COMMANDS) {
                commands.add((LifecycleEventHandler<LifecycleEvent>) eventHandler);
            }
        }
    }

    /** The COMMANDS event and its registrar: adds nodes (and aliases, and plugin:name forms) to the server's dispatcher. */
    private final class Registrar implements ReloadableRegistrarEvent<Commands>, Commands {
        private final Plugin plugin;

        Registrar(Plugin plugin) {
            this.plugin = plugin;
        }

        @Override
        public Commands registrar() {
            return this;
        }

        @Override
        public Set<String> register(LiteralCommandNode<CommandSourceStack> node, @Nullable String description,
                                    Collection<String> aliases) {
            Set<String> labels = new LinkedHashSet<>();
            labels.add(node.getLiteral());
            labels.addAll(aliases);
            for (String label : List.copyOf(labels)) {
                labels.add(plugin.getName().toLowerCase(Locale.ROOT) + ":" + label);
            }
            for (String label : labels) {
                LiteralCommandNode<CommandSourceStack> copy = new LiteralCommandNode<>(label, node.getCommand(), node.getRequirement());
                for (CommandNode<CommandSourceStack> child : node.getChildren()) {
                    copy.addChild(child);
                }
                server.dispatcher().getRoot().addChild(label.equals(node.getLiteral()) ? node : copy);
            }
            return Set.copyOf(labels);
        }
    }

    /** A plugin the server hosts itself (the PlaceholderAPI stand-in): a name, a version and an enabled flag. */
    private static final class HostedPlugin implements Plugin {
        private final Server server;
        private final PluginDescriptionFile description;
        private final File dataFolder;
        boolean enabled;

        HostedPlugin(Server server, String name, String version, File dataFolder) {
            this.server = server;
            this.description = new PluginDescriptionFile(name, version, "standin.HostedPlugin");
            this.dataFolder = dataFolder;
        }

        @Override
        public File getDataFolder() {
            return dataFolder;
        }

        @Override
        @Deprecated
        public PluginDescriptionFile getDescription() {
            return description;
        }

        @Override
        public PluginMeta getPluginMeta() {
            return description;
        }

        @Override
        public Server getServer() {
            return server;
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public void onDisable() {
        }

        @Override
        public void onEnable() {
        }

        @Override
        public Logger getLogger() {
            return Logger.getLogger(description.getName());
        }

        @Override
        public String getName() {
            return description.getName();
        }

        @Override
        public LifecycleEventManager<Plugin> getLifecycleManager() {
            return new Lifecycle();
        }
    }
}
