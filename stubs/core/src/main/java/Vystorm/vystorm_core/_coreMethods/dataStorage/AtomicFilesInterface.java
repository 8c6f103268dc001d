// Stand-in for Vystorm Core: AtomicFilesInterface, file writes through a temporary file and an atomic move.
package Vystorm.vystorm_core._coreMethods.dataStorage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.bukkit.configuration.file.YamlConfiguration;

public interface AtomicFilesInterface {
    default void write(Path path, YamlConfiguration document) throws IOException {
        write(path, document.saveToString().getBytes(StandardCharsets.UTF_8));
    }

    /** Writes a temporary file beside the target, then moves it over the target in one step. */
    default void write(Path path, byte[] bytes) throws IOException {
        Path folder = path.toAbsolutePath().getParent();
        Files.createDirectories(folder);
        Path temporary = Files.createTempFile(folder, path.getFileName() + ".", ".tmp");
        try {
            Files.write(temporary, bytes);
            Files.move(temporary, path, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }
}
