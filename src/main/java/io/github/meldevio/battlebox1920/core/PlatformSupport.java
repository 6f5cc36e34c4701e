/*
 * Answers runtime questions about the server build through Paper's ServerBuildInfo: whether it is
 * Folia-compatible, and what its brand name and Minecraft version id are.
 */
package io.github.meldevio.battlebox1920.core;

import io.papermc.paper.ServerBuildInfo;

import net.kyori.adventure.key.Key;

import org.bukkit.Bukkit;
import org.jetbrains.annotations.NotNull;

/**
 * Runtime platform checks.
 */
public final class PlatformSupport {

    private static final Key FOLIA_BRAND_KEY = Key.key("papermc", "folia");

    private PlatformSupport() {
    }

    public static boolean isFoliaCompatible() {
        // The null check short-circuits, so the method returns false without querying build info
        // when no server instance is set.
        return Bukkit.getServer() != null
            && ServerBuildInfo.buildInfo().isBrandCompatible(FOLIA_BRAND_KEY);
    }

    public static boolean isFolia() {
        // Returns the same brand-compatibility result, so any brand declaring Folia compatibility
        // counts as Folia here.
        return isFoliaCompatible();
    }

    public static @NotNull String serverBrandName() {
        return ServerBuildInfo.buildInfo().brandName();
    }

    public static @NotNull String minecraftVersionId() {
        return ServerBuildInfo.buildInfo().minecraftVersionId();
    }

}
