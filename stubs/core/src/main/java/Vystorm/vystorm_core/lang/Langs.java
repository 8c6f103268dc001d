// Stand-in for Vystorm Core: the language service, which keeps every plugin's Lang and resolves ref tokens.
package Vystorm.vystorm_core.lang;

import Vystorm.vystorm_core.API;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public final class Langs implements API.LangService {
    static final String REF = "\u0000ref:";
    private final Map<String, Lang> byPlugin = new ConcurrentHashMap<>();
    private final Lang core;

    public Langs(Plugin corePlugin) {
        core = register(corePlugin);
    }

    @Override
    public Lang register(Plugin plugin) {
        Lang lang = new Lang(plugin, this);
        byPlugin.put(plugin.getName(), lang);
        return lang;
    }

    @Override
    public String resolve(CommandSender viewer, String text) {
        if (text == null || !text.startsWith(REF)) {
            return text;
        }
        String body = text.substring(REF.length());
        int split = body.indexOf(':');
        Lang lang = split < 0 ? null : byPlugin.get(body.substring(0, split));
        return lang == null ? body : lang.plain(viewer, body.substring(split + 1));
    }

    /** Core's own messages. */
    public Lang core() {
        return core;
    }

    /** A plugin's key as plain text, or the key when the plugin has no Lang. */
    public String text(Plugin plugin, CommandSender viewer, String key, Object... pairs) {
        Lang lang = byPlugin.get(plugin.getName());
        return lang == null ? key : lang.plain(viewer, key, pairs);
    }

    /** Sends a plugin's key if it has one; false otherwise. */
    public boolean sendIfPresent(Plugin plugin, CommandSender to, String key) {
        Lang lang = byPlugin.get(plugin.getName());
        if (lang == null || !lang.has(key)) {
            return false;
        }
        lang.send(to, key);
        return true;
    }
}
