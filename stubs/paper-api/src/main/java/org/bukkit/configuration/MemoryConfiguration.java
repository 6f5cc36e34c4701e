/* Stand-in for Paper API org.bukkit.configuration.MemoryConfiguration (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.configuration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MemoryConfiguration extends MemorySection implements Configuration {
    protected Configuration defaults;
    private ConfigurationOptions options;

    public MemoryConfiguration() {
    }

    @Override
    public void addDefault(@NotNull String path, @Nullable Object value) {
        if (defaults == null) {
            defaults = new MemoryConfiguration();
        }
        defaults.set(path, value);
    }

    @Override
    public void setDefaults(@NotNull Configuration defaults) {
        // Null is stored here and drops all defaults, whereas Bukkit rejects a null argument with
        // an exception.
        this.defaults = defaults;
    }

    @Override
    public @Nullable Configuration getDefaults() {
        return defaults;
    }

    @Override
    public @NotNull ConfigurationOptions options() {
        if (options == null) {
            options = new ConfigurationOptions(this);
        }
        return options;
    }
}
