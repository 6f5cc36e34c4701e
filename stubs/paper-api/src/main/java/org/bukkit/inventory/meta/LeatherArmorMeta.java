/* Stand-in for Paper API org.bukkit.inventory.meta.LeatherArmorMeta (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.inventory.meta;

import org.bukkit.Color;
import org.jetbrains.annotations.Nullable;

public interface LeatherArmorMeta extends ItemMeta {
    void setColor(@Nullable Color color);

    @org.jetbrains.annotations.NotNull Color getColor();
}
