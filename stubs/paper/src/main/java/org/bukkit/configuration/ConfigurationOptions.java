// Stand-in for the Paper API: org.bukkit.configuration.ConfigurationOptions.
package org.bukkit.configuration;

/** The settings of a configuration; configurations kept in files add their header. */
public class ConfigurationOptions {
}
