/*
 * Holds the single BattleBoxAPI instance in a static volatile field so other plugins can reach it;
 * register sets it and unregister clears it.
 */
package io.github.meldevio.battlebox1920.api;

import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BattleBoxAPIProvider {

    @Nullable
    private static volatile BattleBoxAPI instance;

    private BattleBoxAPIProvider() {
    }

    public static @NotNull BattleBoxAPI get() {
        // Reads the field once into a local, so the null check and the return both see the same
        // value.
        BattleBoxAPI api = instance;
        if (api == null) {
            throw new IllegalStateException("BattleBoxAPI is not initialized yet.");
        }
        return api;
    }

    public static @NotNull Optional<BattleBoxAPI> find() {
        return Optional.ofNullable(instance);
    }

    public static void register(@NotNull BattleBoxAPI api) {
        instance = Objects.requireNonNull(api, "api");
    }

    public static void unregister() {
        instance = null;
    }
}
