/* Stand-in for Paper API io.papermc.paper.dialog.DialogResponseView (1.21.11): only the members that BattleBox1920 and bStats call. */
package io.papermc.paper.dialog;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DialogResponseView {
    @Nullable String getText(@NotNull String key);

    @Nullable Boolean getBoolean(@NotNull String key);

    @Nullable Float getFloat(@NotNull String key);
}
