/*
 * Keeps, per viewer UUID and board name, a page index the viewer chose, and answers which page
 * each viewer sees. That is the pinned page while it is in range, otherwise the board's automatic
 * page for the given time. navigate and navigateFrom set or clear pins, and reconcile moves or
 * drops them when boards are redefined. A disabled instance ignores pins and holds none.
 */
package at.pelnolin.vystormboards;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/** Tracks which page each viewer has pinned on a board by navigating. */
final class PageNavigation {

    /**
     * Inner maps are keyed by board.name as stored; reconcile looks those keys up in lowercased
     * form.
     */
    private final Map<UUID, Map<String, Integer>> selections = new HashMap<>();
    private boolean off;

    boolean enabled() { return !off; }

    /** Turning navigation off forgets every selection, so re-enabling always starts with the automatic page. */
    void enabled(boolean on) { off = !on; if (off) selections.clear(); }

    /** The page this viewer currently sees. Without navigation it is always the automatic page. */
    int page(Board board, UUID viewer, long now) {
        if (off) return board.page(now);
        Map<String, Integer> selected = selections.get(viewer);
        Integer pinned = selected == null ? null : selected.get(board.name);
        // A pin past the page count, left over after a board shrank, is removed lazily here, and
        // the automatic page is used instead.
        if (pinned != null && pinned < board.pages.size()) return pinned;
        if (pinned != null) selected.remove(board.name);
        return board.page(now);
    }

    /** One navigation step; false when nothing may move. */
    boolean navigate(Board board, UUID viewer, String action, long now) {
        return navigateFrom(board, viewer, action, page(board, viewer, now));
    }

    /** Step from a caller-supplied current page. */
    boolean navigateFrom(Board board, UUID viewer, String action, int current) {
        if (off || viewer == null || board.pages.isEmpty()) return false;
        // "auto" removes the pin and returns true even when none was set; a viewer left with no
        // pins is dropped entirely.
        if (action.equals("auto")) {
            Map<String, Integer> selected = selections.get(viewer);
            if (selected != null) {
                selected.remove(board.name);
                if (selected.isEmpty()) selections.remove(viewer);
            }
            return true;
        }
        int target;
        switch (action) {
            // Steps wrap around: with 3 pages, next from 2 gives 0, and previous from 0 gives
            // floorMod(-1, 3) = 2.
            case "next" -> target = (current + 1) % board.pages.size();
            case "previous" -> target = Math.floorMod(current - 1, board.pages.size());
            default -> {
                try {
                    // Page numbers are one-based: "1" pins the first page, while "0", a value
                    // above the page count and non-numbers are refused.
                    target = Integer.parseInt(action) - 1;
                } catch (NumberFormatException invalid) {
                    return false;
                }
                if (target < 0 || target >= board.pages.size()) return false;
            }
        }
        selections.computeIfAbsent(viewer, id -> new HashMap<>()).put(board.name, target);
        return true;
    }

    /** Forgets every page this viewer has pinned. */
    void forget(UUID viewer) { selections.remove(viewer); }

    /**
     * When a board was redefined, a pinned page follows its content to its new position. Selections for boards or
     * pages that no longer exist are dropped.
     */
    void reconcile(Map<String, Board> previous, Map<String, Board> layouts) {
        selections.values().forEach(pages -> pages.entrySet().removeIf(entry -> {
            Board board = layouts.get(entry.getKey().toLowerCase(Locale.ROOT));
            if (board == null) return true;
            Board old = previous == null ? null : previous.get(entry.getKey().toLowerCase(Locale.ROOT));
            int index = entry.getValue();
            // A pin moves only when its old page was valid and that index now lies past the end or
            // holds different content; it then follows the first equal page. Example: old pages
            // [A,B,C] pinned at 1 (B) and new pages [B,C]: index 1 now holds C, B sits at 0, so
            // the pin becomes 0.
            if (old != null && index < old.pages.size()
                    && (index >= board.pages.size() || !old.pages.get(index).equals(board.pages.get(index)))) {
                int moved = board.pages.indexOf(old.pages.get(index));
                if (moved >= 0) entry.setValue(moved);
            }
            // When the content was not found the index stays as it was and is dropped only if it
            // is now out of range.
            return entry.getValue() >= board.pages.size();
        }));
        // Viewers left with no pins at all are removed.
        selections.values().removeIf(Map::isEmpty);
    }

    void clear() { selections.clear(); }
}
