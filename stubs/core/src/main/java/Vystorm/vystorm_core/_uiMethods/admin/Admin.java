// Stand-in for Vystorm Core: the admin service behind /vadmin and the update-check registry.
package Vystorm.vystorm_core._uiMethods.admin;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.lang.Langs;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.event.ClickEvent;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

import standin.paper.StandIn;

public final class Admin implements API.AdminService {
    private final Map<String, AdminModule> modules = new ConcurrentHashMap<>();
    private final Map<String, Integer> updateChecks = new ConcurrentHashMap<>();
    private final Langs langs;

    public Admin(Plugin corePlugin, Langs langs) {
        this.langs = langs;
        StandIn.registerCommand(corePlugin, "vadmin", List.of(), (sender, label, args) -> command(sender, args));
    }

    @Override
    public void register(Plugin plugin, AdminModule module) {
        modules.put(module.id().toLowerCase(Locale.ROOT), module);
    }

    /** Records the resource id for update checks; nothing is contacted. */
    @Override
    public API.UpdateService updates() {
        return (plugin, resourceId) -> updateChecks.put(plugin.getName(), resourceId);
    }

    /** /vadmin lists the modules the sender may use; /vadmin ID runs its command as the sender. */
    private void command(CommandSender sender, String[] args) {
        if (args.length == 0) {
            List<AdminModule> visible = modules.values().stream()
                    .filter(m -> sender.hasPermission(m.permission())
                            && Bukkit.getPluginManager().isPluginEnabled(m.pluginName()))
                    .toList();
            langs.core().send(sender, visible.isEmpty() ? "admin-empty" : "admin-header");
            for (AdminModule module : visible) {
                String labels = String.join(", ", module.actions().stream()
                        .map(action -> langs.resolve(sender, action.labelRef())).toList());
                sender.sendMessage(langs.core().component(sender, "admin-entry", "title", module.title(),
                        "plugin", module.pluginName(), "actions", labels)
                        .clickEvent(ClickEvent.runCommand("/vadmin " + module.id())));
            }
            return;
        }
        AdminModule module = modules.get(args[0].toLowerCase(Locale.ROOT));
        if (module == null || !sender.hasPermission(module.permission())) {
            langs.core().send(sender, "admin-unknown", "id", args[0]);
            return;
        }
        Bukkit.dispatchCommand(sender, module.command());
    }
}
