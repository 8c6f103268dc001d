// Stand-in for the Paper API: org.bukkit.configuration.file.FileConfigurationOptions, the header lines.
package org.bukkit.configuration.file;

import java.util.List;
import org.bukkit.configuration.ConfigurationOptions;

public class FileConfigurationOptions extends ConfigurationOptions {
    private List<String> header = List.of();

    /** The lines written as "# line" comments above the values. */
    public List<String> getHeader() {
        return header;
    }

    public FileConfigurationOptions setHeader(List<String> lines) {
        header = lines == null ? List.of() : List.copyOf(lines);
        return this;
    }
}
