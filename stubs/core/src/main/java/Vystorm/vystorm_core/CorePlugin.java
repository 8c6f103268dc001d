// Stand-in for Vystorm Core: the plugin's main class; builds the API and registers Core's commands and verbs.
package Vystorm.vystorm_core;

import java.util.Arrays;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

import standin.paper.StandIn;

public final class CorePlugin extends JavaPlugin implements Listener {
    private Core core;

    @Override
    public void onEnable() {
        getDataFolder().mkdirs();
        Core core = new Core(this);
        this.core = core;
        getServer().getPluginManager().registerEvents(this, this);
        StandIn.registerCommand(this, "vcore", List.of(), (sender, label, args) -> command(sender, args));
        StandIn.verb("dialog", (player, args) -> core.dialogs.print(player));
        StandIn.verb("press", (player, args) -> core.dialogs.press(player, args));
        StandIn.verb("close", (player, args) -> {
            if (!core.dialogs.close(player) && !core.panels.close(player)) {
                StandIn.print("[" + player.getName() + "] nothing to close");
            }
        });
        StandIn.verb("panel", (player, args) -> core.panels.print(player));
        StandIn.verb("act", (player, args) -> core.panels.act(player, args.length == 0 ? "" : args[0],
                args.length < 2 ? null : String.join(" ", Arrays.copyOfRange(args, 1, args.length))));
        StandIn.verb("pick", (player, args) -> core.pickers.pick(player));
        StandIn.verb("walls", (player, args) ->
                core.displays.writeSeen(player, getServer().getWorldContainer().toPath()
                        .resolve(args.length == 0 ? "." : args[0]).toFile()));
        StandIn.clickHook((player, left) -> core.displays.click(player));
        getServer().getScheduler().runTaskTimer(this, core.displays::tick, 1, 1);
        CoreApi.api = core;
    }

    @Override
    public void onDisable() {
        CoreApi.api = null;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        core.dialogs.forget(event.getPlayer().getUniqueId());
        core.panels.forget(event.getPlayer().getUniqueId());
        core.pickers.forget(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        core.menus.click(event);
    }

    /** /vcore [parse PLAYER TEXT | placeholders] */
    private void command(CommandSender sender, String[] args) {
        if (!sender.hasPermission("vystormcore.admin")) {
            core.langs.core().send(sender, "no-permission");
        } else if (args.length >= 3 && args[0].equalsIgnoreCase("parse")) {
            OfflinePlayer viewer = Bukkit.getPlayerExact(args[1]);
            if (viewer == null) {
                viewer = Arrays.stream(Bukkit.getOfflinePlayers()).filter(p -> args[1].equalsIgnoreCase(p.getName()))
                        .findFirst().orElse(null);
            }
            if (viewer == null) {
                core.langs.core().send(sender, "unknown-player", "player", args[1]);
                return;
            }
            sender.sendMessage(Component.text(core.placeholders.resolve(viewer,
                    String.join(" ", Arrays.copyOfRange(args, 2, args.length)))));
        } else if (args.length == 1 && args[0].equalsIgnoreCase("placeholders")) {
            core.placeholders.describe(sender);
        } else {
            core.langs.core().send(sender, "core-usage", "version", getDescription().getVersion());
        }
    }
}
