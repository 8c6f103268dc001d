// Stand-in for the Paper API: org.bukkit.configuration.MemorySection, a section held in memory.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Keeps its values and child sections in one insertion-ordered map. */
public class MemorySection implements ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Configuration root;
    /** The path of this section from the root followed by a dot; empty for the root. */
    private final String prefix;

    /** The root section of a configuration. */
    protected MemorySection() {
        root = (Configuration) this;
        prefix = "";
    }

    private MemorySection(Configuration root, String prefix) {
        this.root = root;
        this.prefix = prefix;
    }

    /** The section holding the last key of the path; missing steps are made when make is set, else null. */
    private MemorySection holder(String path, boolean make) {
        MemorySection section = this;
        int start = 0;
        // Paths always split at a dot in this stub, unlike Bukkit, which splits at the character
        // set by options().pathSeparator().
        for (int dot = path.indexOf('.'); dot >= 0; dot = path.indexOf('.', start)) {
            String key = path.substring(start, dot);
            if (section.values.get(key) instanceof MemorySection child) {
                section = child;
            } else if (make) {
                MemorySection made = section.child(key);
                section.values.put(key, made);
                section = made;
            } else {
                return null;
            }
            start = dot + 1;
        }
        return section;
    }

    private static String lastKey(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    private MemorySection child(String key) {
        return new MemorySection(root, prefix + key + ".");
    }

    /** The value stored here, ignoring the defaults. */
    private Object own(String path) {
        MemorySection section = holder(path, false);
        return section == null ? null : section.values.get(lastKey(path));
    }

    @Override
    public Object get(String path) {
        // An empty path looks up the key "" in this stub, unlike Bukkit, which returns the section
        // itself for an empty path.
        Object value = own(path);
        Configuration defaults = root.getDefaults();
        return value == null && defaults != null ? defaults.get(prefix + path) : value;
    }

    @Override
    public void set(String path, Object value) {
        MemorySection section = holder(path, value != null);
        if (section == null) {
            return;
        }
        String key = lastKey(path);
        if (value == null) {
            section.values.remove(key);
        } else if (value instanceof ConfigurationSection source) {
            section.values.put(key, section.copy(key, source.getValues(false)));
        } else {
            section.values.put(key, value);
        }
    }

    /** A new child section holding the given values, nested sections copied too. */
    private MemorySection copy(String key, Map<String, Object> source) {
        MemorySection section = child(key);
        source.forEach((name, value) -> section.values.put(name, value instanceof ConfigurationSection nested
                ? section.copy(name, nested.getValues(false)) : value));
        return section;
    }

    @Override
    public ConfigurationSection createSection(String path) {
        MemorySection parent = holder(path, true);
        String key = lastKey(path);
        MemorySection section = parent.child(key);
        parent.values.put(key, section);
        return section;
    }

    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> map) {
        ConfigurationSection section = createSection(path);
        map.forEach((key, value) -> {
            if (value instanceof Map<?, ?> nested) {
                section.createSection(String.valueOf(key), nested);
            } else {
                section.set(String.valueOf(key), value);
            }
        });
        return section;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        return getValues(deep).keySet();
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> result = new LinkedHashMap<>();
        values.forEach((key, value) -> {
            result.put(key, value);
            if (deep && value instanceof MemorySection section) {
                section.getValues(true).forEach((path, nested) -> result.put(key + "." + path, nested));
            }
        });
        return result;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isSet(String path) {
        return own(path) != null;
    }

    @Override
    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    @Override
    public String getString(String path, String def) {
        Object value = own(path);
        return value == null ? def : value.toString();
    }

    @Override
    public int getInt(String path) {
        return get(path) instanceof Number number ? number.intValue() : 0;
    }

    @Override
    public int getInt(String path, int def) {
        return own(path) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public long getLong(String path) {
        return get(path) instanceof Number number ? number.longValue() : 0;
    }

    @Override
    public long getLong(String path, long def) {
        return own(path) instanceof Number number ? number.longValue() : def;
    }

    @Override
    public double getDouble(String path, double def) {
        return own(path) instanceof Number number ? number.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return own(path) instanceof Boolean flag ? flag : def;
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        return own(path) instanceof List<?> list ? list : def;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    private List<?> list(String path) {
        return get(path) instanceof List<?> list ? list : List.of();
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        for (Object item : list(path)) {
            if (item instanceof String || item instanceof Number || item instanceof Boolean
                    || item instanceof Character) {
                result.add(String.valueOf(item));
            }
        }
        return result;
    }

    @Override
    public List<Integer> getIntegerList(String path) {
        List<Integer> result = new ArrayList<>();
        for (Object item : list(path)) {
            if (item instanceof Number number) {
                result.add(number.intValue());
            } else if (item instanceof String text && text.strip().matches("[-+]?\\d{1,9}")) {
                result.add(Integer.valueOf(text.strip()));
            }
        }
        return result;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        for (Object item : list(path)) {
            if (item instanceof Map<?, ?> map) {
                result.add(map);
            }
        }
        return result;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        // When only the defaults hold a section at the path, this stub returns that default
        // section, unlike Bukkit, which creates a new empty section at the path and returns it.
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }
}
