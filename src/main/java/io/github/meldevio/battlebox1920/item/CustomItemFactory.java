/*
 * Turns a CustomItemDefinition into the player-facing ItemStack and marks thrown snowballs so
 * later handlers can recover the item. createItem builds the stack and its MiniMessage-formatted
 * lore, then stores the definition id in the meta's persistent data under the registry's item key.
 * tagProjectile reuses createItem for the snowball's visible item and writes id, thrower UUID and
 * optional arena id into the entity's own persistent data. The registry is the shared source of
 * every NamespacedKey, so readers of these tags must use the same registry keys.
 */
package io.github.meldevio.battlebox1920.item;

import io.github.meldevio.battlebox1920.setup.SetupMessages;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Snowball;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds item stacks, projectiles, and lore for custom items.
 */
public final class CustomItemFactory {

    /**
     * Supplies the item, thrower and arena keys; never replaced after construction.
     */
    private final CustomItemRegistry registry;

    /**
     * Creates the factory.
     *
     * @param registry item registry
     */
    public CustomItemFactory(@NotNull CustomItemRegistry registry) {
        this.registry = Objects.requireNonNull(registry, "registry");
    }

    /**
     * Creates an item stack for a definition.
     *
     * @param def    item definition
     * @param amount requested amount
     * @return configured stack
     */
    public @NotNull ItemStack createItem(@NotNull CustomItemDefinition def, int amount) {
        Objects.requireNonNull(def, "def");
        // Keeps the stack size inside 1..64, so an amount of 0 yields 1 and 100 yields 64.
        int clampedAmount = Math.clamp(amount, 1, 64);

        ItemStack stack = new ItemStack(def.material(), clampedAmount);
        ItemMeta meta = stack.getItemMeta();
        meta.displayName(SetupMessages.guiText(def.displayName()));
        meta.lore(buildLore(def));
        meta.setUnbreakable(true);
        meta.setEnchantmentGlintOverride(true);
        meta.addItemFlags(
                ItemFlag.HIDE_ENCHANTS,
                ItemFlag.HIDE_UNBREAKABLE,
                ItemFlag.HIDE_ATTRIBUTES
        );
        // The stored id is what identifies a custom item later, independent of its name or lore.
        meta.getPersistentDataContainer().set(registry.itemKey(), PersistentDataType.STRING, def.id());
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Tags a snowball projectile for custom item handling.
     *
     * @param snowball     projectile entity
     * @param def          item definition
     * @param throwerUuid  thrower UUID
     * @param arenaId      owning arena id
     */
    public void tagProjectile(
            @NotNull Snowball snowball,
            @NotNull CustomItemDefinition def,
            @NotNull UUID throwerUuid,
            @Nullable String arenaId
    ) {
        Objects.requireNonNull(snowball, "snowball");
        Objects.requireNonNull(def, "def");
        Objects.requireNonNull(throwerUuid, "throwerUuid");

        // Makes the thrown snowball render as the custom item rather than a plain snowball.
        snowball.setItem(createItem(def, 1));
        // The entity needs its own tags because the item set on the snowball is not its persistent
        // data.
        snowball.getPersistentDataContainer().set(registry.itemKey(), PersistentDataType.STRING, def.id());
        snowball.getPersistentDataContainer().set(registry.throwerKey(), PersistentDataType.STRING, throwerUuid.toString());
        // A null or blank arena id leaves the arena key absent instead of storing an empty value.
        if (arenaId != null && !arenaId.isBlank()) {
            snowball.getPersistentDataContainer().set(registry.arenaKey(), PersistentDataType.STRING, arenaId);
        }
    }

    private static @NotNull List<Component> buildLore(@NotNull CustomItemDefinition def) {
        List<Component> lore = new ArrayList<>();
        lore.add(SetupMessages.guiText("<gray>" + def.description() + "</gray>"));
        lore.add(Component.empty());
        lore.add(SetupMessages.guiText("<dark_gray>•</dark_gray> <gray>Type:</gray> <white>" + formatType(def) + "</white>"));

        // A potion item with a null effectKey gets no effect line at all.
        if (def.effectKind() == ItemEffectKind.POTION_EFFECT && def.effectKey() != null) {
            // Amplifier is zero-based, so 0 shows no level and 1 shows " II"; values past 3 fall
            // back to digits.
            String lvl = def.amplifier() > 0 ? " " + romanNumeral(def.amplifier() + 1) : "";
            // Ticks are converted at 20 per second, so 100 ticks prints "5.0s".
            String sec = String.format(Locale.ROOT, "%.1fs", def.durationTicks() / 20.0);
            lore.add(SetupMessages.guiText("<dark_gray>•</dark_gray> <gray>Effect:</gray> <aqua>" + capitalize(def.effectKey()) + lvl + "</aqua> <gray>(" + sec + ")</gray>"));
        } else if (def.effectKind() == ItemEffectKind.INSTANT_DAMAGE) {
            lore.add(SetupMessages.guiText("<dark_gray>•</dark_gray> <gray>Damage:</gray> <red>" + formatHearts(def.directAmount()) + "</red>"));
        } else if (def.effectKind() == ItemEffectKind.INSTANT_HEAL) {
            lore.add(SetupMessages.guiText("<dark_gray>•</dark_gray> <gray>Heal:</gray> <green>" + formatHearts(def.directAmount()) + "</green>"));
        } else if (def.effectKind() == ItemEffectKind.CLEANSE_NEGATIVE) {
            lore.add(SetupMessages.guiText("<dark_gray>•</dark_gray> <gray>Effect:</gray> <aqua>Removes negative effects</aqua>"));
        }

        // Radius and fuse lines appear only when positive, so a zero value hides them.
        if (def.radius() > 0.0) {
            lore.add(SetupMessages.guiText("<dark_gray>•</dark_gray> <gray>Radius:</gray> <yellow>" +
                    String.format(Locale.ROOT, "%.1f blocks", def.radius()) + "</yellow>"));
        }
        if (def.fuseTicks() > 0) {
            lore.add(SetupMessages.guiText("<dark_gray>•</dark_gray> <gray>Fuse:</gray> <gold>" +
                    String.format(Locale.ROOT, "%.1fs", def.fuseTicks() / 20.0) + "</gold>"));
        }
        lore.add(SetupMessages.guiText("<dark_gray>•</dark_gray> <gray>Targets:</gray> <white>" +
                formatTarget(def.targetFilter()) + "</white>"));
        return lore;
    }

    private static @NotNull String formatType(@NotNull CustomItemDefinition def) {
        return switch (def.type()) {
            // Sparks are described by click style, left-click on an enemy when offensive,
            // otherwise right-click on self.
            case SPARK -> def.offensiveLeftClick() ? "Spark (Left-Click Enemy)" : "Spark (Right-Click Self)";
            case ORB -> "Thrown Orb";
            case TIMED_ORB -> "Timed Orb";
        };
    }

    private static @NotNull String formatTarget(@NotNull TargetFilter filter) {
        return switch (filter) {
            case ALL -> "All Players";
            case ALLIES_ONLY -> "Allies Only";
            case ENEMIES_ONLY -> "Enemies Only";
        };
    }

    private static @NotNull String formatHearts(double hp) {
        // Two health points make one heart, so 7 prints "3.5♥ (7 HP)".
        double hearts = hp / 2.0;
        return String.format(Locale.ROOT, "%.1f♥ (%.0f HP)", hearts, hp);
    }

    private static @NotNull String capitalize(@NotNull String key) {
        if (key.isEmpty()) {
            return key;
        }
        // Only the first character is upper-cased and underscores after it become spaces, so
        // "fire_resistance" becomes "Fire resistance".
        return Character.toUpperCase(key.charAt(0)) + key.substring(1).replace('_', ' ');
    }

    private static @NotNull String romanNumeral(int n) {
        return switch (n) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            // Numbers outside 1..4, including 0 or negatives, are printed as plain digits.
            default -> String.valueOf(n);
        };
    }
}
