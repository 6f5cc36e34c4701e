/*
 * Tracks one participant's standing in a match: team, alive and disconnected flags, kill, death,
 * wool and point counters at both match and round scope, and the last damager used for kill
 * credit. Every counter mutator bumps the match and round totals together. resetRoundCounters
 * between rounds and resetMatchCounters at match start keep the two scopes in step. The nested
 * PlayerSnapshot record copies a player's location, inventory and vitals with cloned items, and
 * restoreTo writes them back while the player is held invulnerable. prepareForSafeTeleport and
 * clearTransientEffects are standalone helpers that act on a live player without needing a
 * snapshot.
 */
package io.github.meldevio.battlebox1920.game;

import io.github.meldevio.battlebox1920.arena.TeamColor;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Mutable per-player match state: team, alive flag, counters and last damager. */
public final class MatchPlayerState {

    /** Kill attribution window after last damage. */
    public static final long ATTRIBUTION_WINDOW_MS = 10_000L;

    private final UUID uuid;
    private final String name;
    /**
     * Fixed at construction; null means there is no pre-match state to restore.
     */
    private final @Nullable PlayerSnapshot preMatchSnapshot;

    private @Nullable TeamColor team;
    /**
     * Starts true; addDeath clears it, and setAlive or resetRoundCounters set it again.
     */
    private boolean alive = true;
    private boolean disconnected = false;

    /**
     * Match totals accumulate across rounds and are zeroed only by resetMatchCounters.
     */
    private int matchKills;
    private int matchDeaths;
    private int matchWoolPlaced;
    private int matchPoints;

    /**
     * Round totals receive the same increments as the match totals but are zeroed by every
     * resetRoundCounters.
     */
    private int roundKills;
    private int roundDeaths;
    private int roundWoolPlaced;
    private int roundPoints;

    /**
     * Last damager and the time of that hit, read together by recentDamager to decide kill credit.
     */
    private @Nullable UUID lastDamagerUuid;
    private long lastDamagedAtMillis;

    public MatchPlayerState(
            @NotNull UUID uuid,
            @NotNull String name,
            @Nullable TeamColor team,
            @Nullable PlayerSnapshot preMatchSnapshot) {
        // Identity fields must be non-null, while team and snapshot may be null.
        this.uuid = Objects.requireNonNull(uuid, "uuid");
        this.name = Objects.requireNonNull(name, "name");
        this.team = team;
        this.preMatchSnapshot = preMatchSnapshot;
    }

    public @NotNull UUID uuid() {
        return uuid;
    }

    public @NotNull String name() {
        return name;
    }

    public @Nullable PlayerSnapshot preMatchSnapshot() {
        return preMatchSnapshot;
    }

    public @Nullable TeamColor team() {
        return team;
    }

    public void setTeam(@Nullable TeamColor team) {
        this.team = team;
    }

    public boolean isAlive() {
        return alive;
    }

    public void setAlive(boolean alive) {
        this.alive = alive;
    }

    public boolean isDisconnected() {
        return disconnected;
    }

    public void setDisconnected(boolean disconnected) {
        this.disconnected = disconnected;
    }

    public void recordDamageFrom(@NotNull UUID damagerUuid, long nowMillis) {
        // Each hit overwrites the previous damager, so the most recent attacker gets credit;
        // nowMillis must come from the same millisecond clock later passed to recentDamager.
        this.lastDamagerUuid = Objects.requireNonNull(damagerUuid, "damagerUuid");
        this.lastDamagedAtMillis = nowMillis;
    }

    /** Returns the damager UUID if within the attribution window, otherwise null. */
    public @Nullable UUID recentDamager(long nowMillis) {
        if (lastDamagerUuid == null) {
            return null;
        }
        // The boundary is inclusive: a hit at 5000 still credits at now 15000 (difference 10000 is
        // not greater than the window) but not at 15001; a now earlier than the hit gives a
        // negative difference and still credits.
        if (nowMillis - lastDamagedAtMillis > ATTRIBUTION_WINDOW_MS) {
            return null;
        }
        return lastDamagerUuid;
    }

    public void resetRoundCounters() {
        roundKills = 0;
        roundDeaths = 0;
        roundWoolPlaced = 0;
        roundPoints = 0;
        // Reviving and forgetting the damager here stops a hit from the previous round earning
        // credit in the next one.
        alive = true;
        lastDamagerUuid = null;
        lastDamagedAtMillis = 0L;
    }

    public void resetMatchCounters() {
        // Calling the round reset first also revives the player and clears the damager before the
        // match totals are zeroed.
        resetRoundCounters();
        matchKills = 0;
        matchDeaths = 0;
        matchWoolPlaced = 0;
        matchPoints = 0;
    }

    public void addKill(int pointsAwarded) {
        matchKills++;
        roundKills++;
        // Points go through addPoints so both point totals receive the same amount, applied as
        // given, including zero or negative values.
        addPoints(pointsAwarded);
    }

    public void addDeath() {
        matchDeaths++;
        roundDeaths++;
        // A death always marks the player not alive; nothing here checks whether they were already
        // dead.
        alive = false;
    }

    /**
     * Wool placement only counts; any points for it must be added separately through addPoints.
     */
    public void addWoolPlaced() {
        matchWoolPlaced++;
        roundWoolPlaced++;
    }

    public void addPoints(int points) {
        matchPoints += points;
        roundPoints += points;
    }

    public int matchKills() {
        return matchKills;
    }

    public int matchDeaths() {
        return matchDeaths;
    }

    public int matchWoolPlaced() {
        return matchWoolPlaced;
    }

    public int matchPoints() {
        return matchPoints;
    }

    public int roundKills() {
        return roundKills;
    }

    public int roundDeaths() {
        return roundDeaths;
    }

    public int roundWoolPlaced() {
        return roundWoolPlaced;
    }

    public int roundPoints() {
        return roundPoints;
    }

    /**
     * Snapshot of a player's location, inventory, game mode, flight, health, food and
     * experience, used to put the player back into their pre-match state.
     */
    public record PlayerSnapshot(
            @NotNull Location location,
            ItemStack @NotNull [] storage,
            ItemStack @NotNull [] armor,
            @Nullable ItemStack offhand,
            @NotNull GameMode gameMode,
            boolean allowFlight,
            boolean flying,
            double health,
            int foodLevel,
            float saturation,
            float exp,
            int level) {

        /**
         * A placeholder snapshot holding only the given game mode; location, inventory
         * and health are defaults.
         */
        public static @NotNull PlayerSnapshot symbolic(@NotNull GameMode mode) {
            // Location has no world and sits at 0, 64, 0; inventory arrays are empty, offhand is
            // null, and vitals are full health 20, food 20, saturation 5 with no experience.
            return new PlayerSnapshot(
                    new Location(null, 0, 64, 0),
                    new ItemStack[0],
                    new ItemStack[0],
                    null,
                    mode,
                    false,
                    false,
                    20.0,
                    20,
                    5.0f,
                    0f,
                    0);
        }

        /**
         * Location and every item are cloned, so later changes to the live player do not alter the
         * snapshot.
         */
        public static @NotNull PlayerSnapshot capture(@NotNull Player player) {
            return new PlayerSnapshot(
                    player.getLocation().clone(),
                    cloneItems(player.getInventory().getStorageContents()),
                    cloneItems(player.getInventory().getArmorContents()),
                    player.getInventory().getItemInOffHand().clone(),
                    player.getGameMode(),
                    player.getAllowFlight(),
                    player.isFlying(),
                    player.getHealth(),
                    player.getFoodLevel(),
                    player.getSaturation(),
                    player.getExp(),
                    player.getLevel());
        }

        /**
         * Makes the player invulnerable and clears fall distance, fire ticks and velocity
         * so a teleport starts from a safe stationary state, and closes an open menu, which a
         * teleport keeps open since Paper 1.21.10. {@link #restoreTo(Player)}
         * keeps invulnerability until its final state write, then disables it.
         */
        public static void prepareForSafeTeleport(@NotNull Player player) {
            // Invulnerability is set first and stays on until something turns it off, such as
            // restoreTo or SpectatorManager.restoreCombatOrLobbyState.
            player.setInvulnerable(true);
            player.setFallDistance(0f);
            player.setFireTicks(0);
            player.setVelocity(new Vector(0, 0, 0));
            player.closeInventory();
        }

        /**
         * Clears fall distance, fire, absorption, arrows, glowing, freezing and potion effects.
         */
        public static void clearTransientEffects(@NotNull Player player) {
            player.setFallDistance(0f);
            player.setFireTicks(0);
            player.setAbsorptionAmount(0);
            player.setArrowsInBody(0);
            player.setGlowing(false);
            player.setFreezeTicks(0);
            player.setVisualFire(false);
            // Removes each active effect by its type.
            player.getActivePotionEffects()
                    .forEach(effect -> player.removePotionEffect(effect.getType()));
        }

        /**
         * Full state reset that writes this snapshot back to the player; invulnerability
         * is held during the writes and disabled last.
         */
        public void restoreTo(@NotNull Player player) {
            // Held invulnerable so no damage lands while inventory, health and mode are
            // half-written.
            player.setInvulnerable(true);
            clearTransientEffects(player);
            player.setVelocity(new Vector(0, 0, 0));
            // Clearing first ensures slots not covered by the stored arrays end up empty.
            player.getInventory().clear();
            player.getInventory().setStorageContents(cloneItems(storage));
            player.getInventory().setArmorContents(cloneItems(armor));
            // A stored null offhand leaves the offhand empty; a present one is cloned so the
            // snapshot keeps its own copy.
            if (offhand != null) {
                player.getInventory().setItemInOffHand(offhand.clone());
            } else {
                player.getInventory().setItemInOffHand(null);
            }
            player.setGameMode(gameMode);
            player.setAllowFlight(allowFlight);
            // Bukkit rejects flying when flight is not allowed, so flying is requested only when
            // allowFlight is also true.
            player.setFlying(allowFlight && flying);
            AttributeInstance maxAttr =
                    player.getAttribute(Attribute.MAX_HEALTH);
            // Falls back to 20 when the player has no max-health attribute.
            double maxHealth = maxAttr != null ? maxAttr.getValue() : 20.0;
            // Clamps to between 1 and max health: a stored 0 becomes 1, and a stored 30 with max
            // 20 becomes 20.
            player.setHealth(Math.max(1.0, Math.min(health, maxHealth)));
            player.setFoodLevel(foodLevel);
            player.setSaturation(saturation);
            player.setExp(exp);
            player.setLevel(level);
            // Repeated after the state writes so the player ends stationary with no fall distance
            // or fire left over.
            player.setFallDistance(0f);
            player.setFireTicks(0);
            player.setVelocity(new Vector(0, 0, 0));
            // A 20-tick damage grace starts before invulnerability is lifted.
            player.setNoDamageTicks(20);
            player.setCollidable(true);
            // Invulnerability is turned off only after every other write.
            player.setInvulnerable(false);
            // Sends the rewritten inventory to the client.
            player.updateInventory();
        }

        /**
         * Keeps the array length and null slots, cloning only non-null items.
         */
        private static ItemStack @NotNull [] cloneItems(ItemStack @NotNull [] items) {
            ItemStack[] copy = new ItemStack[items.length];
            for (int i = 0; i < items.length; i++) {
                copy[i] = items[i] != null ? items[i].clone() : null;
            }
            return copy;
        }
    }
}
