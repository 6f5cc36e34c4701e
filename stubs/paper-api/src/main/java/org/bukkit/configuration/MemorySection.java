/* Stand-in for Paper API org.bukkit.configuration.MemorySection (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final String fullPath;

    protected MemorySection() {
        if (!(this instanceof Configuration configuration)) {
            throw new IllegalStateException("Cannot construct a root MemorySection when not a Configuration");
        }
        this.root = configuration;
        this.fullPath = "";
    }

    protected MemorySection(@NotNull MemorySection parent, @NotNull String path) {
        this.root = parent.root;
        this.fullPath = parent.fullPath.isEmpty() ? path : parent.fullPath + '.' + path;
    }

    @Override
    public @NotNull Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        if (root.options().copyDefaults()) {
            ConfigurationSection defaults = defaultSection();
            if (defaults != null) {
                keys.addAll(defaults.getKeys(deep));
            }
        }
        collectKeys(keys, "", deep);
        return keys;
    }

    private void collectKeys(Set<String> keys, String prefix, boolean deep) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            keys.add(prefix + entry.getKey());
            if (deep && entry.getValue() instanceof MemorySection child) {
                child.collectKeys(keys, prefix + entry.getKey() + '.', true);
            }
        }
    }

    private @Nullable ConfigurationSection defaultSection() {
        Configuration defaults = root.getDefaults();
        if (defaults == null) {
            return null;
        }
        return fullPath.isEmpty() ? defaults : defaults.getConfigurationSection(fullPath);
    }

    private @Nullable Object getDefault(String path) {
        Configuration defaults = root.getDefaults();
        return defaults == null ? null : defaults.get(fullPath.isEmpty() ? path : fullPath + '.' + path);
    }

    @Override
    public boolean contains(@NotNull String path) {
        return get(path) != null;
    }

    @Override
    public boolean isSet(@NotNull String path) {
        return root.options().copyDefaults() ? contains(path) : get(path, null) != null;
    }

    @Override
    public @Nullable Object get(@NotNull String path) {
        return get(path, getDefault(path));
    }

    @Override
    public @Nullable Object get(@NotNull String path, @Nullable Object def) {
        if (path.isEmpty()) {
            return this;
        }
        MemorySection section = this;
        int dot;
        // The separator is fixed to '.', unlike Bukkit, where options().pathSeparator() selects
        // it, so get, set and createSection always split 'a.b.c' into sections a and b and the key
        // c.
        while ((dot = path.indexOf('.')) >= 0) {
            if (!(section.map.get(path.substring(0, dot)) instanceof MemorySection next)) {
                return def;
            }
            section = next;
            path = path.substring(dot + 1);
        }
        Object value = section.map.get(path);
        return value == null ? def : value;
    }

    @Override
    public void set(@NotNull String path, @Nullable Object value) {
        MemorySection section = this;
        int dot;
        while ((dot = path.indexOf('.')) >= 0) {
            String key = path.substring(0, dot);
            if (section.map.get(key) instanceof MemorySection next) {
                section = next;
            } else if (value == null) {
                return;
            } else {
                section = (MemorySection) section.createSection(key);
            }
            path = path.substring(dot + 1);
        }
        if (value == null) {
            section.map.remove(path);
        } else {
            section.map.put(path, value);
        }
    }

    @Override
    public @NotNull ConfigurationSection createSection(@NotNull String path) {
        MemorySection section = this;
        int dot;
        while ((dot = path.indexOf('.')) >= 0) {
            String key = path.substring(0, dot);
            section = section.map.get(key) instanceof MemorySection next ? next : (MemorySection) section.createSection(key);
            path = path.substring(dot + 1);
        }
        MemorySection created = new MemorySection(section, path);
        section.map.put(path, created);
        return created;
    }

    @Override
    public @NotNull ConfigurationSection createSection(@NotNull String path, @NotNull Map<?, ?> values) {
        ConfigurationSection section = createSection(path);
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            // String.valueOf turns a null key into the text "null", whereas Bukkit calls toString
            // on the key and so fails on a null key.
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map<?, ?> nested) {
                section.createSection(key, nested);
            } else {
                section.set(key, entry.getValue());
            }
        }
        return section;
    }

    @Override
    public @Nullable String getString(@NotNull String path) {
        Object def = getDefault(path);
        return getString(path, def == null ? null : def.toString());
    }

    @Override
    public @Nullable String getString(@NotNull String path, @Nullable String def) {
        Object value = get(path, def);
        return value == null ? def : value.toString();
    }

    @Override
    public boolean isString(@NotNull String path) {
        return get(path) instanceof String;
    }

    @Override
    public int getInt(@NotNull String path) {
        return getInt(path, getDefault(path) instanceof Number n ? n.intValue() : 0);
    }

    @Override
    public int getInt(@NotNull String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public boolean getBoolean(@NotNull String path) {
        return getBoolean(path, getDefault(path) instanceof Boolean b && b);
    }

    @Override
    public boolean getBoolean(@NotNull String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    @Override
    public double getDouble(@NotNull String path) {
        return getDouble(path, getDefault(path) instanceof Number n ? n.doubleValue() : 0.0);
    }

    @Override
    public double getDouble(@NotNull String path, double def) {
        return get(path, def) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public long getLong(@NotNull String path) {
        return getLong(path, getDefault(path) instanceof Number n ? n.longValue() : 0L);
    }

    @Override
    public long getLong(@NotNull String path, long def) {
        return get(path, def) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public @Nullable List<?> getList(@NotNull String path) {
        return get(path) instanceof List<?> list ? list : null;
    }

    @Override
    public boolean isList(@NotNull String path) {
        return get(path) instanceof List;
    }

    @Override
    public @NotNull List<String> getStringList(@NotNull String path) {
        List<String> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object o : list) {
                // Number also admits types such as BigInteger or BigDecimal, which Bukkit's
                // string-list filter skips because it accepts only the primitive wrapper classes.
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                    out.add(String.valueOf(o));
                }
            }
        }
        return out;
    }

    @Override
    public @NotNull List<Map<?, ?>> getMapList(@NotNull String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object o : list) {
                if (o instanceof Map<?, ?> m) {
                    out.add(m);
                }
            }
        }
        return out;
    }

    @Override
    public @Nullable ConfigurationSection getConfigurationSection(@NotNull String path) {
        Object value = get(path, null);
        if (value != null) {
            return value instanceof ConfigurationSection section ? section : null;
        }
        return get(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public boolean isConfigurationSection(@NotNull String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public String toString() {
        // Bukkit also appends the root configuration's class name as root='...'; this stub prints
        // only the path, for example MemorySection[path='a.b'].
        return getClass().getSimpleName() + "[path='" + fullPath + "']";
    }
}
