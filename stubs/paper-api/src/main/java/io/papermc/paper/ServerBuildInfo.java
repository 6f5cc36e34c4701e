/* Stand-in for Paper API io.papermc.paper.ServerBuildInfo (1.21.11): only the members that BattleBox1920 and bStats call. */
package io.papermc.paper;

import java.util.Optional;
import java.util.ServiceLoader;
import net.kyori.adventure.key.Key;
import org.jetbrains.annotations.NotNull;

public interface ServerBuildInfo {
    static @NotNull ServerBuildInfo buildInfo() {
        final class Holder {
            static final Optional<ServerBuildInfo> INSTANCE =
                ServiceLoader.load(ServerBuildInfo.class, ServerBuildInfo.class.getClassLoader()).findFirst();
        }
        return Holder.INSTANCE.orElseThrow();
    }

    boolean isBrandCompatible(@NotNull Key brandId);

    @NotNull String brandName();

    @NotNull String minecraftVersionId();
}
