/*
 * Logs failures at SEVERE with a context label and can also send a command sender a short red
 * notice that points to the console. A volatile static logger acts as the process-wide default:
 * global() wraps whichever logger is current at the time of the call, so wrappers created before
 * initializeGlobal keep the earlier logger. Before logging, nested CompletionException layers are
 * stripped so the recorded stack trace is the underlying cause.
 */
package io.github.meldevio.battlebox1920.core;

import io.github.meldevio.battlebox1920.setup.SetupMessages;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ErrorLogger {

    /**
     * Volatile so a logger set by initializeGlobal on one thread is seen by global() calls on
     * other threads.
     */
    private static volatile Logger globalLogger = Logger.getLogger("BattleBox1920");

    private final Logger logger;

    public ErrorLogger(@NotNull Logger logger) {
        this.logger = Objects.requireNonNull(logger, "logger");
    }

    public static void initializeGlobal(@NotNull Logger logger) {
        globalLogger = Objects.requireNonNull(logger, "logger");
    }

    public static @NotNull ErrorLogger global() {
        return new ErrorLogger(globalLogger);
    }

    public void log(@NotNull String context, @NotNull Throwable throwable) {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(throwable, "throwable");
        // Only the throwable passed to the logger is unwrapped; the context string is prefixed
        // with "Error in".
        logger.log(Level.SEVERE, "Error in " + context, unwrap(throwable));
    }

    public void logAndNotify(
        @Nullable CommandSender sender,
        @NotNull String context,
        @NotNull String userMessage,
        @NotNull Throwable throwable
    ) {
        // The error is always logged, even when there is no sender to notify.
        log(context, throwable);
        if (sender != null) {
            // The message is inserted as an unparsed placeholder, so any MiniMessage tags in
            // userMessage are shown as literal text rather than applied as formatting.
            SetupMessages.send(
                sender,
                "<red><message> <gray>(Check the server console for details.)</gray></red>",
                Placeholder.unparsed("message", userMessage)
            );
        }
    }

    /** Attach logging without swallowing the future's result. */
    public <T> @NotNull CompletableFuture<T> handleFuture(@NotNull CompletableFuture<T> future, @NotNull String context) {
        Objects.requireNonNull(future, "future");
        Objects.requireNonNull(context, "context");
        // whenComplete returns a new future with the same result or failure, so callers must still
        // handle errors on the returned future; the error seen here is often a
        // CompletionException, which unwrap strips.
        return future.whenComplete((result, error) -> {
            if (error != null) {
                log(context, error);
            }
        });
    }

    public @NotNull Logger logger() {
        return logger;
    }

    private static @NotNull Throwable unwrap(@NotNull Throwable throwable) {
        Throwable current = throwable;
        // Stops at a CompletionException whose cause is null and returns that exception itself, so
        // the result is never null.
        while (current instanceof CompletionException && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }
}
