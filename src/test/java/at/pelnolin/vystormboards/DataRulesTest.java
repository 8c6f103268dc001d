/*
 * Checks, without a server, the pieces the plugin's start, reload and data files rely on.
 * YamlCheck turns parser errors into "line, column: reason" text, and readStrict tells a missing
 * file from a broken one. Feature.Switches are read from config.yml, and ClickCooldowns handles
 * expiry, saving and pruning. Times given to ClickCooldowns are milliseconds and durations are
 * seconds.
 */
package at.pelnolin.vystormboards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the start, reload and data files rest on: YAML checks, feature switches and click cooldowns. */
class DataRulesTest {
    @TempDir Path dir;

    @Test
    void yamlProblemsNameTheirLine() throws IOException {
        // A missing file and a directory both give null, so neither counts as broken YAML.
        assertNull(YamlCheck.problem(dir.resolve("missing.yml").toFile()));
        assertNull(YamlCheck.problem(dir.toFile()));
        Path file = dir.resolve("boards.yml");
        Files.writeString(file, "boards:\n  a:\n    width: [2\n    height: 1\n");
        assertEquals("line 4, column 11: expected ',' or ']', but got :", YamlCheck.problem(file.toFile()));
        Files.writeString(file, "boards: {}\n");
        assertNull(YamlCheck.problem(file.toFile()));
        // describe gives "invalid YAML" for null or blank text and keeps a one-line message as it
        // is; of several lines it keeps the first, trimmed.
        assertEquals("invalid YAML", YamlCheck.describe(null));
        assertEquals("invalid YAML", YamlCheck.describe(" "));
        assertEquals("mapping values are not allowed here", YamlCheck.describe("mapping values are not allowed here"));
        assertEquals("x", YamlCheck.describe("  x\n  y"));
    }

    @Test
    void strictReadsTellMissingFromBroken() throws Exception {
        // A missing file reads as an empty configuration instead of throwing.
        assertTrue(BoardsPlugin.readStrict(dir.resolve("none.yml").toFile()).getKeys(true).isEmpty());
        File broken = dir.resolve("polls.yml").toFile();
        Files.writeString(broken.toPath(), "polls: [\n");
        var thrown = assertThrows(InvalidConfigurationException.class, () -> BoardsPlugin.readStrict(broken));
        assertTrue(YamlCheck.describe(thrown.getMessage()).startsWith("line 2, column 1: "));
    }

    @Test
    void switchesReadFromConfig() throws Exception {
        // With no config nothing is switched off.
        assertEquals(Feature.Switches.without(), Feature.Switches.read(null));
        var config = new YamlConfiguration();
        // The switches come either from a bare boolean, as placeholderapi, or from an enabled key
        // under a section, as boards.enabled.
        config.loadFromString("boards:\n  enabled: false\nplaceholderapi: false\npolls:\n  allow-change: maybe\n");
        var switches = Feature.Switches.read(config);
        assertFalse(switches.on(Feature.BOARDS));
        assertTrue(switches.on(Feature.VOTE_CHANGE), "a value that is no boolean leaves the feature on");
        // Equality and hash code ignore the order in which features are listed.
        assertEquals(Feature.Switches.without(Feature.PLACEHOLDERAPI, Feature.BOARDS), switches);
        assertEquals(Feature.Switches.without(Feature.BOARDS, Feature.PLACEHOLDERAPI).hashCode(), switches.hashCode());
        // The set that off() returns can be added to, and doing so leaves on(TEXT) true.
        switches.off().add(Feature.TEXT);
        assertTrue(switches.on(Feature.TEXT));
        // Every switch ships on in config.yml and has its name and help in lang/en.yml.
        var shipped = resource("config.yml");
        var lang = resource("lang/en.yml");
        for (Feature feature : Feature.values()) {
            assertEquals(Boolean.TRUE, shipped.get(feature.path), feature.path);
            assertTrue(lang.getString(feature.label()) != null && lang.getString(feature.description()) != null,
                    feature.name());
        }
    }

    private static YamlConfiguration resource(String name) {
        return YamlConfiguration.loadConfiguration(new File("target/classes/" + name));
    }

    @Test
    void cooldownsExpireAndSurviveSaving() throws Exception {
        UUID a = UUID.randomUUID(), b = UUID.randomUUID();
        var cooldowns = new ClickCooldowns();
        // A zero-second cooldown is not recorded and leaves nothing to save.
        cooldowns.start(a, "k", 0, 0);
        assertFalse(cooldowns.dirty() || cooldowns.tracks(a));
        cooldowns.start(a, "k", 0, 60);
        assertTrue(cooldowns.dirty());
        assertEquals(60, cooldowns.remaining(a, "k", 0));
        // Remaining seconds round up. At 58,999 ms, 1,001 ms are left, shown as 2; at 59,000 it is
        // exactly 1, and at 60,000 the cooldown is over.
        assertEquals(2, cooldowns.remaining(a, "k", 58_999));
        assertEquals(1, cooldowns.remaining(a, "k", 59_000));
        assertEquals(0, cooldowns.remaining(a, "k", 60_000));
        // B's cooldown ends at 2,000 ms, long before the save at 30,000.
        cooldowns.start(b, "k", 1_000, 1);
        var saved = new YamlConfiguration();
        // Appends a key that is no UUID and a UUID holding a plain number; after those two are
        // subtracted, only a is left.
        saved.loadFromString(cooldowns.save(30_000).saveToString() + "not-a-player:\n  k: 99999\n" + UUID.randomUUID() + ": 5\n");
        assertEquals(1, saved.getKeys(false).size() - 2, "the expired cooldown of b is not saved");
        var read = new ClickCooldowns();
        // Loading passes over the two foreign keys, marks nothing dirty and keeps a's 30 seconds
        // left at 30,000 ms.
        read.load(saved, 30_000);
        assertFalse(read.dirty());
        assertEquals(30, read.remaining(a, "k", 30_000));
        assertFalse(read.tracks(b));
        // A load at 60,000 ms, the moment a's cooldown ends, drops it.
        read.load(saved, 60_000);
        assertFalse(read.tracks(a), "cooldowns expired by the time of loading are dropped");
        // start prunes every player's expired cooldowns, at most once a minute.
        cooldowns.start(a, "j", 30_000, 1);
        assertTrue(cooldowns.tracks(b));
        cooldowns.start(a, "j", 60_000, 1);
        assertFalse(cooldowns.tracks(b));
        // Pruning a alone drops k, which ended at 60,000, and j, which ended at 61,000, so a is no
        // longer tracked.
        cooldowns.prune(a, 61_000);
        assertFalse(cooldowns.tracks(a));
    }
}
