/*
 * Writes a jar for each named plugin from its compiled classes into the folder's plugins
 * directory, then starts StandInServer there. It gives the server a print stream that records
 * everything printed and also echoes it to System.out. Tests call run with console lines; run
 * returns the part of the recorded log that appeared while those lines ran. data and read give
 * access to the plugin's files, and close stops the server, so each try-with-resources block owns
 * one server. The named jars are rewritten on each start, so a restart on the same folder loads
 * the same plugins.
 */
package at.pelnolin.vystormboards;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import standin.paper.StandInServer;

/**
 * The stand-in server started in-process on a folder, with the plugin and the stand-in plugins put into
 * its plugins/ folder as jars made from their compiled classes, as a server admin installs them.
 */
final class TestServer implements AutoCloseable {
    /**
     * Default plugin set for start(folder); each name is looked up in CLASSES to find its classes.
     */
    static final List<String> ALL = List.of("VystormBoards", "VystormCore", "PlaceholderAPI", "VystormMinigames");
    /**
     * These relative paths resolve against the working directory of the test run.
     */
    private static final Map<String, Path> CLASSES = Map.of(
            "VystormBoards", Path.of("target/classes"),
            "VystormCore", Path.of("../stubs/core/target/classes"),
            "PlaceholderAPI", Path.of("../stubs/placeholderapi/target/classes"),
            "VystormMinigames", Path.of("../stubs/minigames/target/classes"));

    final Path folder;
    /**
     * The whole log since start. Writes and reads lock on this buffer, so output() returns a
     * consistent snapshot even while the server prints.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final StandInServer server;

    private TestServer(Path folder, List<String> plugins) throws IOException {
        this.folder = folder;
        Files.createDirectories(folder.resolve("plugins"));
        for (String plugin : plugins) {
            jar(CLASSES.get(plugin), folder.resolve("plugins/" + plugin + ".jar"));
        }
        // Copies each byte into the buffer and to System.out. The UTF-8 PrintStream around it
        // writes encoded bytes, which output() decodes back as UTF-8.
        OutputStream both = new OutputStream() {
            @Override public void write(int b) {
                synchronized (output) { output.write(b); }
                System.out.write(b);
            }
        };
        server = StandInServer.start(folder, new PrintStream(both, true, StandardCharsets.UTF_8));
    }

    static TestServer start(Path folder) throws IOException {
        return new TestServer(folder, ALL);
    }

    static TestServer start(Path folder, List<String> plugins) throws IOException {
        return new TestServer(folder, plugins);
    }

    /** Runs the console lines one after another and returns what the server printed meanwhile. */
    String run(String... lines) {
        // Marks the log length before the lines; the substring from that mark is what the lines
        // printed.
        int from = output().length();
        for (String line : lines) server.run(line);
        return output().substring(from);
    }

    String output() {
        synchronized (output) { return output.toString(StandardCharsets.UTF_8); }
    }

    Path data(String file) {
        return folder.resolve("plugins/VystormBoards/" + file);
    }

    /**
     * Turns the checked exception into an unchecked one, so tests can read inline and a missing
     * file fails the test.
     */
    String read(String file) {
        try {
            return Files.readString(data(file));
        } catch (IOException missing) {
            throw new UncheckedIOException(missing);
        }
    }

    @Override
    public void close() {
        server.stop();
    }

    /**
     * Each regular file under classes becomes an entry named by its path relative to that folder,
     * with forward slashes, so the jar keeps the folder's layout.
     */
    private static void jar(Path classes, Path jar) throws IOException {
        try (var out = new JarOutputStream(Files.newOutputStream(jar)); Stream<Path> files = Files.walk(classes)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                out.putNextEntry(new JarEntry(classes.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, out);
                out.closeEntry();
            }
        }
    }
}
