/*
 * Turns MiniMessage markup into Adventure components for setup feedback, using one shared
 * MiniMessage instance. parse and guiText return components for dialogs and item GUIs. send and
 * sendRaw deliver the message directly to a command sender, and send adds the branded prefix
 * first.
 */
package io.github.meldevio.battlebox1920.setup;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

/**
 * MiniMessage helpers for setup-mode player feedback.
 */
public final class SetupMessages {

    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();
    private static final String PREFIX = "<gradient:#ff5555:#ffaa00><bold>BattleBox</bold></gradient> "
            + "<dark_gray>\u00bb</dark_gray> ";

    private SetupMessages() {
    }

    @NotNull
    public static Component parse(@NotNull String miniMessage, TagResolver... resolvers) {
        return MINI_MESSAGE.deserialize(miniMessage, resolvers);
    }

    @NotNull
    public static Component guiText(@NotNull String miniMessage, TagResolver... resolvers) {
        // Item names and lore default to italic on the client, so italic is switched off only
        // where the markup has not set it.
        return MINI_MESSAGE.deserialize(miniMessage, resolvers)
                .decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }

    public static void send(@NotNull CommandSender sender, @NotNull String miniMessage, TagResolver... resolvers) {
        // The prefix is joined to the message as markup before parsing, so both are deserialized
        // in one pass with the same resolvers.
        sender.sendMessage(MINI_MESSAGE.deserialize(PREFIX + miniMessage, resolvers));
    }

    public static void sendRaw(@NotNull CommandSender sender, @NotNull String miniMessage, TagResolver... resolvers) {
        sender.sendMessage(MINI_MESSAGE.deserialize(miniMessage, resolvers));
    }
}
