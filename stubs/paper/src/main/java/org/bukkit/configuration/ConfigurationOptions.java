// Stand-in for the Paper API: org.bukkit.configuration.ConfigurationOptions.
package org.bukkit.configuration;

public class ConfigurationOptions {
    private final Configuration configuration;
    private boolean copyDefaults = false;

    protected ConfigurationOptions(Configuration configuration) {
        this.configuration = configuration;
    }

    public char pathSeparator() {
        return '.';
    }

    /** Whether the defaults count as values: they show in keys, values and saved text. */
    public boolean copyDefaults() {
        return copyDefaults;
    }
}
