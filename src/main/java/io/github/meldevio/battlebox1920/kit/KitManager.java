/*
 * Holds the kits currently loaded by KitRepository from the kits file, along with the base
 * loadout. reload replaces the whole snapshot in one step, and lookups read whichever snapshot is
 * current. Before the first successful reload, it serves default base settings and no kits.
 */
package io.github.meldevio.battlebox1920.kit;

import io.github.meldevio.battlebox1920.core.ErrorLogger;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class KitManager {

    private final KitRepository repository;
    private final Path kitsFile;
    /**
     * May supply null. Any stream it returns is closed after each reload attempt.
     */
    private final Supplier<@Nullable InputStream> defaultStreamSupplier;

    @Nullable
    private final Logger logger;

    /**
     * A single volatile reference, so readers always see one complete snapshot. It starts with
     * defaults and no kits.
     */
    private volatile KitRepository.LoadedKits loaded =
            new KitRepository.LoadedKits(BaseLoadoutConfig.defaults(), Map.of());

    public KitManager(
            @NotNull KitRepository repository,
            @NotNull Path kitsFile,
            @NotNull Supplier<@Nullable InputStream> defaultStreamSupplier,
            @Nullable Logger logger
    ) {
        this.repository           = Objects.requireNonNull(repository,           "repository");
        this.kitsFile             = Objects.requireNonNull(kitsFile,             "kitsFile");
        this.defaultStreamSupplier = Objects.requireNonNull(defaultStreamSupplier, "defaultStreamSupplier");
        this.logger               = logger;
    }

    /**
     * Reloads kits from the kits file, handing the bundled default stream to the repository.
     * On failure the previously loaded kits are kept.
     */
    public void reload() {
        try (InputStream defaultStream = defaultStreamSupplier.get()) {
            // Assigned only when loading succeeds; an exception leaves the old snapshot in place.
            this.loaded = repository.loadFromFile(kitsFile, defaultStream);
        } catch (Exception ex) {
            (logger != null ? new ErrorLogger(logger) : ErrorLogger.global())
                    .log("reloading kits.yml", ex);
        }
        // Runs after a failure too, so it reports the size of the retained snapshot.
        if (logger != null) {
            logger.info("Loaded " + loaded.kits().size() + " kit(s) from kits.yml.");
        }
    }

    public @NotNull BaseLoadoutConfig baseLoadout() {
        return loaded.baseLoadout();
    }

    public @NotNull Collection<KitDefinition> allKits() {
        // A view of the current snapshot's map values.
        return loaded.kits().values();
    }

    public @NotNull Optional<KitDefinition> findKit(@Nullable String id) {
        if (id == null || id.isBlank()) {
            return Optional.empty();
        }
        // Trimmed and lowercased with the root locale, as the stored ids are, so " Archer " looks
        // up "archer".
        return Optional.ofNullable(loaded.kits().get(id.trim().toLowerCase(Locale.ROOT)));
    }

    public @NotNull Optional<KitDefinition> defaultKit() {
        // The first kit in the map's iteration order, which depends on the map the repository
        // built. Empty when no kits are loaded.
        return loaded.kits().values().stream().findFirst();
    }
}
