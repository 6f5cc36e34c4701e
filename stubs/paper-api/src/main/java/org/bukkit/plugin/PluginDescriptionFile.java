/* Stand-in for Paper API org.bukkit.plugin.PluginDescriptionFile (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.plugin;

import java.util.Objects;
import org.jetbrains.annotations.NotNull;

public final class PluginDescriptionFile implements io.papermc.paper.plugin.configuration.PluginMeta {
    private final String name;
    private final String version;

    public PluginDescriptionFile(@NotNull String pluginName, @NotNull String pluginVersion, @NotNull String mainClass) {
        this.name = Objects.requireNonNull(pluginName, "pluginName").replace(' ', '_');
        this.version = Objects.requireNonNull(pluginVersion, "pluginVersion");
        // mainClass is only null-checked, not stored; Paper keeps it for getMain.
        Objects.requireNonNull(mainClass, "mainClass");
    }

    @Override
    public @NotNull String getName() {
        return name;
    }

    @Override
    public @NotNull String getVersion() {
        return version;
    }
}
