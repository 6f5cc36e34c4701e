/* Stand-in for Paper API io.papermc.paper.dialog.Dialog (1.21.11): only the members that BattleBox1920 and bStats call. */
package io.papermc.paper.dialog;

import io.papermc.paper.registry.RegistryBuilderFactory;
import io.papermc.paper.registry.data.InlinedRegistryBuilderProvider;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;
import java.util.function.Consumer;
import org.jetbrains.annotations.NotNull;

public interface Dialog extends org.bukkit.Keyed, net.kyori.adventure.dialog.DialogLike {
    static @NotNull Dialog create(@NotNull Consumer<RegistryBuilderFactory<Dialog, ? extends DialogRegistryEntry.Builder>> value) {
        return InlinedRegistryBuilderProvider.instance().createDialog(value);
    }
}
