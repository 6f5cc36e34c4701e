/* Stand-in for Paper API org.bukkit.configuration.file.YamlConfigurationOptions (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.configuration.file;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class YamlConfigurationOptions extends org.bukkit.configuration.ConfigurationOptions {
    private String header;

    protected YamlConfigurationOptions(@NotNull YamlConfiguration configuration) {
        super(configuration);
    }

    @Override
    @NotNull
    public YamlConfigurationOptions copyDefaults(boolean value) {
        super.copyDefaults(value);
        return this;
    }

    @Deprecated
    @NotNull
    public YamlConfigurationOptions header(@Nullable String value) {
        header = value;
        return this;
    }

    @Deprecated
    @Nullable
    public String header() {
        return header;
    }
}
