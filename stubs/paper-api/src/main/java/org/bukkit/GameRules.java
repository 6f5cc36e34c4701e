/* Stand-in for Paper API org.bukkit.GameRules (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

public final class GameRules {
    public static final GameRule<Boolean> ADVANCE_TIME = get("advance_time");
    public static final GameRule<Boolean> ADVANCE_WEATHER = get("advance_weather");
    public static final GameRule<Integer> FIRE_SPREAD_RADIUS_AROUND_PLAYER = get("fire_spread_radius_around_player");
    public static final GameRule<Boolean> KEEP_INVENTORY = get("keep_inventory");
    public static final GameRule<Boolean> SHOW_ADVANCEMENT_MESSAGES = get("show_advancement_messages");
    public static final GameRule<Boolean> SPAWN_MOBS = get("spawn_mobs");

    private GameRules() {
    }

    @SuppressWarnings("unchecked")
    private static <T> GameRule<T> get(String key) {
        GameRule<?> rule = RegistryAccess.registryAccess().getRegistry(RegistryKey.GAME_RULE).get(NamespacedKey.minecraft(key));
        if (rule == null) {
            throw new IllegalStateException("Unknown game rule minecraft:" + key);
        }
        return (GameRule<T>) rule;
    }
}
