/* Stand-in server: a player known by UUID and name, online or not. */
package standin;

import java.util.UUID;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public final class StandInOfflinePlayer implements OfflinePlayer {
    private final StandInServer server;
    private final UUID uuid;
    private final String name;

    public StandInOfflinePlayer(StandInServer server, UUID uuid, String name) {
        this.server = server;
        this.uuid = uuid;
        this.name = name;
    }

    @Override
    public boolean isOnline() {
        return getPlayer() != null;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public Player getPlayer() {
        return server.getPlayer(uuid);
    }

    @Override
    public boolean equals(Object o) {
        // Only another StandInOfflinePlayer can be equal to this one, while Bukkit compares the
        // UUID of any OfflinePlayer.
        return o instanceof StandInOfflinePlayer other && uuid.equals(other.uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return "StandInOfflinePlayer{" + name + ", " + uuid + "}";
    }
}
