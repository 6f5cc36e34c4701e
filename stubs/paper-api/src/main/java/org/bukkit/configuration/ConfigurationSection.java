/* Stand-in for Paper API org.bukkit.configuration.ConfigurationSection (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ConfigurationSection {
    @NotNull Set<String> getKeys(boolean deep);

    boolean contains(@NotNull String path);

    boolean isSet(@NotNull String path);

    @Nullable Object get(@NotNull String path);

    @Nullable Object get(@NotNull String path, @Nullable Object def);

    void set(@NotNull String path, @Nullable Object value);

    @NotNull ConfigurationSection createSection(@NotNull String path);

    @NotNull ConfigurationSection createSection(@NotNull String path, @NotNull Map<?, ?> map);

    @Nullable String getString(@NotNull String path);

    @Nullable String getString(@NotNull String path, @Nullable String def);

    boolean isString(@NotNull String path);

    int getInt(@NotNull String path);

    int getInt(@NotNull String path, int def);

    boolean getBoolean(@NotNull String path);

    boolean getBoolean(@NotNull String path, boolean def);

    double getDouble(@NotNull String path);

    double getDouble(@NotNull String path, double def);

    long getLong(@NotNull String path);

    long getLong(@NotNull String path, long def);

    @Nullable List<?> getList(@NotNull String path);

    boolean isList(@NotNull String path);

    @NotNull List<String> getStringList(@NotNull String path);

    @NotNull List<Map<?, ?>> getMapList(@NotNull String path);

    @Nullable ConfigurationSection getConfigurationSection(@NotNull String path);

    boolean isConfigurationSection(@NotNull String path);
}
