/* Stand-in for Paper API io.papermc.paper.command.brigadier.Commands (1.21.11): only the members that BattleBox1920 and bStats call. */
package io.papermc.paper.command.brigadier;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;
import java.util.Collection;
import java.util.Set;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

public interface Commands extends io.papermc.paper.plugin.lifecycle.event.registrar.Registrar {
    static @NotNull LiteralArgumentBuilder<CommandSourceStack> literal(@NotNull String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }

    static <T> @NotNull RequiredArgumentBuilder<CommandSourceStack, T> argument(@NotNull String name, @NotNull ArgumentType<T> argumentType) {
        return RequiredArgumentBuilder.argument(name, argumentType);
    }

    @Unmodifiable @NotNull Set<String> register(@NotNull LiteralCommandNode<CommandSourceStack> node, @Nullable String description, @NotNull Collection<String> aliases);
}
