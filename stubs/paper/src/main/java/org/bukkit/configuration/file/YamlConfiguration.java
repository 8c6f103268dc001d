// Stand-in for the Paper API: org.bukkit.configuration.file.YamlConfiguration, YAML through snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/**
 * Parsed by snakeyaml into plain maps and lists that are copied into sections; written back in block style with a
 * 2-space indent. Comments are dropped, except the header: the comment lines at the top ended by a blank line.
 */
public class YamlConfiguration extends FileConfiguration {
    private static Yaml yaml() {
        LoaderOptions loading = new LoaderOptions();
        loading.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loading.setCodePointLimit(Integer.MAX_VALUE);
        DumperOptions dumping = new DumperOptions();
        dumping.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumping.setIndent(2);
        return new Yaml(new SafeConstructor(loading), new Representer(dumping), dumping, loading);
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object document;
        try {
            document = yaml().load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        if (document != null && !(document instanceof Map)) {
            throw new InvalidConfigurationException("the YAML document is not a mapping of keys to values");
        }
        for (String key : getKeys(false)) {
            set(key, null);
        }
        if (document instanceof Map<?, ?> map) {
            map.forEach((key, value) -> {
                if (value instanceof Map<?, ?> nested) {
                    createSection(String.valueOf(key), nested);
                } else {
                    set(String.valueOf(key), value);
                }
            });
        }
        options().setHeader(header(contents));
    }

    /** The leading comment lines when a blank line ends them; otherwise they belong to the first key. */
    private static List<String> header(String contents) {
        List<String> lines = new ArrayList<>();
        for (String line : contents.split("\\R", -1)) {
            if (line.isBlank()) {
                return lines;
            }
            if (!line.startsWith("#")) {
                break;
            }
            lines.add(line.substring(line.startsWith("# ") ? 2 : 1));
        }
        return List.of();
    }

    @Override
    public String saveToString() {
        StringBuilder text = new StringBuilder();
        for (String line : options().getHeader()) {
            text.append(line.isEmpty() ? "#" : "# " + line).append('\n');
        }
        Map<String, Object> values = getValues(false);
        if (!values.isEmpty()) {
            if (!text.isEmpty()) {
                text.append('\n');
            }
            text.append(yaml().dump(plain(values)));
        }
        return text.toString();
    }

    /** The value with every section turned into a map, and maps and lists copied, for the dumper. */
    private static Object plain(Object value) {
        if (value instanceof ConfigurationSection section) {
            return plain(section.getValues(false));
        }
        if (value instanceof Map<?, ?> map) {
            Map<Object, Object> copy = new LinkedHashMap<>();
            map.forEach((key, nested) -> copy.put(key, plain(nested)));
            return copy;
        }
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>();
            list.forEach(item -> copy.add(plain(item)));
            return copy;
        }
        return value;
    }

    /** The file's configuration; empty when the file is missing, and logged and empty when it is unreadable. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.exists()) {
            try {
                config.load(file);
            } catch (IOException | InvalidConfigurationException e) {
                Bukkit.getLogger().log(Level.SEVERE, "Could not read the configuration file " + file, e);
            }
        }
        return config;
    }
}
