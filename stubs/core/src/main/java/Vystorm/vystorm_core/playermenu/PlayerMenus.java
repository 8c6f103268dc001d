// Stand-in for Vystorm Core: the player menu service; entries show as chat lines with their icons.
package Vystorm.vystorm_core.playermenu;

import Vystorm.vystorm_core.lang.Lang;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

public final class PlayerMenus implements PlayerMenu {
    private record Registered(Plugin plugin, PlayerMenuEntry entry) {
    }

    private final List<Registered> entries = new CopyOnWriteArrayList<>();
    private final Lang core;

    public PlayerMenus(Lang core) {
        this.core = core;
    }

    @Override
    public void register(Plugin plugin, PlayerMenuEntry entry) {
        entries.removeIf(r -> r.plugin() == plugin && r.entry().id.equals(entry.id));
        entries.add(new Registered(plugin, entry));
        entries.sort(Comparator.comparingInt(r -> r.entry().priority));
    }

    /** Lists the visible entries: each icon's name and lore, clickable as /vmenu TARGET ENTRY. */
    @Override
    public void open(Player viewer, Player target) {
        List<PlayerMenuEntry> visible = visible(viewer, target);
        core.send(viewer, visible.isEmpty() ? "player-menu-empty" : "player-menu-header", "player", target.getName());
        for (PlayerMenuEntry entry : visible) {
            ItemStack icon = entry.icon.apply(viewer, target);
            ItemMeta meta = icon.getItemMeta();
            Component name = meta == null || meta.displayName() == null ? Component.text(icon.getType().name())
                    : meta.displayName();
            viewer.sendMessage(core.component(viewer, "player-menu-entry", "name", plain(name))
                    .clickEvent(ClickEvent.runCommand("/vmenu " + target.getName() + " " + entry.id)));
            if (meta != null && meta.lore() != null) {
                meta.lore().forEach(line -> core.send(viewer, "player-menu-lore", "line", plain(line)));
            }
        }
    }

    /** A click on an entry: runs it and reopens the menu unless it says CLOSE. False for no such visible entry. */
    public boolean click(Player viewer, Player target, String id) {
        PlayerMenuEntry entry = visible(viewer, target).stream().filter(e -> e.id.equalsIgnoreCase(id)).findFirst()
                .orElse(null);
        if (entry == null) {
            return false;
        }
        if (entry.onClick.click(viewer, target, false) != Result.CLOSE) {
            open(viewer, target);
        }
        return true;
    }

    private List<PlayerMenuEntry> visible(Player viewer, Player target) {
        return entries.stream().filter(r -> r.plugin().isEnabled()).map(Registered::entry)
                .filter(e -> e.visible.test(viewer, target)).toList();
    }

    private static String plain(Component text) {
        return PlainTextComponentSerializer.plainText().serialize(text);
    }
}
