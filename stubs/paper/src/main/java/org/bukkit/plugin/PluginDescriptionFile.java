// Stand-in for the Paper API: org.bukkit.plugin.PluginDescriptionFile, what plugin.yml says about a plugin.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final List<String> depend;
    private final List<String> softDepend;
    /** Declared permission nodes (lower case) with their defaults. */
    private final Map<String, PermissionDefault> permissions = new HashMap<>();

    /** Reads plugin.yml; it must be a YAML mapping with name, version and main. */
    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        Map<?, ?> yaml;
        try {
            if (!(new Yaml(new SafeConstructor(new LoaderOptions())).load(stream) instanceof Map<?, ?> map)) {
                throw new InvalidDescriptionException("plugin.yml holds no mapping of keys to values");
            }
            yaml = map;
        } catch (YAMLException e) {
            throw new InvalidDescriptionException(e, "plugin.yml is no valid YAML");
        }
        name = text(yaml, "name").replace(' ', '_');
        if (!name.matches("[A-Za-z0-9_.-]+")) {
            throw new InvalidDescriptionException("plugin.yml names the plugin '" + name
                    + "'; only letters, digits, '_', '.' and '-' are allowed");
        }
        version = text(yaml, "version");
        // Unlike Paper, which rejects a main class inside the org.bukkit package with
        // InvalidDescriptionException, this stub keeps any main value.
        main = text(yaml, "main");
        depend = names(yaml, "depend");
        softDepend = names(yaml, "softdepend");
        if (yaml.get("permissions") instanceof Map<?, ?> nodes) {
            for (Map.Entry<?, ?> node : nodes.entrySet()) {
                PermissionDefault value = Permission.DEFAULT_PERMISSION;
                if (node.getValue() instanceof Map<?, ?> settings && settings.get("default") != null) {
                    value = PermissionDefault.getByName(settings.get("default").toString());
                    if (value == null) {
                        throw new InvalidDescriptionException("plugin.yml gives permission " + node.getKey()
                                + " the unknown default '" + settings.get("default") + "'");
                    }
                }
                permissions.put(node.getKey().toString().toLowerCase(Locale.ROOT), value);
            }
        }
    }

    private static String text(Map<?, ?> yaml, String key) throws InvalidDescriptionException {
        if (yaml.get(key) == null) {
            throw new InvalidDescriptionException("plugin.yml lacks '" + key + "'");
        }
        return yaml.get(key).toString();
    }

    private static List<String> names(Map<?, ?> yaml, String key) throws InvalidDescriptionException {
        Object value = yaml.get(key);
        if (value == null) {
            return List.of();
        }
        if (!(value instanceof List<?> list)) {
            throw new InvalidDescriptionException("plugin.yml's '" + key + "' is not a list of plugin names");
        }
        return list.stream().map(entry -> entry.toString().replace(' ', '_')).toList();
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    /** Plugins that must be enabled before this one. */
    public List<String> getDepend() {
        return depend;
    }

    /** Plugins enabled before this one when they are present. */
    public List<String> getSoftDepend() {
        return softDepend;
    }

    /** The default plugin.yml declares for the permission node, or null when it does not declare the node. */
    public PermissionDefault getPermissionDefault(String node) {
        // Paper has no such lookup by node; its getPermissions gives the declared Permission
        // objects instead, while this stub keeps only each node's default.
        return permissions.get(node.toLowerCase(Locale.ROOT));
    }

    /** The name and version, as "name vversion". */
    public String getFullName() {
        return name + " v" + version;
    }
}
