/* Stand-in for Paper API org.bukkit.event.entity.PlayerDeathEvent (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.event.entity;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class PlayerDeathEvent extends EntityDeathEvent {
    /**
     * The experience, level and death message arguments are discarded in this stub, unlike Bukkit,
     * which keeps them.
     */
    public PlayerDeathEvent(Player player, DamageSource damageSource, List<ItemStack> drops, int droppedExp, int newExp, int newTotalExp, int newLevel, Component deathMessage, boolean showDeathMessages) {
        super(player, damageSource, drops, droppedExp);
    }

    @Override public Player getEntity() { return (Player) entity; }
    public Player getPlayer() { return getEntity(); }
}
