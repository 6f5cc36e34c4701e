/* Stand-in server: an online player, keeping what the plugin shows it (chat, titles, bars, sidebar, tab list, menus, dialogs). */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.TitlePart;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

public class StandInPlayer extends StandInLivingEntity implements Player {
    private final String name;
    private final StandInPlayerInventory inventory = new StandInPlayerInventory(this);
    private final List<String> chat = new ArrayList<>();
    private final List<String> sounds = new ArrayList<>();
    private final Set<BossBar> bossBars = new LinkedHashSet<>();
    private final Map<UUID, Set<Plugin>> hidden = new HashMap<>();
    private boolean op;
    private GameMode gameMode = GameMode.SURVIVAL;
    private int foodLevel = 20;
    private float saturation = 5;
    private float exp;
    private int level;
    private boolean allowFlight;
    private boolean flying;
    private boolean sneaking;
    private Scoreboard scoreboard;
    private Component listName;
    private Component header = Component.empty();
    private Component footer = Component.empty();
    private Component title;
    private Component subtitle;
    private Component actionBar;
    private DialogLike dialog;
    private StandInInventoryView openView;
    private StandInInventoryView craftingView;
    private ItemStack cursor = ItemStack.empty();

    /** Makes the player at the location (StandInServer.connect adds it to the world and the online players). */
    public StandInPlayer(StandInServer server, String name, UUID uuid, Location location, boolean op) {
        super(server, uuid, location, name);
        this.name = name;
        this.op = op;
        this.scoreboard = server.getScoreboardManager().getMainScoreboard();
    }

    static String plain(Component component) {
        return component == null ? null : PlainTextComponentSerializer.plainText().serialize(component);
    }

    // ---- observable state for the console and tests

    /** Plain text of every message received since the last call, in order. */
    public List<String> takeChat() {
        List<String> taken = new ArrayList<>(chat);
        chat.clear();
        return taken;
    }

    /** Sounds played to this player since the last call, as "key volume pitch". */
    public List<String> takeSounds() {
        List<String> taken = new ArrayList<>(sounds);
        sounds.clear();
        return taken;
    }

    public String title() {
        return plain(title);
    }

    public String subtitle() {
        return plain(subtitle);
    }

    public String actionBar() {
        return plain(actionBar);
    }

    /** The boss bars shown now, as "name [NN%]". */
    public List<String> bossBars() {
        List<String> lines = new ArrayList<>();
        for (BossBar bar : bossBars) {
            lines.add(plain(bar.name()) + " [" + Math.round(bar.progress() * 100) + "%]");
        }
        return lines;
    }

    /** Title then lines of the sidebar of this player's scoreboard; empty when none is shown. */
    public List<String> sidebar() {
        return scoreboard instanceof StandInScoreboard board ? board.sidebar() : List.of();
    }

    /** Header, this player's list name, footer. */
    public List<String> tabList() {
        return List.of(plain(header), plain(listName != null ? listName : Component.text(name)), plain(footer));
    }

    public InventoryView openView() {
        return openView;
    }

    public DialogLike shownDialog() {
        return dialog;
    }

    public void clearDialog() {
        dialog = null;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    public int heldSlot() {
        return inventory.getHeldItemSlot();
    }

    public void setHeldSlot(int slot) {
        inventory.setHeldItemSlot(slot);
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public boolean canSee(Player player) {
        return !hidden.containsKey(player.getUniqueId());
    }

    public ItemStack getItemOnCursor() {
        return cursor;
    }

    // ---- Audience: what the plugin sends is kept

    @Override
    public void sendMessage(Identity source, Component message, MessageType type) {
        chat.add(plain(message));
    }

    @Override
    public void sendActionBar(Component message) {
        actionBar = message;
    }

    @Override
    public void sendPlayerListHeaderAndFooter(Component header, Component footer) {
        this.header = header;
        this.footer = footer;
    }

    @Override
    public <T> void sendTitlePart(TitlePart<T> part, T value) {
        // Title times are ignored, and a title stays until it is cleared; a client fades it out
        // after its stay time.
        if (part == TitlePart.TITLE) {
            title = (Component) value;
        } else if (part == TitlePart.SUBTITLE) {
            subtitle = (Component) value;
        }
    }

    @Override
    public void clearTitle() {
        title = null;
        subtitle = null;
    }

    @Override
    public void resetTitle() {
        clearTitle();
    }

    @Override
    public void showBossBar(BossBar bar) {
        bossBars.add(bar);
    }

    @Override
    public void hideBossBar(BossBar bar) {
        bossBars.remove(bar);
    }

    @Override
    public void playSound(net.kyori.adventure.sound.Sound sound) {
        sounds.add(sound.name().asString() + " " + sound.volume() + " " + sound.pitch());
    }

    @Override
    public void playSound(net.kyori.adventure.sound.Sound sound, double x, double y, double z) {
        playSound(sound);
    }

    @Override
    public void playSound(net.kyori.adventure.sound.Sound sound, net.kyori.adventure.sound.Sound.Emitter emitter) {
        playSound(sound);
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        sounds.add(sound.getKey().asString() + " " + volume + " " + pitch);
    }

    @Override
    public void showDialog(DialogLike dialog) {
        this.dialog = dialog;
    }

    @Override
    public void closeDialog() {
        dialog = null;
    }

    // ---- Player, HumanEntity, OfflinePlayer

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return server.getPlayer(getUniqueId()) == this;
    }

    @Override
    public Player getPlayer() {
        return isOnline() ? this : null;
    }

    @Override
    public boolean hasPermission(String permission) {
        // An operator gets every permission here, even one declared default false, and attachments
        // are never checked; Bukkit keeps false defaults for operators and checks attachments.
        return op || server.permissionDefault(permission);
    }

    @Override
    protected double eyeHeight() {
        return 1.62;
    }

    @Override
    protected boolean canBeHurt() {
        return super.canBeHurt() && (gameMode == GameMode.SURVIVAL || gameMode == GameMode.ADVENTURE);
    }

    @Override
    protected void died(Entity killer) {
        server.killPlayer(this, killer);
        if (getHealth() > 0) {
            forgetKiller();
        }
    }

    @Override
    public void playerListName(Component name) {
        listName = name;
    }

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    @Override
    public void updateInventory() {
    }

    @Override
    public float getExp() {
        return exp;
    }

    @Override
    public void setExp(float exp) {
        if (exp < 0 || exp > 1) {
            throw new IllegalArgumentException("Experience progress must be between 0.0 and 1.0 (" + exp + ")");
        }
        this.exp = exp;
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public boolean getAllowFlight() {
        return allowFlight;
    }

    @Override
    public void setAllowFlight(boolean flight) {
        allowFlight = flight;
        flying &= flight;
    }

    @Override
    public boolean isFlying() {
        return flying;
    }

    @Override
    public void setFlying(boolean value) {
        if (value && !allowFlight) {
            throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        }
        flying = value;
    }

    @Override
    public void hidePlayer(Plugin plugin, Player player) {
        if (player != this) {
            hidden.computeIfAbsent(player.getUniqueId(), id -> new HashSet<>()).add(plugin);
        }
    }

    @Override
    public void showPlayer(Plugin plugin, Player player) {
        Set<Plugin> by = hidden.get(player.getUniqueId());
        if (by != null && by.remove(plugin) && by.isEmpty()) {
            hidden.remove(player.getUniqueId());
        }
    }

    @Override
    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    @Override
    public void setScoreboard(Scoreboard scoreboard) {
        if (scoreboard == null) {
            throw new IllegalArgumentException("Scoreboard cannot be null");
        }
        this.scoreboard = scoreboard;
    }

    @Override
    public StandInPlayerInventory getInventory() {
        return inventory;
    }

    /** The open menu's view, or the player's own inventory view when none is open. */
    @Override
    public InventoryView getOpenInventory() {
        if (openView != null) {
            return openView;
        }
        if (craftingView == null) {
            craftingView = new StandInInventoryView(this, new StandInInventory(this, 5, Component.text("Crafting"), false), true);
        }
        return craftingView;
    }

    @Override
    public InventoryView openInventory(Inventory top) {
        // The view is swapped without InventoryOpenEvent or InventoryCloseEvent, and the earlier
        // menu is not closed first; the server fires both events and closes the old menu.
        openView = new StandInInventoryView(this, top);
        return openView;
    }

    /** Closes the open menu; an item on the cursor goes back into the inventory. */
    @Override
    public void closeInventory() {
        openView = null;
        // No InventoryCloseEvent is fired here, unlike the server, which fires it when a menu
        // closes.
        if (!cursor.isEmpty()) {
            inventory.addItem(cursor);
            cursor = ItemStack.empty();
        }
    }

    @Override
    public void setItemOnCursor(ItemStack item) {
        cursor = item == null || item.isEmpty() ? ItemStack.empty() : item.clone();
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    /** As the game does: creative and spectator may fly, survival and adventure may not. */
    @Override
    public void setGameMode(GameMode mode) {
        gameMode = mode;
        allowFlight = mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR;
        flying = mode == GameMode.SPECTATOR || flying && allowFlight;
    }

    @Override
    public float getSaturation() {
        return saturation;
    }

    @Override
    public void setSaturation(float value) {
        saturation = value;
    }

    @Override
    public int getFoodLevel() {
        return foodLevel;
    }

    @Override
    public void setFoodLevel(int value) {
        foodLevel = value;
    }
}
