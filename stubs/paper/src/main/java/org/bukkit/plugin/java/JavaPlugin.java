// Stand-in for the Paper API: org.bukkit.plugin.java.JavaPlugin, the base class of a plugin in a jar.
package org.bukkit.plugin.java;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** The server constructs it, calls {@link #init}, then {@link #onLoad()}, and enables it with setEnabled(true). */
public abstract class JavaPlugin implements Plugin {
    private static final Map<ClassLoader, JavaPlugin> BY_LOADER = new ConcurrentHashMap<>();

    private boolean enabled;
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private File file;
    private ClassLoader classLoader;
    private File configFile;
    private FileConfiguration config;
    private Logger logger;

    public JavaPlugin() {
    }

    /** Called by the server's loader right after constructing the plugin. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, File file,
            ClassLoader classLoader) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.file = file;
        this.classLoader = classLoader;
        this.configFile = new File(dataFolder, "config.yml");
        this.logger = Logger.getLogger(description.getName());
        if (classLoader != null) {
            BY_LOADER.put(classLoader, this);
        }
    }

    /** Forgets the plugin for {@link #getPlugin(Class)}; the server calls it when it drops the plugin. */
    public static void forget(JavaPlugin plugin) {
        BY_LOADER.values().remove(plugin);
    }

    /** Changes the state, calling {@link #onEnable()} or {@link #onDisable()}. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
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
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public String getName() {
        return description.getName();
    }

    /** A logger named after the plugin; the server formats its records. */
    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            config.setDefaults(YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        }
    }

    @Override
    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, e);
        }
    }

    public void saveDefaultConfig() {
        if (!configFile.exists()) {
            saveResource("config.yml", false);
        }
    }

    /** IllegalArgumentException when the jar lacks the resource; an existing file is kept (with a warning). */
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        resourcePath = resourcePath.replace('\\', '/');
        InputStream in = getResource(resourcePath);
        if (in == null) {
            throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found in "
                    + file);
        }
        File outFile = new File(dataFolder, resourcePath);
        try (in) {
            if (outFile.exists() && !replace) {
                logger.warning("Could not save " + outFile.getName() + " to " + outFile + " because "
                        + outFile.getName() + " already exists.");
                return;
            }
            Files.createDirectories(outFile.getParentFile().toPath());
            Files.copy(in, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + outFile.getName() + " to " + outFile, e);
        }
    }

    /** A resource of this plugin's own jar (not of other plugins or the server), or null. */
    @Override
    public InputStream getResource(String filename) {
        if (file != null && file.isFile()) {
            try (JarFile jar = new JarFile(file)) {
                JarEntry entry = jar.getJarEntry(filename);
                return entry == null ? null : new ByteArrayInputStream(jar.getInputStream(entry).readAllBytes());
            } catch (IOException e) {
                return null;
            }
        }
        return classLoader == null ? null : classLoader.getResourceAsStream(filename);
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }
}
