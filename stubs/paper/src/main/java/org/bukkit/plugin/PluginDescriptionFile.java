// Stand-in for the Paper API: org.bukkit.plugin.PluginDescriptionFile, what plugin.yml says about a plugin.
package org.bukkit.plugin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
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
    private final List<Permission> permissions = new ArrayList<>();

    /** Reads plugin.yml (UTF-8); InvalidDescriptionException when it is not YAML or lacks name, version or main. */
    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        Map<?, ?> map;
        try {
            Object loaded = new Yaml(new SafeConstructor(new LoaderOptions()))
                    .load(new InputStreamReader(stream, StandardCharsets.UTF_8));
            if (!(loaded instanceof Map<?, ?> root)) {
                throw new InvalidDescriptionException("plugin.yml is not a map");
            }
            map = root;
        } catch (YAMLException e) {
            throw new InvalidDescriptionException(e, "Invalid plugin.yml");
        }
        name = required(map, "name").replace(' ', '_');
        if (!name.matches("[A-Za-z0-9_.-]+")) {
            throw new InvalidDescriptionException("name '" + name + "' contains invalid characters.");
        }
        version = required(map, "version");
        main = required(map, "main");
        depend = names(map.get("depend"));
        softDepend = names(map.get("softdepend"));
        if (map.get("permissions") instanceof Map<?, ?> nodes) {
            for (Map.Entry<?, ?> node : nodes.entrySet()) {
                PermissionDefault value = null;
                if (node.getValue() instanceof Map<?, ?> data && data.get("default") != null) {
                    value = PermissionDefault.getByName(data.get("default").toString());
                    if (value == null) {
                        throw new InvalidDescriptionException("'default' key contained unknown value for "
                                + node.getKey());
                    }
                }
                permissions.add(new Permission(node.getKey().toString(), value));
            }
        }
    }

    private static String required(Map<?, ?> map, String key) throws InvalidDescriptionException {
        Object value = map.get(key);
        if (value == null) {
            throw new InvalidDescriptionException(key + " is not defined");
        }
        return value.toString();
    }

    private static List<String> names(Object value) throws InvalidDescriptionException {
        if (value == null) {
            return List.of();
        }
        if (!(value instanceof List<?> list)) {
            throw new InvalidDescriptionException("dependencies are of the wrong type");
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

    /** The declared default of a permission node, or null when plugin.yml does not declare it. */
    public PermissionDefault getPermissionDefault(String node) {
        for (Permission permission : permissions) {
            if (permission.getName().equalsIgnoreCase(node)) {
                return permission.getDefault();
            }
        }
        return null;
    }

    /** "name vversion". */
    public String getFullName() {
        return name + " v" + version;
    }
}
