// Stand-in for the Paper API: org.bukkit.configuration.ConfigurationSection, values at dotted paths.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A section of a configuration: values at paths, where the separator (".") reaches into nested sections. Getters
 * fall back to the defaults of the root configuration, then to the given default.
 */
public interface ConfigurationSection {
    /** The keys of this section (deep: of nested sections too, as full paths), in insertion order. */
    Set<String> getKeys(boolean deep);

    /** The values of this section (deep: of nested sections too, keyed by full paths), in insertion order. */
    Map<String, Object> getValues(boolean deep);

    /** Whether the path has a value here or in the defaults. */
    boolean contains(String path);

    /** Whether the path has a value (ignoreDefault: here only). */
    boolean contains(String path, boolean ignoreDefault);

    /** Whether the path has a value here (or in the defaults when they are copied). */
    boolean isSet(String path);

    /** The last part of {@link #getCurrentPath()}. */
    String getName();

    Configuration getRoot();

    /** The section containing this one, or null for the root. */
    ConfigurationSection getParent();

    Object get(String path);

    Object get(String path, Object def);

    /** Sets the value (null removes the path); a ConfigurationSection value is copied as a nested section. */
    void set(String path, Object value);

    /** A new empty section at the path, replacing what was there. */
    ConfigurationSection createSection(String path);

    /** A new section at the path holding the map's entries (nested maps become nested sections). */
    ConfigurationSection createSection(String path, Map<?, ?> map);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path);

    int getInt(String path, int def);

    boolean getBoolean(String path, boolean def);

    double getDouble(String path, double def);

    long getLong(String path);

    long getLong(String path, long def);

    List<?> getList(String path, List<?> def);

    boolean isList(String path);

    /** The strings, numbers, booleans and characters of the list, as strings; empty when none. */
    List<String> getStringList(String path);

    List<Integer> getIntegerList(String path);

    /** The maps of the list; empty when none. */
    List<Map<?, ?>> getMapList(String path);

    /** The section at the path, or null when the value there is not a section. */
    ConfigurationSection getConfigurationSection(String path);

    boolean isConfigurationSection(String path);

    /** The comment lines above the path's key (a null entry is a blank line); empty when none. */
    List<String> getComments(String path);

    /** The comment after the path's value on the same line; empty when none. */
    List<String> getInlineComments(String path);

    void setComments(String path, List<String> comments);

    void setInlineComments(String path, List<String> comments);
}
