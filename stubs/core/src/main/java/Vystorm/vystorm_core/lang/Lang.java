// Stand-in for Vystorm Core: Lang, one plugin's MiniMessage bundle read from its jar's lang/en.yml.
package Vystorm.vystorm_core.lang;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

public final class Lang {
    final Plugin plugin;
    private final Langs langs;
    private volatile Map<String, String> messages = Map.of();

    Lang(Plugin plugin, Langs langs) {
        this.plugin = plugin;
        this.langs = langs;
        reload();
    }

    public void send(CommandSender to, String key, Object... pairs) {
        to.sendMessage(component(to, key, pairs));
    }

    /** The key's message, each <name> filled as plain text from the name/value pairs; a missing key shows the key. */
    public Component component(CommandSender viewer, String key, Object... pairs) {
        String template = messages.get(key);
        if (template == null) {
            return Component.text(key);
        }
        TagResolver[] values = new TagResolver[pairs.length / 2];
        for (int i = 0; i < values.length; i++) {
            values[i] = Placeholder.unparsed(String.valueOf(pairs[2 * i]).toLowerCase(Locale.ROOT),
                    langs.resolve(viewer, String.valueOf(pairs[2 * i + 1])));
        }
        return MiniMessage.miniMessage().deserialize(template, values);
    }

    public String plain(CommandSender viewer, String key, Object... pairs) {
        return PlainTextComponentSerializer.plainText().serialize(component(viewer, key, pairs));
    }

    /** Sets the item's display name (not italic) to the key's message and returns the item. */
    public ItemStack name(ItemStack item, Player viewer, String key, Object... pairs) {
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(component(viewer, key, pairs).decoration(TextDecoration.ITALIC, false));
            item.setItemMeta(meta);
        }
        return item;
    }

    /** A token for this plugin's key that Core turns into the text wherever it shows it. */
    public String ref(String key) {
        return Langs.REF + plugin.getName() + ":" + key;
    }

    public void reload() {
        Map<String, String> read = new HashMap<>();
        try (InputStream in = plugin.getResource("lang/en.yml")) {
            if (in != null && new Yaml().load(in) instanceof Map<?, ?> root) {
                flatten("", root, read);
            }
        } catch (IOException | RuntimeException broken) {
            plugin.getLogger().warning("lang/en.yml unreadable: " + broken.getMessage());
        }
        messages = read;
    }

    boolean has(String key) {
        return messages.containsKey(key);
    }

    private static void flatten(String prefix, Map<?, ?> map, Map<String, String> into) {
        map.forEach((key, value) -> {
            String path = prefix + key;
            if (value instanceof Map<?, ?> nested) {
                flatten(path + ".", nested, into);
            } else if (value instanceof List<?> lines) {
                into.put(path, lines.stream().map(String::valueOf).collect(Collectors.joining("\n")));
            } else if (value != null) {
                into.put(path, String.valueOf(value));
            }
        });
    }
}
