/* Stand-in for Paper API io.papermc.paper.registry.data.dialog.action.DialogActionCallback (1.21.11): only the members that BattleBox1920 and bStats call. */
package io.papermc.paper.registry.data.dialog.action;

import io.papermc.paper.dialog.DialogResponseView;
import net.kyori.adventure.audience.Audience;
import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface DialogActionCallback {
    void accept(@NotNull DialogResponseView response, @NotNull Audience audience);
}
