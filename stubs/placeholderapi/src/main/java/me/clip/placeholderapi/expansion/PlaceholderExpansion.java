/* Stand-in for PlaceholderAPI's PlaceholderExpansion: a plugin's %identifier_params% handler, registered with PlaceholderAPI. */
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public boolean canRegister() {
        return true;
    }

    /** Registers this expansion unless canRegister() refuses. */
    public boolean register() {
        return canRegister() && PlaceholderAPI.registerExpansion(this);
    }

    /** Answers one placeholder; by default hands online players to onPlaceholderRequest. */
    public String onRequest(OfflinePlayer player, String params) {
        return onPlaceholderRequest(player != null && player.isOnline() ? player.getPlayer() : null, params);
    }

    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }
}
