/* Stand-in for Paper API org.bukkit.configuration.ConfigurationOptions (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.configuration;

import org.jetbrains.annotations.NotNull;

public class ConfigurationOptions {
    private boolean copyDefaults;

    protected ConfigurationOptions(@NotNull Configuration configuration) {
    }

    public boolean copyDefaults() {
        return copyDefaults;
    }

    @NotNull
    public ConfigurationOptions copyDefaults(boolean value) {
        copyDefaults = value;
        return this;
    }
}
