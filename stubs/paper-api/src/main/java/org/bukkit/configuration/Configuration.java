/* Stand-in for Paper API org.bukkit.configuration.Configuration (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.configuration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Configuration extends ConfigurationSection {
    void addDefault(@NotNull String path, @Nullable Object value);

    void setDefaults(@NotNull Configuration defaults);

    @Nullable Configuration getDefaults();

    @NotNull ConfigurationOptions options();
}
