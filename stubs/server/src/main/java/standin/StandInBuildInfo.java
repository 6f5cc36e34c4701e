/* Stand-in server: ServerBuildInfo service, brand "Paper", Minecraft 1.21.11. */
package standin;

import io.papermc.paper.ServerBuildInfo;
import net.kyori.adventure.key.Key;

/**
 * Fixed values; Paper reports the running server's instead.
 */
public final class StandInBuildInfo implements ServerBuildInfo {
    @Override
    public boolean isBrandCompatible(Key brandId) {
        return brandId.equals(Key.key("papermc", "paper"));
    }

    @Override
    public String brandName() {
        return "Paper";
    }

    @Override
    public String minecraftVersionId() {
        return "1.21.11";
    }
}
