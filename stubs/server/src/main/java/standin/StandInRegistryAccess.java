/* Stand-in server: the registries (sounds, game rules, enchantments, mob effects) that API constants and plugins look up by key. */
package standin;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.GameRule;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionEffectTypeCategory;

public final class StandInRegistryAccess implements RegistryAccess {
    /**
     * Only these twelve sound keys are registered, far fewer than the vanilla sound registry, so
     * get returns null for any other sound key.
     */
    private static final List<String> SOUNDS = List.of(
            "block.note_block.bass", "block.note_block.chime", "block.note_block.hat", "block.note_block.pling",
            "entity.ender_dragon.growl", "entity.experience_orb.pickup", "entity.generic.explode",
            "entity.phantom.bite", "entity.player.death", "entity.snowball.throw", "entity.splash_potion.break",
            "ui.toast.challenge_complete");

    private static final List<String> ENCHANTMENTS = List.of(
            "aqua_affinity", "bane_of_arthropods", "binding_curse", "blast_protection", "breach", "channeling",
            "density", "depth_strider", "efficiency", "feather_falling", "fire_aspect", "fire_protection", "flame",
            "fortune", "frost_walker", "impaling", "infinity", "knockback", "looting", "loyalty", "luck_of_the_sea",
            "lunge", "lure", "mending", "multishot", "piercing", "power", "projectile_protection", "protection",
            "punch", "quick_charge", "respiration", "riptide", "sharpness", "silk_touch", "smite", "soul_speed",
            "sweeping_edge", "swift_sneak", "thorns", "unbreaking", "vanishing_curse", "wind_burst");

    /** Vanilla mob effects by category. */
    private static final Map<PotionEffectTypeCategory, List<String>> EFFECTS = Map.of(
            PotionEffectTypeCategory.BENEFICIAL, List.of("speed", "haste", "strength", "instant_health", "jump_boost",
                    "regeneration", "resistance", "fire_resistance", "water_breathing", "invisibility", "night_vision",
                    "health_boost", "absorption", "saturation", "luck", "slow_falling", "conduit_power",
                    "dolphins_grace", "hero_of_the_village", "breath_of_the_nautilus"),
            PotionEffectTypeCategory.HARMFUL, List.of("slowness", "mining_fatigue", "instant_damage", "nausea",
                    "blindness", "hunger", "weakness", "poison", "wither", "levitation", "unluck", "darkness",
                    "wind_charged", "weaving", "oozing", "infested"),
            PotionEffectTypeCategory.NEUTRAL, List.of("glowing", "bad_omen", "trial_omen", "raid_omen"));

    private final Map<RegistryKey<?>, StandInRegistry<?>> registries = new LinkedHashMap<>();

    public StandInRegistryAccess() {
        StandInRegistry<Sound> sounds = new StandInRegistry<>();
        SOUNDS.forEach(k -> sounds.add(new StandInSound(NamespacedKey.minecraft(k))));
        StandInRegistry<Enchantment> enchantments = new StandInRegistry<>();
        ENCHANTMENTS.forEach(k -> enchantments.add(new StandInEnchantment(NamespacedKey.minecraft(k))));
        StandInRegistry<PotionEffectType> effects = new StandInRegistry<>();
        EFFECTS.forEach((category, keys) ->
                keys.forEach(k -> effects.add(new StandInPotionEffectType(NamespacedKey.minecraft(k), category))));
        // Only six game rules exist in this stub, each with the default value given here, whereas
        // the server's game rule registry holds every vanilla rule.
        StandInRegistry<GameRule<?>> rules = new StandInRegistry<>();
        rules.add(new StandInGameRule<>("advance_time", true));
        rules.add(new StandInGameRule<>("advance_weather", true));
        rules.add(new StandInGameRule<>("fire_spread_radius_around_player", 128));
        rules.add(new StandInGameRule<>("keep_inventory", false));
        rules.add(new StandInGameRule<>("show_advancement_messages", true));
        rules.add(new StandInGameRule<>("spawn_mobs", true));
        registries.put(RegistryKey.SOUND_EVENT, sounds);
        registries.put(RegistryKey.ENCHANTMENT, enchantments);
        registries.put(RegistryKey.MOB_EFFECT, effects);
        registries.put(RegistryKey.GAME_RULE, rules);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Keyed> Registry<T> getRegistry(RegistryKey<T> registryKey) {
        StandInRegistry<?> registry = registries.get(registryKey);
        // Only the four registries put in the constructor exist, so any other key, such as blocks
        // or items, throws IllegalArgumentException here, whereas Paper serves a registry for each
        // of its keys.
        if (registry == null) {
            throw new IllegalArgumentException("No registry " + registryKey.key().asString());
        }
        return (Registry<T>) registry;
    }

    /** A registry of entries by key, in the order added. */
    public static final class StandInRegistry<T extends Keyed> implements Registry<T> {
        private final Map<NamespacedKey, T> entries = new LinkedHashMap<>();

        void add(T entry) {
            entries.put(entry.getKey(), entry);
        }

        @Override
        public T get(NamespacedKey key) {
            return entries.get(key);
        }

        @Override
        public Iterator<T> iterator() {
            return entries.values().iterator();
        }
    }

    public record StandInSound(NamespacedKey key) implements Sound {
        @Override
        public NamespacedKey getKey() {
            return key;
        }

        @Override
        public String toString() {
            return key.asString();
        }
    }

    public static final class StandInEnchantment extends Enchantment {
        private final NamespacedKey key;

        StandInEnchantment(NamespacedKey key) {
            this.key = key;
        }

        @Override
        public NamespacedKey getKey() {
            return key;
        }

        @Override
        public String toString() {
            return key.asString();
        }
    }

    public static final class StandInPotionEffectType extends PotionEffectType {
        private final NamespacedKey key;
        private final PotionEffectTypeCategory category;

        StandInPotionEffectType(NamespacedKey key, PotionEffectTypeCategory category) {
            this.key = key;
            this.category = category;
        }

        @Override
        public NamespacedKey getKey() {
            return key;
        }

        @Override
        public PotionEffectTypeCategory getCategory() {
            return category;
        }

        @Override
        public String toString() {
            return key.asString();
        }
    }

    /** A game rule with the vanilla default value. */
    public static final class StandInGameRule<T> extends GameRule<T> {
        private final NamespacedKey key;
        private final T defaultValue;

        StandInGameRule(String key, T defaultValue) {
            this.key = NamespacedKey.minecraft(key);
            this.defaultValue = defaultValue;
        }

        @Override
        public NamespacedKey getKey() {
            return key;
        }

        public T defaultValue() {
            return defaultValue;
        }

        @Override
        public String toString() {
            return key.asString();
        }
    }
}
