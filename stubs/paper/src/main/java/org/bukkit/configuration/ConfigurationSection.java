// Stand-in for the Paper API: org.bukkit.configuration.ConfigurationSection, values at dotted paths.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Values at paths such as "a.b.c", where each dot steps into a nested section. Lookups without a default argument
 * also consult the defaults of the configuration; those with one return it when the value here is missing or of
 * the wrong type.
 */
public interface ConfigurationSection {
    /** The keys in insertion order; deep adds the keys of nested sections as dotted paths. */
    Set<String> getKeys(boolean deep);

    /** The values in insertion order; deep adds those of nested sections under dotted paths. */
    Map<String, Object> getValues(boolean deep);

    /** Whether the path has a value here or in the defaults. */
    boolean contains(String path);

    /** Whether the path has a value here. */
    boolean isSet(String path);

    Object get(String path);

    /** Stores the value; null removes the path, a section is stored as a nested copy. */
    void set(String path, Object value);

    /** A new empty section at the path, replacing what was there. */
    ConfigurationSection createSection(String path);

    /** A new section at the path filled from the map; nested maps become nested sections. */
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

    /** The scalar entries of the list as text; empty when there is no list. */
    List<String> getStringList(String path);

    /** The numeric entries of the list (and texts that are whole numbers); empty when there is no list. */
    List<Integer> getIntegerList(String path);

    /** The map entries of the list; empty when there is no list. */
    List<Map<?, ?>> getMapList(String path);

    /** The section at the path, or null when the value there is not a section. */
    ConfigurationSection getConfigurationSection(String path);

    boolean isConfigurationSection(String path);
}
