/* Stand-in server: the console example: starts the server with the plugins and does the players' part from stdin lines. */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.block.sign.Side;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Item;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class Console {
    private static final String[] HELP = {
        "Commands (each action is followed by one server tick; chat and dialogs print as they arrive, as '<name> | ...'):",
        "  join <name> [op] | quit <name> | do <name> <command line> | console <command line> | tab <name|console> <partial line>",
        "  click <name> <raw slot> [left|right|shift] | use <name> left|right [x y z] [sneak] | hold <name> <hotbar slot 0-8>",
        "  place <name> x y z <material> | break <name> x y z | setblock x y z <material> [world] | move <name> x y z [world]",
        "  hit <attacker> <victim> [damage] | kill <name> | sign <name> x y z <line1>|<line2>|... | drop <name> | swap <name>",
        "  dialog <name> <button index> [key=value ...] | wait <ticks>|<n>s | look <name> | inv <name> | help | stop",
        "  block x y z [world] (its material and, for a sign, the front lines)",
        "  papi <name> <text with %placeholders%> | api <call> [args] (api alone lists them) | veto on|off | bstats",
    };

    private final StandInServer server;
    private final Map<String, DialogLike> printedDialogs = new HashMap<>();
    private final ApiExample example;

    /** Call after server.start(): the console example's own plugin listens to the started plugin's events. */
    public Console(StandInServer server) {
        this.server = server;
        this.example = new ApiExample(server);
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(Path.of(args.length > 0 ? args[0] : "run"));
        server.start();
        Console console = new Console(server);
        server.tick(1);
        console.flush();
        server.log("Ready; type 'help' for the commands.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.stripLeading();
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            server.log("> " + line.strip());
            if (line.strip().equals("stop")) {
                break;
            }
            try {
                console.run(line);
            } catch (RuntimeException e) {
                server.log("! " + (e.getMessage() != null ? e.getMessage() : e.toString()));
            }
            console.flush();
        }
        server.stop();
        console.flush();
        System.exit(0);
    }

    /** Prints what players received since the last flush: chat lines and a newly shown dialog. */
    private void flush() {
        for (StandInPlayer player : server.onlinePlayers()) {
            String name = player.getName();
            for (String message : player.takeChat()) {
                server.log(name + " | " + message.replace("\n", "\n" + name + " | "));
            }
            DialogLike dialog = player.shownDialog();
            if (dialog != null && printedDialogs.get(name) != dialog) {
                StandInDialogs.describe(dialog).forEach(l -> server.log(name + " | [dialog] " + l));
            }
            printedDialogs.put(name, dialog);
        }
    }

    /** Runs one console line; the tests drive the server through this too. */
    public void run(String line) {
        String[] a = line.strip().split("\\s+");
        switch (a[0]) {
            case "help" -> Arrays.stream(HELP).forEach(server::log);
            case "wait" -> {
                int ticks = a[1].endsWith("s") ? Integer.parseInt(a[1].substring(0, a[1].length() - 1)) * 20 : Integer.parseInt(a[1]);
                for (int i = 0; i < ticks; i++) {
                    server.tick(1);
                    flush();
                    // A little real time per tick, so replies from the plugin's own threads (storage) arrive.
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                return;
            }
            case "look" -> {
                look(player(a[1]));
                return;
            }
            case "inv" -> {
                inventory(player(a[1]));
                return;
            }
            case "block" -> {
                block(a);
                return;
            }
            case "tab" -> {
                CommandSender sender = a[1].equals("console") ? server.getConsoleSender() : player(a[1]);
                server.log("suggestions: " + String.join(", ", server.complete(sender, rest(line, 2))));
                return;
            }
            case "join" -> server.connect(a[1], a.length > 2 && a[2].equals("op"));
            case "quit" -> server.quit(player(a[1]));
            case "do" -> server.dispatchCommand(player(a[1]), rest(line, 2).strip());
            case "console" -> server.dispatchCommand(server.getConsoleSender(), rest(line, 1).strip());
            case "click" -> click(player(a[1]), Integer.parseInt(a[2]), a.length > 3 ? a[3] : "left");
            case "use" -> use(player(a[1]), a);
            case "hold" -> player(a[1]).setHeldSlot(Integer.parseInt(a[2]));
            case "place" -> place(player(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]), material(a[5]));
            case "break" -> {
                StandInPlayer player = player(a[1]);
                StandInBlock block = block(player.getWorld(), a, 2);
                // After an uncancelled BlockBreakEvent the block just turns to air and nothing
                // drops; a Paper server would also drop the block's items in survival unless the
                // event's drop flag was turned off.
                if (!server.callEvent(new BlockBreakEvent(block, player)).isCancelled()) {
                    block.setType(Material.AIR, true);
                }
            }
            case "setblock" -> block(a.length > 5 ? world(a[5]) : server.mainWorld(), a, 1).setType(material(a[4]), true);
            case "move" -> {
                StandInPlayer player = player(a[1]);
                World world = a.length > 5 ? world(a[5]) : player.getWorld();
                player.teleport(new Location(world, Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4])));
            }
            case "hit" -> {
                StandInPlayer attacker = player(a[1]);
                StandInPlayer victim = player(a[2]);
                StandInServer.Damage source = new StandInServer.Damage();
                source.withCausingEntity(attacker).withDirectEntity(attacker);
                // The base damage is the typed number, or 1.0 without one, where a Paper server
                // derives it from the attacker's weapon, enchantments and effects.
                EntityDamageByEntityEvent event = server.callEvent(new EntityDamageByEntityEvent(attacker, victim,
                        DamageCause.ENTITY_ATTACK, source, a.length > 3 ? Double.parseDouble(a[3]) : 1.0));
                if (!event.isCancelled()) {
                    victim.damage(event.getFinalDamage(), source);
                }
            }
            case "kill" -> {
                StandInPlayer victim = player(a[1]);
                StandInServer.Damage source = new StandInServer.Damage();
                EntityDamageEvent event = server.callEvent(new EntityDamageEvent(victim, DamageCause.KILL, source, Float.MAX_VALUE));
                if (!event.isCancelled()) {
                    victim.damage(event.getFinalDamage(), source);
                }
            }
            case "sign" -> {
                StandInPlayer player = player(a[1]);
                StandInBlock block = block(player.getWorld(), a, 2);
                List<Component> lines = new ArrayList<>();
                for (String text : (rest(line, 5).strip() + "|||").split("\\|", -1)) {
                    if (lines.size() < 4) {
                        lines.add(Component.text(text));
                    }
                }
                SignChangeEvent event = server.callEvent(new SignChangeEvent(block, player, lines, Side.FRONT));
                if (!event.isCancelled()) {
                    List<Component> changed = new ArrayList<>();
                    for (int i = 0; i < 4; i++) {
                        changed.add(event.line(i));
                    }
                    block.setLines(Side.FRONT, changed);
                }
            }
            case "dialog" -> {
                Map<String, String> values = new HashMap<>();
                for (int i = 3; i < a.length; i++) {
                    int eq = a[i].indexOf('=');
                    values.put(a[i].substring(0, Math.max(0, eq)), a[i].substring(eq + 1));
                }
                StandInDialogs.answer(player(a[1]), Integer.parseInt(a[2]), values);
            }
            case "drop" -> drop(player(a[1]));
            case "papi" -> server.log(a[1] + " | papi: " + (server.getPluginManager().isPluginEnabled("PlaceholderAPI")
                    ? me.clip.placeholderapi.PlaceholderAPI.setPlaceholders(player(a[1]), rest(line, 2)) : "PlaceholderAPI is not installed"));
            case "api" -> example.api(a);
            case "veto" -> example.veto(a[1]);
            case "bstats" -> example.bstats();
            case "swap" -> {
                StandInPlayer player = player(a[1]);
                ItemStack main = player.getInventory().getItemInMainHand();
                ItemStack off = player.getInventory().getItemInOffHand();
                if (!server.callEvent(new PlayerSwapHandItemsEvent(player, off, main)).isCancelled()) {
                    player.getInventory().setItemInMainHand(off);
                    player.getInventory().setItemInOffHand(main);
                }
            }
            default -> throw new IllegalArgumentException("unknown command '" + a[0] + "' (try help)");
        }
        server.tick(1);
    }

    private StandInPlayer player(String name) {
        if (server.getPlayerExact(name) instanceof StandInPlayer player) {
            return player;
        }
        throw new IllegalArgumentException(name + " is not online");
    }

    private World world(String name) {
        World world = server.getWorld(name);
        if (world == null) {
            throw new IllegalArgumentException("no world " + name);
        }
        return world;
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) {
            throw new IllegalArgumentException("unknown material " + name);
        }
        return material;
    }

    private static StandInBlock block(World world, String[] a, int at) {
        return ((StandInWorld) world).getBlockAt(Integer.parseInt(a[at]), Integer.parseInt(a[at + 1]), Integer.parseInt(a[at + 2]));
    }

    /** The line after its first n words, as typed (a trailing space kept). */
    private static String rest(String line, int words) {
        String s = line.stripLeading();
        for (int i = 0; i < words; i++) {
            int space = s.indexOf(' ');
            s = space < 0 ? "" : s.substring(space + 1);
        }
        return s;
    }

    private void click(StandInPlayer player, int raw, String kind) {
        StandInInventoryView view = (StandInInventoryView) player.getOpenInventory();
        ClickType click = kind.equals("right") ? ClickType.RIGHT : kind.equals("shift") ? ClickType.SHIFT_LEFT : ClickType.LEFT;
        // The action follows the click type alone, so a plain left click is always PICKUP_ALL even
        // when it places or swaps the cursor; a server picks PLACE_ALL, SWAP_WITH_CURSOR and the
        // like from what the cursor and slot hold.
        InventoryAction action = switch (click) {
            case RIGHT -> InventoryAction.PICKUP_HALF;
            case SHIFT_LEFT -> InventoryAction.MOVE_TO_OTHER_INVENTORY;
            default -> InventoryAction.PICKUP_ALL;
        };
        if (server.callEvent(new InventoryClickEvent(view, view.slotType(raw), raw, click, action)).isCancelled()
                || view.getInventory(raw) == null || player.getOpenInventory() != view) {
            return;
        }
        ItemStack slot = view.getItem(raw);
        ItemStack cursor = view.getCursor();
        boolean slotEmpty = slot == null || slot.isEmpty();
        if (click == ClickType.SHIFT_LEFT && !slotEmpty) {
            Inventory other = view.getInventory(raw) == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
            view.setItem(raw, other.addItem(slot.clone()).values().stream().findFirst().orElse(null));
        } else if (click == ClickType.RIGHT && cursor.isEmpty() && !slotEmpty) {
            ItemStack half = slot.clone();
            half.setAmount((slot.getAmount() + 1) / 2);
            slot.setAmount(slot.getAmount() - half.getAmount());
            view.setItem(raw, slot.getAmount() > 0 ? slot : null);
            view.setCursor(half);
        } else if (click == ClickType.RIGHT && !cursor.isEmpty() && (slotEmpty || slot.isSimilar(cursor))) {
            ItemStack one = cursor.clone();
            one.setAmount(slotEmpty ? 1 : slot.getAmount() + 1);
            view.setItem(raw, one);
            cursor.setAmount(cursor.getAmount() - 1);
            view.setCursor(cursor);
        } else if (click != ClickType.SHIFT_LEFT) {
            view.setItem(raw, cursor.isEmpty() ? null : cursor);
            view.setCursor(slot);
        }
    }

    private void use(StandInPlayer player, String[] a) {
        boolean right = a[2].equals("right");
        boolean onBlock = a.length > 5 && !a[3].equals("sneak");
        boolean sneak = a[a.length - 1].equals("sneak");
        StandInBlock block = onBlock ? block(player.getWorld(), a, 3) : null;
        Action action = onBlock ? (right ? Action.RIGHT_CLICK_BLOCK : Action.LEFT_CLICK_BLOCK)
                : (right ? Action.RIGHT_CLICK_AIR : Action.LEFT_CLICK_AIR);
        ItemStack hand = player.getInventory().getItemInMainHand();
        boolean wasSneaking = player.isSneaking();
        player.setSneaking(sneak || wasSneaking);
        try {
            // The clicked face is always UP and no clicked position is passed; a server reports
            // the face and point the player actually clicked.
            server.callEvent(new PlayerInteractEvent(player, action, hand.isEmpty() ? null : hand, block,
                    onBlock ? BlockFace.UP : null, EquipmentSlot.HAND, null));
        } finally {
            player.setSneaking(wasSneaking);
        }
    }

    private void place(StandInPlayer player, int x, int y, int z, Material material) {
        StandInWorld world = (StandInWorld) player.getWorld();
        StandInBlock block = world.getBlockAt(x, y, z);
        ItemStack hand = player.getInventory().getItemInMainHand();
        boolean fromHand = hand.getType() == material;
        // As on a server, the block is already placed when the event is called; a cancel puts the replaced state back.
        StandInBlockState replaced = (StandInBlockState) block.getState();
        block.setType(material, true);
        // The block placed against is always the one below and canBuild is always true, where a
        // server passes the block actually clicked and the result of its own build check.
        BlockPlaceEvent event = server.callEvent(new BlockPlaceEvent(block, replaced, world.getBlockAt(x, y - 1, z),
                fromHand ? hand : new ItemStack(material), player, true, EquipmentSlot.HAND));
        if (event.isCancelled()) {
            replaced.update(true, false);
            return;
        }
        if (fromHand) {
            hand.setAmount(hand.getAmount() - 1);
            player.getInventory().setItemInMainHand(hand.getAmount() > 0 ? hand : null);
        }
    }

    private void drop(StandInPlayer player) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand.isEmpty()) {
            throw new IllegalArgumentException(player.getName() + " holds nothing");
        }
        ItemStack one = hand.clone();
        one.setAmount(1);
        Item item = StandInEntity.spawn(server, Item.class, player.getLocation());
        ((StandInEntity.ItemEntity) item).setItemStack(one);
        if (server.callEvent(new PlayerDropItemEvent(player, item)).isCancelled()) {
            item.remove();
            return;
        }
        hand.setAmount(hand.getAmount() - 1);
        player.getInventory().setItemInMainHand(hand.getAmount() > 0 ? hand : null);
    }

    private static String describe(ItemStack item) {
        if (item == null || item.isEmpty()) {
            return "-";
        }
        String name = item.getItemMeta() instanceof StandInItemMeta meta && meta.customName() != null
                ? " \"" + StandInPlayer.plain(meta.customName()) + "\"" : "";
        return item.getType() + (item.getAmount() != 1 ? " x" + item.getAmount() : "") + name + lore(item);
    }

    /** The item's non-blank lore lines as " [line / line]", or "" without lore. */
    private static String lore(ItemStack item) {
        if (!(item.getItemMeta() instanceof StandInItemMeta meta) || !meta.hasLore()) {
            return "";
        }
        List<String> lines = meta.lore().stream().map(StandInPlayer::plain).filter(l -> !l.isBlank()).toList();
        return lines.isEmpty() ? "" : " [" + String.join(" / ", lines) + "]";
    }

    private static List<String> slots(Inventory inventory, int from, int to) {
        List<String> out = new ArrayList<>();
        for (int i = from; i < to && i < inventory.getSize(); i++) {
            ItemStack item = inventory.getItem(i);
            if (item != null && !item.isEmpty()) {
                out.add(i + ": " + describe(item));
            }
        }
        return out;
    }

    private void block(String[] a) {
        if (a.length < 4) {
            throw new IllegalArgumentException("usage: block x y z [world]");
        }
        StandInBlock block = block(a.length > 4 ? world(a[4]) : server.mainWorld(), a, 1);
        String text = "block " + block.getWorld().getName() + " " + block.getX() + " " + block.getY() + " " + block.getZ()
                + ": " + block.getType();
        if (block.getBlockData().isSign()) {
            List<String> lines = block.lines(Side.FRONT).stream().map(l -> "\"" + StandInPlayer.plain(l) + "\"").toList();
            text += ", front: " + String.join(" | ", lines);
        }
        server.log(text);
    }

    private void look(StandInPlayer p) {
        String n = p.getName() + " | ";
        p.takeChat().forEach(l -> server.log(n + l));
        server.log(n + "title: " + p.title() + " / subtitle: " + p.subtitle() + " / action bar: " + p.actionBar());
        server.log(n + "boss bars: " + p.bossBars());
        server.log(n + "sidebar: " + String.join(" / ", p.sidebar()));
        server.log(n + "tab list: " + String.join(" / ", p.tabList()));
        if (p.openView() instanceof StandInInventoryView view) {
            server.log(n + "open inventory \"" + StandInPlayer.plain(view.title()) + "\" (" + view.getTopInventory().getSize()
                    + " slots): " + String.join(", ", slots(view.getTopInventory(), 0, view.getTopInventory().getSize())));
        } else {
            server.log(n + "open inventory: none");
        }
        server.log(n + "hotbar (held " + p.heldSlot() + "): " + String.join(", ", slots(p.getInventory(), 0, 9)));
        Location l = p.getLocation();
        server.log(n + p.getGameMode() + ", health " + p.getHealth() + ", food " + p.getFoodLevel() + ", at "
                + l.getWorld().getName() + " " + l.getX() + " " + l.getY() + " " + l.getZ());
    }

    private void inventory(StandInPlayer p) {
        String n = p.getName() + " | ";
        StandInPlayerInventory inv = p.getInventory();
        server.log(n + "inventory (0-8 hotbar, held " + p.heldSlot() + "): " + String.join(", ", slots(inv, 0, 36)));
        server.log(n + "armour: helmet " + describe(inv.getHelmet()) + ", chestplate " + describe(inv.getChestplate())
                + ", leggings " + describe(inv.getLeggings()) + ", boots " + describe(inv.getBoots())
                + "; off hand " + describe(inv.getItemInOffHand()) + "; cursor " + describe(p.getItemOnCursor()));
    }
}
