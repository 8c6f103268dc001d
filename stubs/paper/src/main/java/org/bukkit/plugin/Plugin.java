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

    Server getServer();

    boolean isEnabled();

    Logger getLogger();

    String getName();
}
