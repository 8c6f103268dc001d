// The stand-in server's console: verbs that do the host's and the players' part, and plain console commands.
package standin.paper;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.GlowItemFrame;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.hanging.HangingBreakEvent.RemoveCause;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.map.MapPalette;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

final class Console {
    /** "VERB NAME TEXT": the text after the name as typed, trailing spaces included. */
    private static final Pattern REST = Pattern.compile("\\s*\\S+\\s+(\\S+) ?(.*)", Pattern.DOTALL);

    private final StandInServer server;
    private final StandInWorld world;

    Console(StandInServer server) {
        this.server = server;
        this.world = server.world;
    }

    /** A refused console line: its message is printed without a stack trace. */
    private static final class Refusal extends RuntimeException {
        Refusal(String message) {
            super(message, null, false, false);
        }
    }

    /** The plain text of a message, then " [/command]" for each button that runs a command. */
    static String text(Component message) {
        StringBuilder text = new StringBuilder(PlainTextComponentSerializer.plainText().serialize(message));
        buttons(message, text);
        return text.toString();
    }

    private static void buttons(Component message, StringBuilder text) {
        ClickEvent click = message.clickEvent();
        if (click != null && click.action() == ClickEvent.Action.RUN_COMMAND) {
            text.append(" [").append(click.value()).append(']');
        }
        message.children().forEach(child -> buttons(child, text));
    }

    void line(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            verb(words[0].toLowerCase(Locale.ROOT), words, line);
        } catch (Refusal refusal) {
            StandIn.print(refusal.getMessage());
        }
    }

    private void verb(String verb, String[] words, String line) {
        switch (verb) {
            case "join" -> join(words);
            case "quit" -> quit(player(words));
            case "perm" -> player(words).permissions.put(words[2].toLowerCase(Locale.ROOT), bool(words[3]));
            case "look" -> player(words).teleport(new Location(world, number(words[2]), number(words[3]),
                    number(words[4]), (float) number(words[5]), (float) number(words[6])));
            case "run" -> player(words).performCommand(rest(line).strip());
            case "use", "hit" -> click(player(words), verb.equals("hit"));
            case "hold" -> player(words).getInventory().setItemInMainHand(
                    new ItemStack(material(words[2]), words.length > 3 ? Integer.parseInt(words[3]) : 1));
            case "sneak" -> player(words).setSneaking(bool(words[2]));
            case "drop" -> drop(player(words));
            case "map" -> map(words);
            case "block" -> world.type(Integer.parseInt(words[1]), Integer.parseInt(words[2]),
                    Integer.parseInt(words[3]), material(words[4]));
            case "fill" -> fill(words);
            case "frame" -> frame(words);
            case "stat" -> stat(words);
            case "score" -> score(words);
            case "chunk" -> world.load(Integer.parseInt(words[2]), Integer.parseInt(words[3]),
                    switch (words[1]) {
                        case "load" -> true;
                        case "unload" -> false;
                        default -> throw new Refusal("Usage: chunk load|unload CX CZ");
                    });
            case "tab" -> tab(line);
            case "chest" -> chest(player(words));
            case "slot" -> slot(player(words), Integer.parseInt(words[2]), words.length > 3 ? words[3] : "");
            default -> {
                BiConsumer<Player, String[]> handler = StandIn.verb(verb);
                if (handler != null) {
                    handler.accept(player(words), Arrays.copyOfRange(words, 2, words.length));
                } else {
                    server.dispatchCommand(server.console, line.trim());
                }
            }
        }
    }

    private StandInPlayer player(String[] words) {
        if (words.length < 2) {
            throw new Refusal("Usage: " + words[0] + " NAME …");
        }
        StandInPlayer player = server.online(words[1]);
        if (player == null) {
            throw new Refusal("No player " + words[1] + " is online");
        }
        return player;
    }

    private static boolean bool(String word) {
        if (!word.equals("true") && !word.equals("false")) {
            throw new Refusal("Not true or false: " + word);
        }
        return word.equals("true");
    }

    private static double number(String word) {
        return Double.parseDouble(word);
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) {
            throw new Refusal("Unknown material " + name);
        }
        return material;
    }

    private void join(String[] words) {
        if (words.length < 2) {
            throw new Refusal("Usage: join NAME [op] [nopanel]");
        }
        if (server.online(words[1]) != null) {
            throw new Refusal(words[1] + " is already online");
        }
        List<String> flags = Arrays.asList(words).subList(2, words.length);
        StandInPlayer before = server.known.stream()
                .filter(known -> known.getName().equalsIgnoreCase(words[1])).findFirst().orElse(null);
        StandInPlayer player = new StandInPlayer(server, words[1], !flags.contains("nopanel"), before);
        server.op(player.getUniqueId(), flags.contains("op"));
        server.known.remove(before);
        server.known.add(player);
        server.online.add(player);
        // The join message here is plain, uncoloured text, while Paper's default is a yellow
        // translatable message; the quit message differs in the same way.
        PlayerJoinEvent event = new PlayerJoinEvent(player, Component.text(player.getName() + " joined the game"));
        server.plugins.callEvent(event);
        if (event.joinMessage() != null) {
            StandIn.print(text(event.joinMessage()));
        }
    }

    private void quit(StandInPlayer player) {
        PlayerQuitEvent event = new PlayerQuitEvent(player, Component.text(player.getName() + " left the game"));
        server.plugins.callEvent(event);
        if (event.quitMessage() != null) {
            StandIn.print(text(event.quitMessage()));
        }
        player.closeInventory();
        server.online.remove(player);
        player.quit();
    }

    /** A right (use) or left (hit) click at what the player aims at: a packet wall, an entity in reach or a block. */
    private void click(StandInPlayer player, boolean left) {
        if (StandIn.click(player, left)) {
            return;
        }
        Location eye = player.getEyeLocation();
        Vector look = eye.getDirection();
        RayTraceResult block = world.rayTraceBlocks(eye, look,
                player.getAttribute(Attribute.BLOCK_INTERACTION_RANGE).getValue(), FluidCollisionMode.NEVER, false);
        RayTraceResult entity = world.rayTraceEntities(eye, look,
                player.getAttribute(Attribute.ENTITY_INTERACTION_RANGE).getValue(),
                found -> found != player && !(found instanceof Item));
        if (entity != null && (block == null || entity.getHitPosition().distanceSquared(eye.toVector())
                < block.getHitPosition().distanceSquared(eye.toVector()))) {
            if (left) {
                attack(player, entity.getHitEntity());
            } else {
                interact(player, entity.getHitEntity());
            }
        } else {
            ItemStack held = player.getInventory().getItemInMainHand();
            Action action = block == null ? (left ? Action.LEFT_CLICK_AIR : Action.RIGHT_CLICK_AIR)
                    : left ? Action.LEFT_CLICK_BLOCK : Action.RIGHT_CLICK_BLOCK;
            server.plugins.callEvent(new PlayerInteractEvent(player, action, held.getType().isAir() ? null : held,
                    block == null ? null : block.getHitBlock(), block == null ? null : block.getHitBlockFace()));
        }
        if (left) {
            server.plugins.callEvent(new PlayerAnimationEvent(player, PlayerAnimationType.ARM_SWING));
        }
    }

    /** A use puts one of the held items into an empty frame. */
    private void interact(StandInPlayer player, Entity entity) {
        PlayerInteractEntityEvent event = new PlayerInteractEntityEvent(player, entity, EquipmentSlot.HAND);
        server.plugins.callEvent(event);
        PlayerInventory inventory = player.getInventory();
        ItemStack held = inventory.getItemInMainHand();
        if (event.isCancelled() || !(entity instanceof ItemFrame frame) || frame.isFixed()
                || !frame.getItem().getType().isAir() || held.getType().isAir()) {
            return;
        }
        frame.setItem(held);
        if (player.getGameMode() != GameMode.CREATIVE) {
            held.setAmount(held.getAmount() - 1);
            inventory.setItemInMainHand(held);
        }
    }

    /** A hit knocks the item out of a frame, or breaks an empty frame. */
    private void attack(StandInPlayer player, Entity entity) {
        // The damage here is always 1, whatever the player holds, while Paper works out the attack
        // damage from the weapon and the player's attributes.
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(player, entity, DamageCause.ENTITY_ATTACK, 1);
        server.plugins.callEvent(event);
        if (event.isCancelled() || !(entity instanceof ItemFrame frame) || frame.isFixed()
                || frame.isInvulnerable() && player.getGameMode() != GameMode.CREATIVE) {
            return;
        }
        Location at = frame.getLocation();
        if (!frame.getItem().getType().isAir()) {
            world.dropItem(at, frame.getItem());
            frame.setItem(null);
            return;
        }
        HangingBreakByEntityEvent broken = new HangingBreakByEntityEvent(frame, player, RemoveCause.ENTITY);
        server.plugins.callEvent(broken);
        if (!broken.isCancelled()) {
            frame.remove();
            // The frame item drops here in every game mode, while the game drops nothing when a
            // creative-mode player breaks a frame.
            world.dropItem(at, new ItemStack(frame instanceof GlowItemFrame ? Material.GLOW_ITEM_FRAME
                    : Material.ITEM_FRAME));
        }
    }

    /** Drops one of the held items; a cancelled drop gives it back. */
    private void drop(StandInPlayer player) {
        PlayerInventory inventory = player.getInventory();
        ItemStack held = inventory.getItemInMainHand();
        if (held.getType().isAir()) {
            throw new Refusal(player.getName() + " holds nothing");
        }
        ItemStack before = held.clone();
        ItemStack one = held.clone();
        one.setAmount(1);
        held.setAmount(held.getAmount() - 1);
        inventory.setItemInMainHand(held);
        Location eye = player.getEyeLocation();
        Item item = world.dropItem(new Location(world, eye.getX(), eye.getY() - 0.3, eye.getZ()), one);
        PlayerDropItemEvent event = new PlayerDropItemEvent(player, item);
        server.plugins.callEvent(event);
        if (event.isCancelled()) {
            item.remove();
            inventory.setItemInMainHand(before);
        }
    }

    /** Renders the map for the player as the server does and writes what the player sees as a PNG file. */
    private void map(String[] words) {
        Maps.View view = words.length < 4 ? null : server.maps.get(Integer.parseInt(words[1]));
        if (view == null) {
            throw new Refusal(words.length < 4 ? "Usage: map ID NAME FILE.png" : "No map " + words[1]);
        }
        byte[] pixels = view.render(player(Arrays.copyOfRange(words, 1, words.length)));
        BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < pixels.length; i++) {
            image.setRGB(i % 128, i / 128, pixels[i] == 0 ? 0 : MapPalette.getColor(pixels[i]).getRGB());
        }
        Path file = server.folder.resolve(words[3]);
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            ImageIO.write(image, "png", file.toFile());
        } catch (IOException failed) {
            throw new UncheckedIOException(failed);
        }
        StandIn.print("Saved map " + view.getId() + " as " + words[2] + " sees it to " + file);
    }

    private void fill(String[] words) {
        int[] at = Arrays.stream(words, 1, 7).mapToInt(Integer::parseInt).toArray();
        Material material = material(words[7]);
        for (int x = Math.min(at[0], at[3]); x <= Math.max(at[0], at[3]); x++) {
            for (int y = Math.min(at[1], at[4]); y <= Math.max(at[1], at[4]); y++) {
                for (int z = Math.min(at[2], at[5]); z <= Math.max(at[2], at[5]); z++) {
                    world.type(x, y, z, material);
                }
            }
        }
    }

    private void frame(String[] words) {
        BlockFace facing = BlockFace.valueOf(words[4].toUpperCase(Locale.ROOT));
        boolean glow = words.length > 5 && words[5].equals("glow");
        Class<? extends ItemFrame> type = glow ? GlowItemFrame.class : ItemFrame.class;
        world.spawn(new Location(world, Integer.parseInt(words[1]), Integer.parseInt(words[2]),
                Integer.parseInt(words[3])), type, frame -> frame.setFacingDirection(facing, true));
    }

    /** Sets a statistic of a player who joined in this run: STATISTIC or STATISTIC:KEY (a material or entity type). */
    private void stat(String[] words) {
        StandInPlayer player = server.known.stream().filter(known -> known.getName().equalsIgnoreCase(words[1]))
                .findFirst().orElseThrow(() -> new Refusal("No player " + words[1] + " joined"));
        String[] name = words[2].split(":", 2);
        Statistic statistic = Statistic.valueOf(name[0].toUpperCase(Locale.ROOT));
        int value = Integer.parseInt(words[3]);
        if (name.length == 1) {
            player.setStatistic(statistic, value);
        } else if (statistic.getType() == Statistic.Type.ENTITY) {
            player.setStatistic(statistic, EntityType.valueOf(name[1].toUpperCase(Locale.ROOT)), value);
        } else {
            player.setStatistic(statistic, material(name[1]), value);
        }
    }

    private void score(String[] words) {
        Scoreboard board = server.scores.getMainScoreboard();
        Objective objective = board.getObjective(words[1]);
        if (objective == null) {
            objective = board.registerNewObjective(words[1], "dummy");
        }
        objective.getScore(words[2]).setScore(Integer.parseInt(words[3]));
    }

    private static String rest(String line) {
        Matcher matcher = REST.matcher(line);
        return matcher.matches() ? matcher.group(2) : "";
    }

    /** "tab NAME TEXT": the completions of the command line TEXT as the player typed it so far. */
    private void tab(String line) {
        StandInPlayer player = player(line.trim().split("\\s+"));
        String text = rest(line).startsWith("/") ? rest(line).substring(1) : rest(line);
        String[] words = text.split(" ", -1);
        StandIn.Registered command = StandIn.command(words[0]);
        if (command == null) {
            player.sendMessage("Unknown command");
            return;
        }
        List<String> completions = command.command().complete(player, words[0],
                Arrays.copyOfRange(words, 1, words.length));
        StandIn.print("[" + player.getName() + "] (tab) " + String.join(", ", completions));
    }

    /** Prints the player's open chest: its title, then each slot that holds something. */
    private void chest(StandInPlayer player) {
        InventoryView view = player.getOpenInventory();
        if (view.getType() == InventoryType.CRAFTING) {
            throw new Refusal(player.getName() + " has no chest open");
        }
        StandIn.print("Chest of " + player.getName() + ": " + view.getTitle());
        Inventory top = view.getTopInventory();
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (item == null || item.getType().isAir()) {
                continue;
            }
            StringBuilder text = new StringBuilder(slot + ": " + item.getType() + " x" + item.getAmount());
            ItemMeta meta = item.getItemMeta();
            if (meta != null && meta.displayName() != null) {
                text.append(' ').append(PlainTextComponentSerializer.plainText().serialize(meta.displayName()));
            }
            if (meta != null && meta.lore() != null && !meta.lore().isEmpty()) {
                text.append(" (").append(meta.lore().stream().map(PlainTextComponentSerializer.plainText()::serialize)
                        .collect(Collectors.joining(" | "))).append(')');
            }
            StandIn.print(text.toString());
        }
    }

    /** A click on a raw slot of the open view; unless cancelled, the item moves as a client's click moves it. */
    private void slot(StandInPlayer player, int raw, String how) {
        InventoryView view = player.getOpenInventory();
        boolean right = how.equals("right");
        boolean shift = how.equals("shift");
        ItemStack current = view.getItem(raw);
        ItemStack cursor = player.getItemOnCursor();
        boolean empty = current == null || current.getType().isAir();
        // With a non-empty cursor, any occupied slot is always a swap here, even for the same item
        // type, while the game stacks matching items onto the slot instead.
        InventoryAction action = shift ? (empty ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY)
                : cursor.getType().isAir() ? (empty ? InventoryAction.NOTHING
                        : right ? InventoryAction.PICKUP_HALF : InventoryAction.PICKUP_ALL)
                : empty ? (right ? InventoryAction.PLACE_ONE : InventoryAction.PLACE_ALL)
                : InventoryAction.SWAP_WITH_CURSOR;
        boolean top = raw < view.getTopInventory().getSize();
        // Every slot is reported here as CONTAINER or QUICKBAR, while Paper also gives types such
        // as ARMOR, CRAFTING and RESULT for those slots.
        InventoryClickEvent event = new InventoryClickEvent(view, top || view.convertSlot(raw) > 8
                ? InventoryType.SlotType.CONTAINER : InventoryType.SlotType.QUICKBAR, raw,
                shift ? ClickType.SHIFT_LEFT : right ? ClickType.RIGHT : ClickType.LEFT, action);
        server.plugins.callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        switch (action) {
            case PICKUP_ALL -> {
                player.setItemOnCursor(current);
                view.setItem(raw, null);
            }
            case PICKUP_HALF -> {
                ItemStack half = current.clone();
                half.setAmount((current.getAmount() + 1) / 2);
                current.setAmount(current.getAmount() - half.getAmount());
                view.setItem(raw, current);
                player.setItemOnCursor(half);
            }
            case PLACE_ALL, SWAP_WITH_CURSOR -> {
                view.setItem(raw, cursor);
                player.setItemOnCursor(current);
            }
            case PLACE_ONE -> {
                ItemStack one = cursor.clone();
                one.setAmount(1);
                view.setItem(raw, one);
                cursor.setAmount(cursor.getAmount() - 1);
                player.setItemOnCursor(cursor.getAmount() > 0 ? cursor : null);
            }
            case MOVE_TO_OTHER_INVENTORY -> {
                // A shift-click always sends the item to the other half of the view here, so with
                // only the player's own inventory open it goes to the crafting view's top
                // inventory, while the game moves it between hotbar and main inventory.
                Map<Integer, ItemStack> left = (top ? view.getBottomInventory() : view.getTopInventory()).addItem(current);
                view.setItem(raw, left.isEmpty() ? null : left.get(0));
            }
            default -> {
            }
        }
    }
}
