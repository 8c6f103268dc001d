// Stand-in for Vystorm Core: the config editor behind /vsettings, which lists and sets declared settings.
package Vystorm.vystorm_core._uiMethods.settings;

import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.lang.Langs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

import standin.paper.StandIn;

public final class ConfigEditor implements ConfigEditorInterface {
    private record Setting(String nameRef, String helpRef, boolean feature) {
    }

    private static final class Entry {
        final Plugin plugin;
        final List<Runnable> onSaved = new ArrayList<>();
        final Map<String, Setting> settings = new LinkedHashMap<>();

        Entry(Plugin plugin) {
            this.plugin = plugin;
        }
    }

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();
    private final Langs langs;
    private final Lang core;

    public ConfigEditor(Plugin corePlugin, Langs langs) {
        this.langs = langs;
        core = langs.core();
        StandIn.registerCommand(corePlugin, "vsettings", List.of(), (sender, label, args) -> command(sender, args));
    }

    @Override
    public void register(Plugin plugin, String file, Runnable onSaved) {
        entry(plugin).onSaved.add(onSaved);
    }

    @Override
    public void registerAll(Plugin plugin, Runnable onSaved) {
        entry(plugin).onSaved.add(onSaved);
    }

    @Override
    public void label(Plugin plugin, String path, String nameRef, String helpRef) {
        entry(plugin).settings.put(path, new Setting(nameRef, helpRef, false));
    }

    @Override
    public void feature(Plugin plugin, String path, String nameRef, String helpRef) {
        entry(plugin).settings.put(path, new Setting(nameRef, helpRef, true));
    }

    private Entry entry(Plugin plugin) {
        return entries.compute(plugin.getName().toLowerCase(Locale.ROOT),
                (key, old) -> old != null && old.plugin == plugin ? old : new Entry(plugin));
    }

    /** /vsettings [PLUGIN [PATH VALUE]] */
    private void command(CommandSender sender, String[] args) {
        if (!sender.hasPermission("vystormcore.admin")) {
            core.send(sender, "no-permission");
            return;
        }
        if (args.length == 0) {
            core.send(sender, "settings-plugins", "plugins",
                    String.join(", ", entries.values().stream().map(e -> e.plugin.getName()).sorted().toList()));
            return;
        }
        Entry entry = entries.get(args[0].toLowerCase(Locale.ROOT));
        if (entry == null) {
            core.send(sender, "settings-unknown-plugin", "plugin", args[0]);
            return;
        }
        if (args.length == 1) {
            core.send(sender, "settings-header", "plugin", entry.plugin.getName());
            entry.settings.forEach((path, setting) -> core.send(sender, "settings-entry", "path", path,
                    "name", langs.resolve(sender, setting.nameRef()), "help", langs.resolve(sender, setting.helpRef()),
                    "value", String.valueOf(entry.plugin.getConfig().get(path))));
            return;
        }
        Setting setting = entry.settings.get(args[1]);
        if (setting == null || args.length < 3) {
            core.send(sender, setting == null ? "settings-unknown" : "usage", "plugin", entry.plugin.getName(),
                    "path", args[1], "usage", "/vsettings PLUGIN PATH VALUE");
            return;
        }
        String text = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        Object value = parse(text);
        if (setting.feature() && !(value instanceof Boolean)) {
            core.send(sender, "settings-not-switch", "path", args[1]);
            return;
        }
        entry.plugin.getConfig().set(args[1], value);
        entry.plugin.saveConfig();
        core.send(sender, "settings-set", "path", args[1], "value", text);
        entry.onSaved.forEach(Runnable::run);
    }

    private static Object parse(String text) {
        if (text.equals("true") || text.equals("false")) {
            return Boolean.parseBoolean(text);
        }
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException notInt) {
            try {
                return Double.parseDouble(text);
            } catch (NumberFormatException notNumber) {
                return text;
            }
        }
    }
}
