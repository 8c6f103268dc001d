// Stand-in for the Paper API: org.bukkit.plugin.Plugin.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {
    /** plugins/NAME. */
    File getDataFolder();

    PluginDescriptionFile getDescription();

    /** The data folder's config.yml with the jar's as defaults, read on first use. */
    FileConfiguration getConfig();

    /** A resource of the plugin's jar, or null. */
    InputStream getResource(String filename);

    void saveConfig();

    /** Writes the jar's config.yml to the data folder unless one is there. */
    void saveDefaultConfig();

    /** Writes a resource of the jar to the same path in the data folder (replace: overwrite). */
    void saveResource(String resourcePath, boolean replace);

    void reloadConfig();

    Server getServer();

    boolean isEnabled();

    void onLoad();

    void onEnable();

    void onDisable();

    Logger getLogger();

    String getName();
}
