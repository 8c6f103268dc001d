// Stand-in for Vystorm Core: the GUI service; the main menu /vmenu, the player menu, tutorials and Core's chests.
package Vystorm.vystorm_core;

import Vystorm.vystorm_core._uiMethods.autoGui.GuiCallbacks;
import Vystorm.vystorm_core.lang.Langs;
import Vystorm.vystorm_core.panel.PanelHost;
import Vystorm.vystorm_core.panel.PanelsInterface;
import Vystorm.vystorm_core.picker.Pickers;
import Vystorm.vystorm_core.playermenu.PlayerMenu;
import Vystorm.vystorm_core.playermenu.PlayerMenus;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;

import standin.paper.StandIn;

final class Menus implements API.GuiService {
    private record Entry(Plugin plugin, String id, String title, Material icon, Predicate<Player> visible,
                         Consumer<Player> open) {
    }

    /** The holder of the chests Core makes. */
    private static final class Holder implements InventoryHolder {
        Inventory inventory;

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    private final List<Entry> entries = new CopyOnWriteArrayList<>();
    private final Map<Inventory, GuiCallbacks> chests = Collections.synchronizedMap(new WeakHashMap<>());
    private final Langs langs;
    private final PanelHost panels;
    private final Pickers pickers;
    private final PlayerMenus playerMenu;

    Menus(Plugin core, Langs langs, PanelHost panels, Pickers pickers) {
        this.langs = langs;
        this.panels = panels;
        this.pickers = pickers;
        playerMenu = new PlayerMenus(langs.core());
        StandIn.registerCommand(core, "vmenu", List.of(), (sender, label, args) -> command(sender, args));
    }

    @Override
    public void registerMenu(Plugin plugin, String id, String titleRef, Material icon, Predicate<Player> visible,
                             Consumer<Player> open) {
        unregisterMenu(plugin, id);
        entries.add(new Entry(plugin, id, titleRef, icon, visible, open));
    }

    @Override
    public void unregisterMenu(Plugin plugin, String id) {
        entries.removeIf(entry -> entry.plugin() == plugin && entry.id().equals(id));
    }

    @Override
    public PanelsInterface panels() {
        return panels;
    }

    @Override
    public Pickers pickers() {
        return pickers;
    }

    @Override
    public PlayerMenu playerMenu() {
        return playerMenu;
    }

    @Override
    public Inventory createInventory(Plugin plugin, InventoryHolder holder, UUID owner, int size, String title,
                                     GuiCallbacks callbacks) {
        Holder own = holder == null ? new Holder() : null;
        Inventory inventory = Bukkit.createInventory(holder == null ? own : holder, size,
                Component.text(langs.resolve(Bukkit.getPlayer(owner), title)));
        if (own != null) {
            own.inventory = inventory;
        }
        chests.put(inventory, callbacks);
        return inventory;
    }

    /** Clicks in (or below) a chest Core made go to its callbacks. */
    void click(InventoryClickEvent event) {
        GuiCallbacks callbacks = chests.get(event.getView().getTopInventory());
        if (callbacks != null) {
            callbacks.click(event);
        }
    }

    /** The "tutorial" entry: the plugin's "tutorial" text, or a line naming the plugin. */
    void tutorial(Plugin plugin) {
        registerMenu(plugin, "tutorial", langs.core().plain(null, "tutorial-title", "plugin", plugin.getName()),
                Material.BOOK, player -> true, player -> {
                    if (!langs.sendIfPresent(plugin, player, "tutorial")) {
                        langs.core().send(player, "tutorial-none", "plugin", plugin.getName());
                    }
                });
    }

    /** /vmenu lists the entries; /vmenu ID opens one; /vmenu PLAYER [ENTRY] is the player menu. */
    private void command(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            langs.core().send(sender, "player-only");
            return;
        }
        List<Entry> visible = entries.stream()
                .filter(entry -> entry.plugin().isEnabled() && entry.visible().test(player)).toList();
        if (args.length == 0) {
            langs.core().send(player, visible.isEmpty() ? "menu-empty" : "menu-header");
            for (Entry entry : visible) {
                player.sendMessage(langs.core().component(player, "menu-entry", "title",
                        langs.resolve(player, entry.title()), "icon", entry.icon().name())
                        .clickEvent(ClickEvent.runCommand("/vmenu " + entry.id())));
            }
            return;
        }
        Entry entry = visible.stream().filter(e -> e.id().equalsIgnoreCase(args[0])).findFirst().orElse(null);
        Player target = entry == null ? Bukkit.getPlayerExact(args[0]) : null;
        if (entry != null) {
            entry.open().accept(player);
        } else if (target != null && args.length == 1) {
            playerMenu.open(player, target);
        } else if (target == null || !playerMenu.click(player, target, args[1])) {
            langs.core().send(player, "menu-unknown", "id", String.join(" ", args));
        }
    }
}
