/* Stand-in for Paper API org.bukkit.inventory.ItemFactory (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ItemFactory {
    @Nullable ItemMeta getItemMeta(@NotNull Material material);

    boolean isApplicable(@Nullable ItemMeta meta, @Nullable Material material) throws IllegalArgumentException;

    boolean equals(@Nullable ItemMeta meta1, @Nullable ItemMeta meta2) throws IllegalArgumentException;

    @Nullable ItemMeta asMetaFor(@NotNull ItemMeta meta, @NotNull Material material) throws IllegalArgumentException;
}
