/* Stand-in for Paper API io.papermc.paper.registry.RegistryAccess (1.21.11): only the members that BattleBox1920 and bStats call. */
package io.papermc.paper.registry;

import java.util.Optional;
import java.util.ServiceLoader;
import org.bukkit.Keyed;
import org.bukkit.Registry;
import org.jetbrains.annotations.NotNull;

public interface RegistryAccess {
    static @NotNull RegistryAccess registryAccess() {
        final class Holder {
            static final Optional<RegistryAccess> INSTANCE =
                ServiceLoader.load(RegistryAccess.class, RegistryAccess.class.getClassLoader()).findFirst();
        }
        return Holder.INSTANCE.orElseThrow(() -> new IllegalStateException("No RegistryAccess implementation found"));
    }

    <T extends Keyed> @NotNull Registry<T> getRegistry(@NotNull RegistryKey<T> registryKey);
}
