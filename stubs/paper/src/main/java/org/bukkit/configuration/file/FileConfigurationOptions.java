// Stand-in for the Paper API: org.bukkit.configuration.file.FileConfigurationOptions, header and footer lines.
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.bukkit.configuration.ConfigurationOptions;

public class FileConfigurationOptions extends ConfigurationOptions {
    private List<String> header = List.of();
    private List<String> footer = List.of();

    protected FileConfigurationOptions(FileConfiguration configuration) {
        super(configuration);
    }

    /** The lines written as "# line" above the content (a null line is a blank one). */
    public List<String> getHeader() {
        return header;
    }

    public FileConfigurationOptions setHeader(List<String> value) {
        header = value == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(value));
        return this;
    }

    /** The lines written as "# line" after the content. */
    public List<String> getFooter() {
        return footer;
    }

    public FileConfigurationOptions setFooter(List<String> value) {
        footer = value == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(value));
        return this;
    }
}
