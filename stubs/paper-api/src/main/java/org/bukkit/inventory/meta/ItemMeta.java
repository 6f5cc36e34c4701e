/* Stand-in for Paper API org.bukkit.inventory.meta.ItemMeta (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.inventory.meta;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ItemMeta extends Cloneable, org.bukkit.persistence.PersistentDataHolder {
    void customName(@Nullable Component customName);

    // Since 1.21.4 the display name is the custom name.
    default void displayName(@Nullable Component displayName) {
        customName(displayName);
    }

    void lore(@Nullable List<? extends Component> lore);

    @Nullable List<Component> lore();

    boolean addEnchant(@NotNull Enchantment ench, int level, boolean ignoreLevelRestriction);

    void setEnchantmentGlintOverride(@Nullable Boolean override);

    void addItemFlags(@NotNull ItemFlag... itemFlags);

    void setUnbreakable(boolean unbreakable);

    @NotNull ItemMeta clone();
}
