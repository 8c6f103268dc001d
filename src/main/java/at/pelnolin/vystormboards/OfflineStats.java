/*
 * Turns a statistic argument such as "MINE_BLOCK:DIAMOND_ORE" into the category and id under which
 * a saved stats JSON file stores it, then reads those counters for one player. key builds a Key,
 * folder picks the directory, and read looks up each requested Key inside the "stats" object of
 * that player's file. Untyped statistics go under minecraft:custom with a name from RENAMED or the
 * lowercased enum name. Block, item and entity statistics go under the category chosen by
 * category(). A missing file, a missing object or a non-numeric value leaves that key out of the
 * result rather than failing.
 */
package at.pelnolin.vystormboards;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.entity.EntityType;

/** Reads saved statistics for players who are currently offline. */
final class OfflineStats {

    private OfflineStats() {}

    /**
     * Pairs the JSON object name under "stats" with the entry inside it, both namespaced, e.g.
     * ("minecraft:mined", "minecraft:diamond_ore").
     */
    record Key(String category, String id) {}

    /**
     * Untyped statistics whose saved id differs from the lowercased enum name; the static block
     * fills it once, before any key call.
     */
    private static final Map<Statistic, String> RENAMED = new HashMap<>();
    static {
        rename("ARMOR_CLEANED", "clean_armor");
        rename("BANNER_CLEANED", "clean_banner");
        rename("DROP_COUNT", "drop");
        rename("CAKE_SLICES_EATEN", "eat_cake_slice");
        rename("ITEM_ENCHANTED", "enchant_item");
        rename("CAULDRON_FILLED", "fill_cauldron");
        rename("CAULDRON_USED", "use_cauldron");
        rename("DISPENSER_INSPECTED", "inspect_dispenser");
        rename("DROPPER_INSPECTED", "inspect_dropper");
        rename("HOPPER_INSPECTED", "inspect_hopper");
        rename("BEACON_INTERACTION", "interact_with_beacon");
        rename("BREWINGSTAND_INTERACTION", "interact_with_brewingstand");
        rename("CRAFTING_TABLE_INTERACTION", "interact_with_crafting_table");
        rename("FURNACE_INTERACTION", "interact_with_furnace");
        rename("CHEST_OPENED", "open_chest");
        rename("ENDERCHEST_OPENED", "open_enderchest");
        rename("SHULKER_BOX_OPENED", "open_shulker_box");
        rename("NOTEBLOCK_PLAYED", "play_noteblock");
        rename("NOTEBLOCK_TUNED", "tune_noteblock");
        rename("RECORD_PLAYED", "play_record");
        rename("PLAY_ONE_MINUTE", "play_time");
        rename("FLOWER_POTTED", "pot_flower");
        rename("TRAPPED_CHEST_TRIGGERED", "trigger_trapped_chest");
    }

    /**
     * valueOf throws IllegalArgumentException for a constant the server's Statistic enum lacks,
     * and that entry is skipped, so the table only holds statistics that exist.
     */
    private static void rename(String statistic, String id) {
        try { RENAMED.put(Statistic.valueOf(statistic), id); } catch (IllegalArgumentException ignored) {}
    }

    static Key key(String argument) {
        // The split limit of 2 keeps everything after the first colon together, so
        // "MINE_BLOCK:minecraft:stone" yields the material text "minecraft:stone".
        String[] parts = argument.split(":", 2);
        // An unknown statistic name throws IllegalArgumentException here rather than producing a
        // null.
        Statistic statistic = Statistic.valueOf(parts[0].trim().toUpperCase(Locale.ROOT));
        return switch (statistic.getType()) {
            // Example: PLAY_ONE_MINUTE maps through RENAMED to minecraft:play_time, while a
            // statistic not in RENAMED, such as JUMP, becomes minecraft:jump.
            case UNTYPED -> new Key("minecraft:custom", "minecraft:"
                    + RENAMED.getOrDefault(statistic, statistic.name().toLowerCase(Locale.ROOT)));
            case BLOCK, ITEM -> {
                // A missing second part and a name matchMaterial cannot resolve both end in the
                // same error below.
                Material material = parts.length < 2 ? null : Material.matchMaterial(parts[1].trim());
                if (material == null) {
                    throw new IllegalArgumentException(statistic + " needs a block or item, e.g. " + statistic
                            + ":DIAMOND_ORE");
                }
                yield new Key(category(statistic), material.getKey().toString());
            }
            case ENTITY -> {
                if (parts.length < 2) throw new IllegalArgumentException(statistic + " needs a mob, e.g. "
                        + statistic + ":ZOMBIE");
                // EntityType.valueOf throws IllegalArgumentException for an unknown mob name, so a
                // bad name is reported by the enum rather than by the message above.
                yield new Key(category(statistic), EntityType.valueOf(parts[1].trim().toUpperCase(Locale.ROOT))
                        .getKey().toString());
            }
        };
    }

    /**
     * Only these typed statistics have a known saved category; any other typed statistic throws
     * here, so key rejects it too.
     */
    private static String category(Statistic statistic) {
        String name = switch (statistic.name()) {
            case "MINE_BLOCK" -> "mined";
            case "BREAK_ITEM" -> "broken";
            case "CRAFT_ITEM" -> "crafted";
            case "USE_ITEM" -> "used";
            case "PICKUP" -> "picked_up";
            case "DROP" -> "dropped";
            case "KILL_ENTITY" -> "killed";
            case "ENTITY_KILLED_BY" -> "killed_by";
            default -> throw new IllegalArgumentException(
                    "Statistic " + statistic + " cannot be read from saved stats");
        };
        return "minecraft:" + name;
    }

    /** Prefers players/stats when that folder exists, otherwise stats. */
    static Path folder(Path worldFolder) {
        Path modern = worldFolder.resolve("players").resolve("stats");
        // Only the directory check decides: the fallback stats path is returned even when it does
        // not exist, and read then finds no file and returns an empty map.
        return Files.isDirectory(modern) ? modern : worldFolder.resolve("stats");
    }

    static Map<Key, Long> read(Path folder, UUID player, Collection<Key> keys) throws IOException {
        // The file is named by the UUID's standard dashed text plus ".json".
        Path file = folder.resolve(player + ".json");
        Map<Key, Long> values = new HashMap<>();
        // A player without a saved file yields an empty map, not an error.
        if (!Files.isRegularFile(file)) return values;
        JsonElement root;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(reader);
        } catch (RuntimeException broken) {
            throw new IOException("unreadable stats file " + file.getFileName() + ": " + broken.getMessage(), broken);
        }
        // Anything other than an object holding an object-valued "stats" member counts as no data.
        JsonObject stats = root.isJsonObject()
                && root.getAsJsonObject().get("stats") instanceof JsonObject object ? object : null;
        if (stats == null) return values;
        for (Key key : keys) {
            // A category that is absent or not an object skips that key.
            if (!(stats.get(key.category()) instanceof JsonObject category)) continue;
            JsonElement value = category.get(key.id());
            // Only numeric primitives are kept; getAsLong drops any fractional part.
            if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber())
                values.put(key, value.getAsLong());
        }
        return values;
    }
}
