/* Stand-in for Paper API io.papermc.paper.registry.data.dialog.ActionButton (1.21.11): only the members that BattleBox1920 and bStats call. */
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.action.DialogAction;
import net.kyori.adventure.text.Component;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ActionButton {
    static @NotNull Builder builder(@NotNull Component label) {
        return DialogInstancesProvider.instance().actionButtonBuilder(label);
    }

    interface Builder {
        @NotNull Builder width(int width);

        @NotNull Builder action(@Nullable DialogAction action);

        @NotNull ActionButton build();
    }
}
