/* Stand-in for Paper API io.papermc.paper.registry.RegistryKey (1.21.11): only the members that BattleBox1920 and bStats call. */
package io.papermc.paper.registry;

import org.bukkit.GameRule;
import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.potion.PotionEffectType;

public interface RegistryKey<T> extends net.kyori.adventure.key.Keyed {
    RegistryKey<GameRule<?>> GAME_RULE = RegistryKeyImpl.create("game_rule");
    RegistryKey<PotionEffectType> MOB_EFFECT = RegistryKeyImpl.create("mob_effect");
    RegistryKey<Sound> SOUND_EVENT = RegistryKeyImpl.create("sound_event");
    RegistryKey<Enchantment> ENCHANTMENT = RegistryKeyImpl.create("enchantment");
}
