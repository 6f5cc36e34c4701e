package io.github.meldevio.battlebox1920.integration;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Resolves PlaceholderAPI %placeholders% in HUD lines when PlaceholderAPI is enabled, and passes
 * the text through untouched otherwise. Only the nested {@link Papi} class names PlaceholderAPI,
 * and it is loaded on first use, which happens only after the enabled check; without the plugin
 * no PlaceholderAPI class is ever loaded.
 */
public final class OptionalPlaceholderApiBridge {

    private OptionalPlaceholderApiBridge() {
    }

    /**
     * Runs for every sidebar and tab line of every player each second, so text without a '%' is
     * returned before the plugin manager is asked.
     */
    public static @NotNull String applyPlaceholders(@NotNull Player player, @NotNull String text) {
        if (text.indexOf('%') < 0) {
            return text;
        }
        if (!Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            return text;
        }
        return Papi.apply(player, text);
    }

    private static final class Papi {
        private Papi() {
        }

        static @NotNull String apply(@NotNull Player player, @NotNull String text) {
            String resolved = me.clip.placeholderapi.PlaceholderAPI.setPlaceholders(player, text);
            return resolved != null ? resolved : text;
        }
    }
}
