/*
 * Stand-in server: the console example's own plugin ("ConsoleExample"), the other plugin that uses BattleBox1920's public
 * API. The server does not compile against BattleBox1920 (the plugin's tests compile against this server), so it finds
 * the API, the events and the API's types by class name in the plugin's class loader, the way a plugin without a
 * compile-time dependency would, and registers the events with Bukkit's registerEvent.
 */
package standin;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

final class ApiExample implements Listener {
    private static final String PACKAGE = "io.github.meldevio.battlebox1920.";
    private static final List<String> EVENTS = List.of("MatchStart", "RoundStart", "RoundEnd", "MatchEnd", "KitSelect");

    private final StandInServer server;
    private final StandInPluginManager plugins;
    private boolean veto;

    /** Hosts the ConsoleExample plugin and, when BattleBox1920 is loaded, listens to its five events. */
    ApiExample(StandInServer server) {
        this.server = server;
        this.plugins = (StandInPluginManager) server.getPluginManager();
        Plugin self = plugins.host("ConsoleExample", "1.0.0");
        if (plugins.getPlugin("BattleBox1920") == null) {
            return;
        }
        for (String name : EVENTS) {
            plugins.registerEvent(type("api.event.BattleBox" + name + "Event").asSubclass(Event.class), this,
                    EventPriority.NORMAL, (listener, event) -> onEvent(event), self);
        }
    }

    private void onEvent(Event event) {
        if (veto && event instanceof Cancellable cancellable) {
            cancellable.setCancelled(true);
        }
        StringBuilder line = new StringBuilder("[ConsoleExample] ").append(event.getClass().getSimpleName());
        for (Field field : event.getClass().getDeclaredFields()) {
            if (!java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                line.append(' ').append(field.getName()).append('=').append(show(get(field, event)));
            }
        }
        server.log(line.toString());
    }

    /** veto on|off: whether the example cancels the kit select events it receives. */
    void veto(String onOff) {
        veto = onOff.equals("on");
        server.log("[ConsoleExample] vetoing kit picks: " + veto);
    }

    /** api arenas | arena id | match player | kit id | stats player | reset name | item field|field|...: one API call, printed. */
    void api(String[] a) {
        Class<?> apiType = type("api.BattleBoxAPI");
        Object api = plugins.load(apiType);
        if (api == null || a.length < 2) {
            server.log("[ConsoleExample] " + (api == null ? "no BattleBoxAPI in the services manager"
                    : "api arenas | arena <id> | match <player> | kit <id> | stats <player> | reset <name> | item <field|field|...>"));
            return;
        }
        String arg = a.length > 2 ? String.join(" ", List.of(a).subList(2, a.length)) : "";
        Object answer = switch (a[1]) {
            case "arenas" -> call(api, "getArenas");
            case "arena" -> ((Optional<?>) call(api, "getArena", arg)).map(r -> call(r, "id") + " \"" + call(r, "displayName")
                    + "\" " + call(r, "gameMode") + (Boolean.TRUE.equals(call(r, "enabled")) ? ", enabled" : ", disabled"));
            case "match" -> ((Optional<?>) call(api, "getPlayerMatch", uuid(arg))).map(m -> "match in " + show(call(m, "arena"))
                    + ", " + call(m, "state") + ", round " + call(m, "currentRound") + "/" + call(m, "totalRounds")
                    + ", " + call(m, "playerCount") + " player(s)");
            case "kit" -> ((Optional<?>) call(api, "getKit", arg)).map(k -> call(k, "id") + " \"" + call(k, "displayName")
                    + "\" with " + ((List<?>) call(k, "items")).size() + " item(s)");
            case "stats" -> ((java.util.concurrent.CompletableFuture<?>) call(call(api, "getStatsRepository"), "findByUuid", uuid(arg))).join();
            case "reset" -> ((Optional<?>) call(api, "getArenaResetStrategy", arg)).map(s -> call(s, "id"));
            case "item" -> {
                Method register = method(apiType, "registerCustomItem");
                Object definition = record(register.getParameterTypes()[0], arg.split("\\|", -1));
                call(api, "registerCustomItem", definition);
                yield "registered " + show(definition);
            }
            default -> "unknown call " + a[1];
        };
        server.log("[ConsoleExample] api " + a[1] + (arg.isEmpty() ? "" : " " + arg) + " = " + show(answer));
    }

    /** bstats: what BattleBox1920's bStats instance holds; it sends nothing while plugins/bStats/config.yml says enabled: false. */
    void bstats() {
        Object manager = get(plugins.getPlugin("BattleBox1920"), "metricsManager");
        Object metrics = manager == null ? null : get(manager, "metrics");
        if (metrics == null) {
            server.log("[ConsoleExample] BattleBox1920's bStats is not started");
            return;
        }
        Object base = get(metrics, "metricsBase");
        java.util.concurrent.ScheduledThreadPoolExecutor scheduler = (java.util.concurrent.ScheduledThreadPoolExecutor) get(base, "scheduler");
        BiConsumer<String, Throwable> noErrors = (message, error) -> { };
        String charts = ((Collection<?>) get(base, "customCharts")).stream()
                .map(chart -> String.valueOf(call(chart, "getRequestJsonObject", noErrors, false))).collect(Collectors.joining(", "));
        server.log("[ConsoleExample] BattleBox1920's bStats: service " + get(base, "serviceId") + ", sending enabled "
                + get(base, "enabled") + ", submissions scheduled " + scheduler.getQueue().size() + ", charts " + charts);
    }

    private Class<?> type(String name) {
        try {
            return Class.forName(PACKAGE + name, true, plugins.getPlugin("BattleBox1920").getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private UUID uuid(String name) {
        OfflinePlayer player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player.getUniqueId();
    }

    /** A record built from text fields in component order: enums by name, Material, Color as hex, "-" for null. */
    private static Object record(Class<?> type, String[] fields) {
        RecordComponent[] components = type.getRecordComponents();
        if (fields.length != components.length) {
            throw new IllegalArgumentException(type.getSimpleName() + " needs " + components.length + " fields: "
                    + List.of(components).stream().map(RecordComponent::getName).collect(Collectors.joining("|")));
        }
        Object[] values = new Object[fields.length];
        Class<?>[] types = new Class<?>[fields.length];
        for (int i = 0; i < fields.length; i++) {
            Class<?> t = types[i] = components[i].getType();
            String f = fields[i].strip();
            values[i] = f.equals("-") ? null : t == String.class ? f : t == int.class ? Integer.parseInt(f)
                    : t == double.class ? Double.parseDouble(f) : t == boolean.class ? Boolean.parseBoolean(f)
                    : t == Material.class ? Material.valueOf(f) : t == Color.class ? Color.fromRGB(Integer.parseInt(f, 16))
                    : enumValue(t, f);
        }
        try {
            return type.getDeclaredConstructor(types).newInstance(values);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e.getCause() != null ? e.getCause().toString() : e.toString());
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> type, String name) {
        return Enum.valueOf((Class) type, name);
    }

    private String show(Object value) {
        if (value instanceof Player player) {
            return player.getName();
        } else if (value instanceof UUID uuid) {
            return server.getOfflinePlayer(uuid).getName();
        } else if (value instanceof Optional<?> optional) {
            return optional.map(this::show).orElse("empty");
        } else if (value instanceof Collection<?> collection) {
            return collection.stream().map(this::show).collect(Collectors.joining(", ", "[", "]"));
        } else if (value instanceof Map<?, ?> map) {
            return map.entrySet().stream().map(e -> show(e.getKey()) + "=" + show(e.getValue())).collect(Collectors.joining(", ", "{", "}"));
        } else if (value != null && value.getClass().isRecord() && method(value.getClass(), "id") != null) {
            return String.valueOf(call(value, "id"));
        }
        return String.valueOf(value);
    }

    private static Method method(Class<?> type, String name) {
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name)) {
                return m;
            }
        }
        return null;
    }

    private static Object call(Object target, String name, Object... args) {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(name + ": " + (e.getCause() != null ? e.getCause() : e), e);
                }
            }
        }
        throw new IllegalStateException("no " + name + " on " + target.getClass().getName());
    }

    private static Object get(Object target, String name) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("no field " + name + " in " + target.getClass().getName());
    }

    private static Object get(Field field, Object target) {
        try {
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
