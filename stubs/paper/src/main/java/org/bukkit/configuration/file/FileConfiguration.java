// Stand-in for the Paper API: org.bukkit.configuration.file.FileConfiguration, a configuration kept in files.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemoryConfiguration;

public abstract class FileConfiguration extends MemoryConfiguration {
    /** Writes {@link #saveToString()} to the file (UTF-8), creating its folders. */
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public abstract String saveToString();

    /** Replaces the contents with the file's (UTF-8); FileNotFoundException when it is missing. */
    public void load(File file) throws IOException, InvalidConfigurationException {
        try (FileInputStream in = new FileInputStream(file)) {
            loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Replaces the contents with what the reader gives, and closes it. */
    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringBuilder text = new StringBuilder();
        try (reader) {
            char[] buffer = new char[8192];
            for (int read; (read = reader.read(buffer)) != -1; ) {
                text.append(buffer, 0, read);
            }
        }
        loadFromString(text.toString());
    }

    /** Replaces the contents with the text's. */
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    @Override
    public FileConfigurationOptions options() {
        if (options == null) {
            options = new FileConfigurationOptions(this);
        }
        return (FileConfigurationOptions) options;
    }
}
