/*
 * Holds one kit item, either a vanilla material or a custom item id, with amount, display name and
 * enchantment levels; the constructor validates it and normalizes the amount and enchantments.
 */
package io.github.meldevio.battlebox1920.kit;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public record KitItemEntry(
        @Nullable Material material,    // null = custom item
        @Nullable String customItemId,  // null = vanilla item
        int amount,
        @Nullable String displayName,
        @NotNull Map<String, Integer> enchantments
) {

    public KitItemEntry {
        if (material == null && (customItemId == null || customItemId.isBlank())) {
            throw new IllegalArgumentException("KitItemEntry requires either material or customItemId");
        }
        // Out-of-range amounts are pulled in rather than rejected: 0 becomes 1, 100 becomes 64.
        amount = Math.clamp(amount, 1, 64);
        Objects.requireNonNull(enchantments, "enchantments");
        // The copy keeps insertion order and cuts ties with the caller's map.
        enchantments = Collections.unmodifiableMap(new LinkedHashMap<>(enchantments));
    }

    /**
     * A blank id counts as vanilla; an entry with both fields set reports custom.
     */
    public boolean isCustomItem() {
        return customItemId != null && !customItemId.isBlank();
    }
}
