/* Stand-in for Paper API org.bukkit.Sound (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

public interface Sound extends Keyed {
    Sound BLOCK_NOTE_BLOCK_BASS = getSound("block.note_block.bass");
    Sound BLOCK_NOTE_BLOCK_CHIME = getSound("block.note_block.chime");
    Sound BLOCK_NOTE_BLOCK_HAT = getSound("block.note_block.hat");
    Sound BLOCK_NOTE_BLOCK_PLING = getSound("block.note_block.pling");
    Sound ENTITY_ENDER_DRAGON_GROWL = getSound("entity.ender_dragon.growl");
    Sound ENTITY_EXPERIENCE_ORB_PICKUP = getSound("entity.experience_orb.pickup");
    Sound ENTITY_GENERIC_EXPLODE = getSound("entity.generic.explode");
    Sound ENTITY_PHANTOM_BITE = getSound("entity.phantom.bite");
    Sound ENTITY_PLAYER_DEATH = getSound("entity.player.death");
    Sound ENTITY_SNOWBALL_THROW = getSound("entity.snowball.throw");
    Sound ENTITY_SPLASH_POTION_BREAK = getSound("entity.splash_potion.break");
    Sound UI_TOAST_CHALLENGE_COMPLETE = getSound("ui.toast.challenge_complete");

    private static Sound getSound(String key) {
        Sound sound = RegistryAccess.registryAccess().getRegistry(RegistryKey.SOUND_EVENT).get(NamespacedKey.minecraft(key));
        if (sound == null) {
            throw new IllegalStateException("Unknown sound minecraft:" + key);
        }
        return sound;
    }
}
