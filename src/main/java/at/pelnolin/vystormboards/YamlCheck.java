/*
 * Tries to parse a YAML file and boils any parser error down to one line with its position, and
 * copies a broken file aside under a timestamped name before it is overwritten.
 */
package at.pelnolin.vystormboards;

import java.io.IOException;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/** Names the line of a broken YAML file and keeps a copy of it before it is rewritten. */
final class YamlCheck {
    // The position mark in the parser message, e.g. "line 3, column 1".
    private static final java.util.regex.Pattern MARK =
            java.util.regex.Pattern.compile("line (\\d+), column (\\d+)");

    private YamlCheck() {}

    /** Why the file cannot be read, "line 4, column 19: missing colon" or "unreadable: ...".
        Null for a readable file or one that does not exist yet. */
    static String problem(java.io.File file) {
        // A missing path or a directory reports no problem.
        if (file == null || !file.isFile()) return null;
        try {
            new YamlConfiguration().load(file);
            return null;
        } catch (InvalidConfigurationException invalid) {
            return describe(invalid.getMessage());
        } catch (IOException | RuntimeException unreadable) {
            return "unreadable: " + unreadable.getMessage();
        }
    }

    /** One line of the cause and, when the reader anchored it, its line and column. */
    static String describe(String message) {
        if (message == null || message.isBlank()) return "invalid YAML";
        java.util.regex.Matcher mark = MARK.matcher(message);
        String where = null;
        int at = -1;
        // The last mark wins, and only the text before it is searched for the cause.
        while (mark.find()) {
            where = "line " + mark.group(1) + ", column " + mark.group(2);
            at = mark.start();
        }
        String problem = null;
        String[] lines = (at < 0 ? message : message.substring(0, at)).split("\\R");
        for (String line : lines) {
            String text = line.strip();
            // Skip the quoted source snippet (indented) and the note under it.
            if (!text.isEmpty() && !line.startsWith(" ")
                    && !text.equals("^") && !text.startsWith("in '")) problem = text;
        }
        // Falls back to the first line when every line was filtered out.
        if (problem == null)
            problem = lines.length > 0 && !lines[0].isBlank() ? lines[0].strip() : "invalid YAML";
        return where == null ? problem : where + ": " + problem;
    }

    /** Stash the broken file next to itself so the bytes stay recoverable. */
    static java.io.File backup(java.io.File file, Logger log) throws IOException {
        // The stamp has one-second resolution, so with REPLACE_EXISTING a second backup in the
        // same second overwrites the first.
        String stamp = java.time.LocalDateTime.now().format(
                java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        java.io.File copy = new java.io.File(file.getParentFile(),
                file.getName() + ".broken-" + stamp);
        // COPY_ATTRIBUTES carries attributes such as the modification time over to the copy.
        java.nio.file.Files.copy(file.toPath(), copy.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                java.nio.file.StandardCopyOption.COPY_ATTRIBUTES);
        if (log != null) log.warning(file.getName() + " had a YAML error; the old file was copied to "
                + copy.getName() + " before it was written again.");
        return copy;
    }
}
