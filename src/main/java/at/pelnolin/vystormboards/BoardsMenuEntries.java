/*
 * Hooks the boards into Vystorm Core's GUI with three entries: a "my-rankings" menu, an admin
 * module that leads to /vboards, and a rankings entry in the player menu. All three go through the
 * plugin for labels, feature and permission checks, ranking places and value formatting. The
 * player-menu entry's visibility, icon and click are separate callbacks, each reading the plugin's
 * current data when Core invokes it.
 */
package at.pelnolin.vystormboards;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core._uiMethods.admin.AdminAction;
import Vystorm.vystorm_core._uiMethods.admin.AdminModule;
import Vystorm.vystorm_core.compat.PlatformCompatInterface;
import Vystorm.vystorm_core.playermenu.PlayerMenu;
import Vystorm.vystorm_core.playermenu.PlayerMenuEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Registers the boards entries in Vystorm Core's menus.
 */
final class BoardsMenuEntries {
    private BoardsMenuEntries() {
    }

    /** Adds the "my rankings" menu, the admin module and the player menu rankings entry. */
    static void register(BoardsPlugin plugin, API core) {
        // Shown only while the player menu feature is on and the player holds PERMISSION; it opens
        // the player's own rankings at page 0, and going back runs /vmenu.
        core.gui().registerMenu(plugin.owner(), "my-rankings",
                plugin.lang().ref("qol.my-rankings"), Material.GOLD_INGOT,
                player -> plugin.playerMenuOn() && player.hasPermission(PERMISSION),
                player -> plugin.rankingMenu(player, player.getName(), 0, () -> player.performCommand("vmenu")));
        // Admin module pointing to /vboards, with a single entry button.
        core.admin().register(plugin.owner(), new AdminModule("boards", "Boards", plugin.owner().getName(),
                "vboards", "vystormboards.admin", "",
                List.of(new AdminAction("boards", plugin.lang().ref("qol.boards"),
                        "vystormboards.admin", "", "", "", false))));
        // Player menu entry listing the target's ranking places (at most 10 lines).
        PlatformCompatInterface platform = core.compat().platform();
        // The entry is hidden for targets with no ranking places; the icon calls places() again
        // each time it is built.
        core.gui().playerMenu().register(plugin.owner(), PlayerMenuEntry.builder("rankings").priority(230)
                .visibleWhen((viewer, target) -> plugin.playerMenuOn()
                        && viewer.hasPermission(PERMISSION)
                        && !plugin.places(target.getName()).isEmpty())
                .icon((viewer, target) -> {
                    ItemStack item = plugin.lang().name(new ItemStack(Material.GOLD_INGOT), viewer,
                            "menu-rankings", "player", target.getName());
                    List<Component> lore = new ArrayList<>();
                    for (Map.Entry<String, Leaderboards.Ranked> place : plugin.places(target.getName()).entrySet()) {
                        // Caps the list at 10 place lines; the open hint added after the loop
                        // makes 11 lore lines at most.
                        if (lore.size() >= 10) {
                            break;
                        }
                        // Italic is switched off because Minecraft shows item lore in italics by
                        // default.
                        lore.add(plugin.lang().component(viewer, "menu-rankings-line",
                                "name", plugin.label(place.getKey()),
                                "rank", place.getValue().rank(),
                                "value", plugin.format(place.getKey(), place.getValue().value()))
                                .decoration(TextDecoration.ITALIC, false));
                    }
                    lore.add(plugin.lang().component(viewer, "qol.open-rankings")
                            .decoration(TextDecoration.ITALIC, false));
                    ItemMeta meta = item.getItemMeta();
                    // Lore is set through the platform compat layer.
                    platform.lore(meta, lore);
                    item.setItemMeta(meta);
                    return item;
                })
                .onClick((viewer, target, click) -> {
                    // Open the rankings menu on the next tick; going back reopens
                    // the player menu while the target is still online.
                    Bukkit.getScheduler().runTask(plugin.owner(), () ->
                            plugin.rankingMenu(viewer, target.getName(), 0, () -> {
                                // isOnline is checked because the target may have left while the
                                // rankings menu was open.
                                if (target.isOnline()) {
                                    core.gui().playerMenu().open(viewer, target);
                                }
                            }));
                    // The player menu closes at once; the scheduled task then opens the rankings
                    // menu.
                    return PlayerMenu.Result.CLOSE;
                }).build());
    }

    /** Permission needed to see the rankings menu entries. */
    static final String PERMISSION = "vystormboards.rankings";
}
