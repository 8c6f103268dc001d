// Stand-in for the Paper API: org.bukkit.configuration.MemorySection, a section held in memory.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    /** A value with the comments on its key. */
    private static final class Entry {
        Object value;
        List<String> comments = List.of();
        List<String> inlineComments = List.of();

        Entry(Object value) {
            this.value = value;
        }
    }

    private final Map<String, Entry> map = new LinkedHashMap<>();
    private final Configuration root;
    private final ConfigurationSection parent;
    private final String path;
    private final String fullPath;

    /** The root section; only a {@link Configuration} may call this. */
    protected MemorySection() {
        if (!(this instanceof Configuration)) {
            throw new IllegalStateException("Cannot construct a root MemorySection when not a Configuration");
        }
        this.path = "";
        this.fullPath = "";
        this.parent = null;
        this.root = (Configuration) this;
    }

    /** A section at the path (one key) below the parent. */
    protected MemorySection(ConfigurationSection parent, String path) {
        this.path = path;
        this.parent = parent;
        this.root = parent.getRoot();
        this.fullPath = createPath(parent, path);
    }

    /** Removes every value of this section. */
    protected void clearValues() {
        map.clear();
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> result = new LinkedHashSet<>();
        Configuration root = getRoot();
        if (root != null && root.options().copyDefaults()) {
            ConfigurationSection defaults = getDefaultSection();
            if (defaults != null) {
                result.addAll(defaults.getKeys(deep));
            }
        }
        mapChildrenKeys(result, this, deep);
        return result;
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> result = new LinkedHashMap<>();
        Configuration root = getRoot();
        if (root != null && root.options().copyDefaults()) {
            ConfigurationSection defaults = getDefaultSection();
            if (defaults != null) {
                result.putAll(defaults.getValues(deep));
            }
        }
        mapChildrenValues(result, this, deep);
        return result;
    }

    @Override
    public boolean contains(String path) {
        return contains(path, false);
    }

    @Override
    public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? get(path, null) : get(path)) != null;
    }

    @Override
    public boolean isSet(String path) {
        Configuration root = getRoot();
        if (root == null) {
            return false;
        }
        if (root.options().copyDefaults()) {
            return contains(path);
        }
        return get(path, null) != null;
    }

    public String getCurrentPath() {
        return fullPath;
    }

    @Override
    public String getName() {
        return path;
    }

    @Override
    public Configuration getRoot() {
        return root;
    }

    @Override
    public ConfigurationSection getParent() {
        return parent;
    }

    public ConfigurationSection getDefaultSection() {
        Configuration root = getRoot();
        Configuration defaults = root == null ? null : root.getDefaults();
        if (defaults != null && defaults.isConfigurationSection(getCurrentPath())) {
            return defaults.getConfigurationSection(getCurrentPath());
        }
        return null;
    }

    @Override
    public void set(String path, Object value) {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("Cannot set to an empty path");
        }
        Configuration root = getRoot();
        if (root == null) {
            throw new IllegalStateException("Cannot use section without a root");
        }
        char separator = root.options().pathSeparator();
        int i1 = -1;
        int i2;
        ConfigurationSection section = this;
        while ((i1 = path.indexOf(separator, i2 = i1 + 1)) != -1) {
            String node = path.substring(i2, i1);
            ConfigurationSection subSection = section.getConfigurationSection(node);
            if (subSection == null) {
                if (value == null) {
                    return;
                }
                section = section.createSection(node);
            } else {
                section = subSection;
            }
        }
        String key = path.substring(i2);
        if (section != this) {
            section.set(key, value);
            return;
        }
        if (value == null) {
            map.remove(key);
            return;
        }
        if (value instanceof ConfigurationSection source) {
            // copied (the source may belong to another tree, or to this one)
            Map<String, Object> values = copyValues(source);
            Entry old = map.get(key);
            MemorySection copy = new MemorySection(this, key);
            fill(copy, values);
            Entry entry = new Entry(copy);
            if (old != null) {
                entry.comments = old.comments;
                entry.inlineComments = old.inlineComments;
            }
            map.put(key, entry);
            return;
        }
        Entry entry = map.get(key);
        if (entry == null) {
            map.put(key, new Entry(value));
        } else {
            entry.value = value;
        }
    }

    /** The section's own values, nested sections as {@link SectionCopy}: a detached deep copy. */
    private static Map<String, Object> copyValues(ConfigurationSection section) {
        Map<String, Object> values = new LinkedHashMap<>();
        ((MemorySection) section).map.forEach((key, entry) -> values.put(key, entry.value
                instanceof ConfigurationSection nested ? new SectionCopy(copyValues(nested)) : entry.value));
        return values;
    }

    /** Marks a nested section within a copy. */
    private record SectionCopy(Map<String, Object> values) {
    }

    private static void fill(MemorySection target, Map<String, Object> values) {
        values.forEach((key, value) -> {
            if (value instanceof SectionCopy nested) {
                MemorySection child = new MemorySection(target, key);
                fill(child, nested.values());
                target.map.put(key, new Entry(child));
            } else {
                target.map.put(key, new Entry(value));
            }
        });
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
        if (path == null) {
            throw new IllegalArgumentException("Path cannot be null");
        }
        if (path.isEmpty()) {
            return this;
        }
        Configuration root = getRoot();
        if (root == null) {
            throw new IllegalStateException("Cannot access section without a root");
        }
        char separator = root.options().pathSeparator();
        int i1 = -1;
        int i2;
        ConfigurationSection section = this;
        while ((i1 = path.indexOf(separator, i2 = i1 + 1)) != -1) {
            String currentPath = path.substring(i2, i1);
            if (!section.contains(currentPath, true)) {
                return def;
            }
            section = section.getConfigurationSection(currentPath);
            if (section == null) {
                return def;
            }
        }
        String key = path.substring(i2);
        if (section == this) {
            Entry result = map.get(key);
            return result == null ? def : result.value;
        }
        return section.get(key, def);
    }

    @Override
    public ConfigurationSection createSection(String path) {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("Cannot create section at empty path");
        }
        Configuration root = getRoot();
        if (root == null) {
            throw new IllegalStateException("Cannot create section without a root");
        }
        char separator = root.options().pathSeparator();
        int i1 = -1;
        int i2;
        ConfigurationSection section = this;
        while ((i1 = path.indexOf(separator, i2 = i1 + 1)) != -1) {
            String node = path.substring(i2, i1);
            ConfigurationSection subSection = section.getConfigurationSection(node);
            section = subSection == null ? section.createSection(node) : subSection;
        }
        String key = path.substring(i2);
        if (section == this) {
            ConfigurationSection result = new MemorySection(this, key);
            map.put(key, new Entry(result));
            return result;
        }
        return section.createSection(key);
    }

    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> map) {
        ConfigurationSection section = createSection(path);
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (entry.getValue() instanceof Map<?, ?> nested) {
                section.createSection(entry.getKey().toString(), nested);
            } else {
                section.set(entry.getKey().toString(), entry.getValue());
            }
        }
        return section;
    }

    // Primitives

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    @Override
    public String getString(String path, String def) {
        Object val = get(path, def);
        return val != null ? val.toString() : def;
    }

    @Override
    public int getInt(String path) {
        Object def = getDefault(path);
        return getInt(path, def instanceof Number number ? number.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        Object val = get(path, def);
        return val instanceof Number number ? number.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        Object val = get(path, def);
        return val instanceof Boolean bool ? bool : def;
    }

    @Override
    public double getDouble(String path, double def) {
        Object val = get(path, def);
        return val instanceof Number number ? number.doubleValue() : def;
    }

    @Override
    public long getLong(String path) {
        Object def = getDefault(path);
        return getLong(path, def instanceof Number number ? number.longValue() : 0);
    }

    @Override
    public long getLong(String path, long def) {
        Object val = get(path, def);
        return val instanceof Number number ? number.longValue() : def;
    }

    // Lists

    public List<?> getList(String path) {
        Object def = getDefault(path);
        return getList(path, def instanceof List<?> list ? list : null);
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        Object val = get(path, def);
        return (List<?>) (val instanceof List ? val : def);
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    private static boolean isPrimitiveWrapper(Object input) {
        return input instanceof Integer || input instanceof Boolean || input instanceof Character
                || input instanceof Byte || input instanceof Short || input instanceof Double
                || input instanceof Long || input instanceof Float;
    }

    @Override
    public List<String> getStringList(String path) {
        List<?> list = getList(path);
        if (list == null) {
            return new ArrayList<>(0);
        }
        List<String> result = new ArrayList<>();
        for (Object object : list) {
            if (object instanceof String || isPrimitiveWrapper(object)) {
                result.add(String.valueOf(object));
            }
        }
        return result;
    }

    @Override
    public List<Integer> getIntegerList(String path) {
        List<?> list = getList(path);
        if (list == null) {
            return new ArrayList<>(0);
        }
        List<Integer> result = new ArrayList<>();
        for (Object object : list) {
            if (object instanceof Integer value) {
                result.add(value);
            } else if (object instanceof String text) {
                try {
                    result.add(Integer.valueOf(text));
                } catch (NumberFormatException ex) {
                    // not a number: skipped
                }
            } else if (object instanceof Character ch) {
                result.add((int) ch);
            } else if (object instanceof Number number) {
                result.add(number.intValue());
            }
        }
        return result;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<?> list = getList(path);
        List<Map<?, ?>> result = new ArrayList<>();
        if (list == null) {
            return result;
        }
        for (Object object : list) {
            if (object instanceof Map<?, ?> map) {
                result.add(map);
            }
        }
        return result;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object val = get(path, null);
        if (val != null) {
            return val instanceof ConfigurationSection section ? section : null;
        }
        val = get(path, getDefault(path));
        return val instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    // Comments

    private Entry entry(String path) {
        Configuration root = getRoot();
        char separator = root.options().pathSeparator();
        int index = path.lastIndexOf(separator);
        if (index < 0) {
            return map.get(path);
        }
        ConfigurationSection section = getConfigurationSection(path.substring(0, index));
        if (section instanceof MemorySection memory) {
            return memory.map.get(path.substring(index + 1));
        }
        return null;
    }

    @Override
    public List<String> getComments(String path) {
        Entry entry = entry(path);
        return entry == null ? Collections.emptyList() : entry.comments;
    }

    @Override
    public List<String> getInlineComments(String path) {
        Entry entry = entry(path);
        return entry == null ? Collections.emptyList() : entry.inlineComments;
    }

    @Override
    public void setComments(String path, List<String> comments) {
        Entry entry = entry(path);
        if (entry != null) {
            entry.comments = comments == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(comments));
        }
    }

    @Override
    public void setInlineComments(String path, List<String> comments) {
        Entry entry = entry(path);
        if (entry != null) {
            entry.inlineComments = comments == null ? List.of()
                    : Collections.unmodifiableList(new ArrayList<>(comments));
        }
    }

    // Helpers

    protected Object getDefault(String path) {
        if (path == null) {
            throw new IllegalArgumentException("Path cannot be null");
        }
        Configuration root = getRoot();
        Configuration defaults = root == null ? null : root.getDefaults();
        return defaults == null ? null : defaults.get(createPath(this, path));
    }

    private void mapChildrenKeys(Set<String> output, MemorySection section, boolean deep) {
        for (Map.Entry<String, Entry> entry : section.map.entrySet()) {
            output.add(createPath(section, entry.getKey(), this));
            if (deep && entry.getValue().value instanceof MemorySection subsection) {
                mapChildrenKeys(output, subsection, deep);
            }
        }
    }

    /** Own values after the defaults' ones: a key set here moves to its place in this section's order. */
    private void mapChildrenValues(Map<String, Object> output, MemorySection section, boolean deep) {
        for (Map.Entry<String, Entry> entry : section.map.entrySet()) {
            String childPath = createPath(section, entry.getKey(), this);
            output.remove(childPath);
            output.put(childPath, entry.getValue().value);
            if (deep && entry.getValue().value instanceof MemorySection subsection) {
                mapChildrenValues(output, subsection, deep);
            }
        }
    }

    /** The full path of a key within the section. */
    public static String createPath(ConfigurationSection section, String key) {
        return createPath(section, key, section == null ? null : section.getRoot());
    }

    /** The path of a key within the section, relative to relativeTo. */
    public static String createPath(ConfigurationSection section, String key, ConfigurationSection relativeTo) {
        if (section == null) {
            throw new IllegalArgumentException("Cannot create path without a section");
        }
        Configuration root = section.getRoot();
        if (root == null) {
            throw new IllegalStateException("Cannot create path without a root");
        }
        char separator = root.options().pathSeparator();
        StringBuilder builder = new StringBuilder();
        for (ConfigurationSection parent = section; parent != null && parent != relativeTo;
                parent = parent.getParent()) {
            if (builder.length() > 0) {
                builder.insert(0, separator);
            }
            builder.insert(0, parent.getName());
        }
        if (key != null && !key.isEmpty()) {
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(key);
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        Configuration root = getRoot();
        return getClass().getSimpleName() + "[path='" + getCurrentPath() + "', root='"
                + (root == null ? null : root.getClass().getSimpleName()) + "']";
    }
}
