/* Stand-in for Paper API io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput (1.21.11): only the members that BattleBox1920 and bStats call. */
package io.papermc.paper.registry.data.dialog.input;

import io.papermc.paper.registry.data.dialog.DialogInstancesProvider;
import net.kyori.adventure.text.Component;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SingleOptionDialogInput extends DialogInput {
    interface Builder {
        @NotNull Builder width(int width);

        @NotNull SingleOptionDialogInput build();
    }

    interface OptionEntry {
        static @NotNull OptionEntry create(@NotNull String id, @Nullable Component display, boolean initial) {
            return DialogInstancesProvider.instance().singleOptionEntry(id, display, initial);
        }
    }
}
