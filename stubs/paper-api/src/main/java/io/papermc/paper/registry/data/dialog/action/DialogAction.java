/* Stand-in for Paper API io.papermc.paper.registry.data.dialog.action.DialogAction (1.21.11): only the members that BattleBox1920 and bStats call. */
package io.papermc.paper.registry.data.dialog.action;

import io.papermc.paper.registry.data.dialog.DialogInstancesProvider;
import net.kyori.adventure.text.event.ClickCallback;
import org.jetbrains.annotations.NotNull;

public interface DialogAction {
    static @NotNull CustomClickAction customClick(@NotNull DialogActionCallback callback, ClickCallback.@NotNull Options options) {
        return DialogInstancesProvider.instance().register(callback, options);
    }

    interface CustomClickAction extends DialogAction {
    }
}
