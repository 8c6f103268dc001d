/*
 * Holds an editable copy of one board from a boards YAML document and writes it back only if the
 * stored board is still unchanged. The constructor splits the board section into a fixed element
 * list and per-page element lists. Editing methods change those lists or the section's "clicks"
 * list. board() copies the lists back into the section before each read, yaml() or save(). Clicks
 * store 1-based page numbers while methods take 0-based indexes, so page edits go through remap to
 * keep click pages and navigate targets pointing at the same pages.
 */
package at.pelnolin.vystormboards;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.IntUnaryOperator;
import java.util.stream.Stream;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

final class BoardDraft {
    final String name;
    /**
     * original is the board snapshot at load, compared in save() to detect edits made elsewhere;
     * initialDraft is the serialized document after loading, used by changed().
     */
    private final String original, initialDraft; private final YamlConfiguration document; private final ConfigurationSection section;

    /**
     * Result of save(): CONFLICT when the stored board differs from the loaded snapshot, FAILED on
     * read, parse or write errors.
     */
    enum Save { SAVED, CONFLICT, FAILED }
    private final List<Map<String,Object>> fixed = new ArrayList<>();
    private final List<List<Map<String,Object>>> pages = new ArrayList<>();

    BoardDraft(String requested, String yaml) throws Exception {
        document = new YamlConfiguration(); document.loadFromString(yaml);
        ConfigurationSection boards = document.getConfigurationSection("boards");
        // The board key is matched case-insensitively, so name takes the stored spelling; if
        // nothing matches, the requested text is kept and the section lookup below fails.
        name = boards == null ? requested : boards.getKeys(false).stream().filter(requested::equalsIgnoreCase).findFirst().orElse(requested);
        section = document.getConfigurationSection("boards." + name);
        if (section == null) throw new IllegalArgumentException("Unknown board");
        original = BoardsPlugin.boardSnapshot(section);
        section.getMapList("elements").forEach(element -> fixed.add(copy(element)));
        Object rawPages = section.get("pages");
        // A "pages" value that is not a list is rejected here, because getList below would quietly
        // return the empty default.
        if (rawPages != null && !(rawPages instanceof List)) throw new IllegalArgumentException("Invalid pages");
        for (Object rawPage : section.getList("pages", List.of())) {
            if (!(rawPage instanceof List<?> raw)) throw new IllegalArgumentException("Invalid page");
            List<Map<String,Object>> elements = new ArrayList<>();
            for (Object element : raw)
                if (element instanceof Map<?,?> map) elements.add(copy(map));
                else throw new IllegalArgumentException("Invalid element");
            pages.add(elements);
        }
        // A board always has at least one page, so count() is never zero.
        if (pages.isEmpty()) pages.add(new ArrayList<>());
        // Taken after the pages are written back, so this normalization alone does not make
        // changed() report true.
        initialDraft = yaml();
    }

    boolean changed() { return !initialDraft.equals(yaml()); }

    /**
     * Adds a clickable rectangle on a 0-based page. Example: on a 256-pixel-wide board a width of
     * 100 allows x up to 156. Targets for "navigate" are next, previous, auto or a page number
     * from 1 to count().
     */
    boolean area(int page, String action, String target, int x, int y, int width, int height) {
        Board board = board();
        if (page < 0 || page >= count() || x < 0 || y < 0 || width < 1 || height < 1 ||
            x > board.pixelWidth() - width || y > board.pixelHeight() - height) return false;
        boolean valid = switch (action) {
            case "vote" -> Polls.target(target) != null;
            case "guestbook" -> Guestbooks.ID.matcher(target).matches();
            case "navigate" -> List.of("next", "previous", "auto").contains(target) || target.matches("[1-9][0-9]?") && Integer.parseInt(target) <= count();
            default -> false;
        };
        if (!valid) return false;
        List<Map<?,?>> clicks = new ArrayList<>(section.getMapList("clicks"));
        // The action name is the key that holds the target, and the page is stored 1-based.
        clicks.add(Map.of("page", page + 1, action, target, "x", x, "y", y, "width", width, "height", height));
        section.set("clicks", clicks);
        return true;
    }

    private static Map<String,Object> copy(Map<?,?> map) { Map<String,Object> copy = new LinkedHashMap<>(); map.forEach((k,v) -> copy.put(k.toString(), v)); return copy; }
    int count() { return pages.size(); }
    /**
     * Out-of-range stored values are clamped to 1..3600 seconds, defaulting to 10.
     */
    int interval() { return Math.clamp(section.getInt("page-seconds", 10), 1, 3600); }
    void interval(int seconds) {
        if (seconds < 1 || seconds > 3600) throw new IllegalArgumentException();
        section.set("page-seconds", seconds);
    }
    /**
     * Returns unmodifiable copies, so callers cannot change the draft's maps through the result.
     */
    List<Map<String,Object>> elements(int page) { return items(page).stream().map(item -> Collections.unmodifiableMap(new LinkedHashMap<>(item))).toList(); }
    /**
     * A negative source appends an empty page. Otherwise it appends a copy of that page and
     * duplicates its clicks, at most 32 pages in all.
     */
    boolean addPage(int source) {
        if (pages.size() >= 32 || source >= pages.size()) return false;
        pages.add(source < 0 ? new ArrayList<>() : new ArrayList<>(pages.get(source).stream().map(BoardDraft::copy).toList()));
        if (source >= 0) {
            List<Map<?,?>> clicks = new ArrayList<>(section.getMapList("clicks"));
            for (Map<?,?> click : section.getMapList("clicks")) {
                if (number(click.get("page"), 0) != source + 1) continue;
                // count() already includes the new page, so it is the new page's 1-based number.
                Map<String,Object> copy = copy(click); copy.put("page", count());
                if (copy.containsKey("id")) copy.put("id", UUID.randomUUID().toString());
                // A click on the source page that navigates to that same page is pointed at the
                // copy instead.
                if (number(click.get("navigate"), 0) == source + 1) copy.put("navigate", Integer.toString(count()));
                clicks.add(copy);
            }
            section.set("clicks", clicks);
        }
        return true;
    }
    /**
     * Index -2 selects the fixed element list rather than a page.
     */
    private List<Map<String,Object>> items(int page) { return page == -2 ? fixed : pages.get(page); }
    boolean text(int page, int element, String value) {
        // Text is limited to 240 code points and may not contain control characters.
        if (page < 0 && page != -2 || page >= count() || value == null || value.codePointCount(0, value.length()) > 240 || value.codePoints().anyMatch(Character::isISOControl)) return false;
        List<Map<String,Object>> current = items(page);
        if (element < 0) {
            if (current.size() >= 45) return false;
            // Example: a height of 1 gives 128 pixels, so the rows tried are y = 8, 30, 52, 74 and
            // 96; a sixth row at 118 would end at 140.
            int height = Math.clamp(section.getInt("height", 1), 1, 16) * Geometry.TILE;
            for (int y = 8; y + 22 <= height; y += 22) {
                int row = y;
                // Items without a type count as text, and a missing size counts as 18 for overlap.
                boolean collision = Stream.concat(fixed.stream(), current.stream()).anyMatch(item -> "text".equalsIgnoreCase(Objects.toString(item.getOrDefault("type", "text"))) &&
                    number(item.get("y"), 0) < row + 22 && number(item.get("y"), 0) + number(item.get("size"), 18) > row);
                if (!collision) { current.add(new LinkedHashMap<>(Map.of("type", "text", "text", value, "x", 8, "y", y, "size", 18, "color", "white"))); return true; }
            }
            return false;
        }
        if (element >= current.size() || !"text".equalsIgnoreCase(Objects.toString(current.get(element).getOrDefault("type", "text")))) return false;
        current.get(element).put("text", value); return true;
    }

    boolean moveText(int page, int element, int x, int y) {
        if (page != -2 && page < 0 || page >= count() || element < 0 || element >= items(page).size()) return false;
        Map<String,Object> item = items(page).get(element);
        if (!"text".equalsIgnoreCase(Objects.toString(item.getOrDefault("type", "text")))) return false;
        Board board = board();
        // The long cast keeps y plus size from overflowing int near Integer.MAX_VALUE.
        if (x < 0 || y < 0 || x >= board.pixelWidth() || y + (long) number(item.get("size"), 16) > board.pixelHeight()) return false;
        item.put("x", x); item.put("y", y); return true;
    }

    boolean removeElement(int page, int element) {
        if (page < 0 && page != -2 || page >= count() || element < 0 || element >= items(page).size()) return false;
        items(page).remove(element); return true;
    }

    boolean removePage(int page) {
        if (count() <= 1 || page < 0 || page >= count()) return false;
        // Example with four pages and page 1 removed: clicks on page 2 are dropped, and pages 3
        // and 4 become 2 and 3.
        remap(old -> old == page + 1 ? -1 : old > page + 1 ? old - 1 : old);
        pages.remove(page); return true;
    }
    boolean movePage(int page, int target) {
        if (page < 0 || target < 0 || page >= count() || target >= count()) return false;
        // Swaps the two 1-based numbers, e.g. page 0 and target 2 exchange 1 and 3.
        remap(old -> old == page + 1 ? target + 1 : old == target + 1 ? page + 1 : old);
        Collections.swap(pages, page, target); return true;
    }
    private void remap(IntUnaryOperator pageMapping) {
        List<Map<String,Object>> clicks = new ArrayList<>();
        for (Map<?,?> raw : section.getMapList("clicks")) {
            Map<String,Object> copy = copy(raw); int clickedPage = number(copy.get("page"), 0);
            // A mapping result below zero drops the click. Clicks with no valid page number are
            // kept unchanged.
            int next = clickedPage > 0 ? pageMapping.applyAsInt(clickedPage) : clickedPage; if (next < 0) continue; if (clickedPage > 0) copy.put("page", next);
            String navigate = Objects.toString(copy.get("navigate"), "").trim();
            if (navigate.matches("[1-9][0-9]*")) {
                int target = number(navigate, 0);
                // A digit string too long for int makes number return 0, which ends up here.
                if (target <= 0) throw new IllegalArgumentException("Invalid navigation target");
                // Named targets such as "next" skip this block and are kept; a numeric target that
                // maps below zero drops the click.
                target = pageMapping.applyAsInt(target); if (target < 0) continue; copy.put("navigate", Integer.toString(target));
            }
            clicks.add(copy);
        }
        section.set("clicks", clicks);
    }
    private static int number(Object value, int fallback) { try { return Integer.parseInt(Objects.toString(value, "").trim()); } catch (NumberFormatException ignored) { return fallback; } }
    /**
     * "elements" is written only when there are fixed elements or the key already exists, so
     * loading and saving does not add an empty list.
     */
    Board board() { section.set("pages", pages); if (!fixed.isEmpty() || section.contains("elements")) section.set("elements", fixed); return Board.read(name, section); }
    String yaml() { board(); return document.saveToString(); }
    Save save(AtomicFilesInterface files, Path yamlPath) {
        try {
            YamlConfiguration latest = BoardsPlugin.readStrict(yamlPath.toFile()); String path = "boards." + name;
            if (!Files.isRegularFile(yamlPath)) return Save.FAILED;
            // Any difference between the board now stored and the snapshot taken at load returns
            // CONFLICT without writing.
            if (!original.equals(BoardsPlugin.boardSnapshot(latest.getConfigurationSection(path)))) return Save.CONFLICT;
            // board() runs first so the section copied into the latest document holds the current
            // pages and elements.
            board(); latest.set(path, section); files.write(yamlPath, latest.saveToString().getBytes(StandardCharsets.UTF_8)); return Save.SAVED;
        } catch (IOException | InvalidConfigurationException failure) { return Save.FAILED; }
    }
}
