/* Stand-in for Paper API io.papermc.paper.registry.RegistryBuilderFactory (1.21.11): only the members that BattleBox1920 and bStats call. */
package io.papermc.paper.registry;

import org.jetbrains.annotations.NotNull;

public interface RegistryBuilderFactory<T, B extends RegistryBuilder<T>> {
    @NotNull B empty();
}
