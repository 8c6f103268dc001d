// Stand-in for the Paper API: org.bukkit.configuration.MemoryConfiguration, a configuration in memory.
package org.bukkit.configuration;

public class MemoryConfiguration extends MemorySection implements Configuration {
    private final ConfigurationOptions options = new ConfigurationOptions();
    private Configuration defaults;

    public MemoryConfiguration() {
    }

    /**
     * Null is stored as is in this stub, unlike Bukkit, which rejects null defaults with an
     * IllegalArgumentException.
     */
    public void setDefaults(Configuration defaults) {
        this.defaults = defaults;
    }

    @Override
    public Configuration getDefaults() {
        return defaults;
    }

    @Override
    public ConfigurationOptions options() {
        return options;
    }
}
