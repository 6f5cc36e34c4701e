/* Stand-in for Paper API io.papermc.paper.registry.RegistryBuilder (1.21.11): only the members that BattleBox1920 and bStats call. */
package io.papermc.paper.registry;

public interface RegistryBuilder<T> {
}
