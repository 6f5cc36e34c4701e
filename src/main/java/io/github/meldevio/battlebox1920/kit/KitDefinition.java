package io.github.meldevio.battlebox1920.kit;

import java.util.List;
import java.util.Objects;

import org.bukkit.Material;
import org.jetbrains.annotations.NotNull;

/**
 * One selectable kit as read from kits.yml. The id is already trimmed and lower-cased by
 * KitRepository.
 */
public record KitDefinition(
        @NotNull String id,
        @NotNull String displayName,
        @NotNull String description,
        @NotNull Material icon,
        @NotNull List<KitItemEntry> items
) {

    public KitDefinition {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(displayName, "displayName");
        Objects.requireNonNull(description, "description");
        Objects.requireNonNull(icon, "icon");
        items = List.copyOf(items);
    }
}
