// Stand-in for the Paper API: org.bukkit.plugin.java.JavaPlugin, the base class of a plugin in a jar.
package org.bukkit.plugin.java;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** The server makes it with the no-argument constructor, calls init and onLoad, then enables it. */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private File jar;
    private ClassLoader loader;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    public JavaPlugin() {
    }

    /** Hands the plugin what the server's loader found for it. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, File jar,
            ClassLoader loader) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.jar = jar;
        this.loader = loader;
        this.logger = Logger.getLogger(description.getName());
    }

    /** Drops what the plugin holds from its jar once the server has closed the plugin's class loader. */
    public static void forget(JavaPlugin plugin) {
        plugin.loader = null;
        plugin.config = null;
    }

    /** Runs onEnable or onDisable when the state changes. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) {
            return;
        }
        this.enabled = enabled;
        if (enabled) {
            onEnable();
        } else {
            onDisable();
        }
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public String getName() {
        return description.getName();
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    /** The entry of this plugin's own jar, or null when it has none. */
    @Override
    public InputStream getResource(String name) {
        if (jar == null || !jar.isFile()) {
            return loader == null ? null : loader.getResourceAsStream(name);
        }
        try (JarFile file = new JarFile(jar)) {
            var entry = file.getJarEntry(name);
            return entry == null ? null : new ByteArrayInputStream(file.getInputStream(entry).readAllBytes());
        } catch (IOException e) {
            return null;
        }
    }

    private File configFile() {
        return new File(dataFolder, "config.yml");
    }

    @Override
    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /** Reads config.yml of the data folder again, with the jar's config.yml as its defaults. */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(configFile());
        try (InputStream in = getResource("config.yml")) {
            if (in != null) {
                YamlConfiguration defaults = new YamlConfiguration();
                defaults.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                config.setDefaults(defaults);
            }
        } catch (IOException | InvalidConfigurationException e) {
            logger.log(Level.SEVERE, "The config.yml inside the jar of " + getName() + " is unreadable", e);
        }
    }

    @Override
    public void saveConfig() {
        try {
            getConfig().save(configFile());
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not write " + configFile(), e);
        }
    }

    /** Copies the jar's config.yml into the data folder unless one is there already. */
    public void saveDefaultConfig() {
        if (!configFile().exists()) {
            saveResource("config.yml", false);
        }
    }

    /** Copies a jar entry to the same path in the data folder; an existing file is kept unless replace is set. */
    public void saveResource(String path, boolean replace) {
        String name = path.replace('\\', '/');
        File target = new File(dataFolder, name);
        try (InputStream in = getResource(name)) {
            if (in == null) {
                throw new IllegalArgumentException("The jar of " + getName() + " has no entry " + name);
            }
            if (target.exists() && !replace) {
                logger.warning("Not copying " + name + ": " + target + " exists already");
                return;
            }
            Files.createDirectories(target.getAbsoluteFile().getParentFile().toPath());
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not copy " + name + " to " + target, e);
        }
    }
}
