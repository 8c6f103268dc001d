// Stand-in for the Paper API: org.bukkit.configuration.file.FileConfiguration, a configuration kept in files.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemoryConfiguration;

public abstract class FileConfiguration extends MemoryConfiguration {
    private final FileConfigurationOptions options = new FileConfigurationOptions();

    @Override
    public FileConfigurationOptions options() {
        return options;
    }

    /** Writes the text of {@link #saveToString()} as UTF-8, making missing folders. */
    public void save(File file) throws IOException {
        File folder = file.getAbsoluteFile().getParentFile();
        if (folder != null) {
            Files.createDirectories(folder.toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public abstract String saveToString();

    /** Replaces the contents with the file's (UTF-8); an IOException when it cannot be read. */
    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** Replaces the contents with those of the text. */
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;
}
