/*
 * Lets administrators edit boards in game. Each editor gets a Session whose BoardDraft is read
 * from the boards file. Edits arrive from the native panel through change and handoff, or from a
 * 54-slot chest whose Holder maps slots to actions. Every dialog and deferred callback first calls
 * current(), which compares the Session object and its revision counter, so a callback from before
 * a later edit or a newer session does nothing. Previews draw a draft page onto one reserved map
 * per player; the reservations are capped at 256 and stored in editor-previews.yml beside the
 * boards file. Idle or quitting editors keep their changed drafts as checkpoints.
 */
package at.pelnolin.vystormboards;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStages;
import Vystorm.vystorm_core.compat.PlatformCompatInterface;
import Vystorm.vystorm_core.compat.dialog.DialogBody;
import Vystorm.vystorm_core.compat.dialog.DialogButton;
import Vystorm.vystorm_core.compat.dialog.DialogInput;
import Vystorm.vystorm_core.compat.dialog.DialogRequest;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.MapInitializeEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

/** In-game editor for admin changes to boards. */
final class BoardEditor implements Listener {
  /** Live editor state for one online administrator and one selected board. */
  static final class Session {
    /**
     * started is the last access time, refreshed by session(); revision counts edits and works as
     * a staleness token that callers capture before opening a dialog.
     */
    private final BoardDraft draft; private long started; private long revision;
    /**
     * revision starts at 0 for every new or resumed Session, so tokens from an older Session never
     * match even by number, because current() also compares identity.
     */
    Session(BoardDraft draft, long started) { this.draft = draft; this.started = started; }
    BoardDraft draft() { return draft; }
    long started() { return started; } long revision() { return revision; }
  }
  /** Lifecycle adapter for the optional native board panel. */
  interface PanelView { boolean open(Player player, int start); void forget(UUID player); void close(); }

  /**
   * file is the boards file that every new draft is read from and saved back to; previewFile sits
   * in the same directory.
   */
  private final BoardsPlugin plugin; private final API core; private final Path file, previewFile;
  /**
   * sessions holds live drafts; checkpoints keeps changed drafts after a timeout or quit until the
   * next open; previewIds keeps insertion order so inactiveReservation reuses the oldest inactive
   * reservation first; previews maps a map id to the renderer attached to it.
   */
  private final Map<UUID, Session> sessions = new HashMap<>(); private final Map<UUID, BoardDraft> checkpoints = new HashMap<>(); private final Map<UUID, Integer> previewIds = new LinkedHashMap<>(); private final Map<Integer, Preview> previews = new HashMap<>();
  /**
   * Set when the reservation file could not be read; preview() then always returns early, so the
   * file is kept as it is and never rewritten.
   */
  private boolean previewReadOnly;
  /**
   * Stays null until registerPanel succeeds and becomes null again in close(); every use checks
   * for null.
   */
  private PanelView panel;
  /**
   * Tag written into preview map items so issued() can find and remove them wherever they end up.
   */
  private static final NamespacedKey ISSUED = new NamespacedKey("vystormboards", "issued_preview");

  BoardEditor(BoardsPlugin plugin, API core, Path file) {
    this.plugin = plugin; this.core = core; this.file = file; previewFile = file.resolveSibling("editor-previews.yml");
    // A missing file just means there are no reservations yet; previews stay enabled.
    if (!Files.exists(previewFile)) return;
    try {
      YamlConfiguration y = new YamlConfiguration(); y.load(previewFile.toFile());
      // A file that exists but has no maps section is treated as damaged rather than as empty.
      ConfigurationSection ids = y.getConfigurationSection("maps"); if (ids == null) throw new IllegalArgumentException("missing maps");
      // Each key must parse as a UUID (UUID.fromString throws otherwise), and each value must be a
      // non-negative map id not already held by another owner; getInt returns -1 for a missing or
      // non-integer value.
      for (String id : ids.getKeys(false)) { int map = ids.getInt(id, -1); if (map < 0 || previewIds.containsValue(map)) throw new IllegalArgumentException("invalid map"); previewIds.put(UUID.fromString(id), map); }
      // The limit is checked after all entries are read, so an oversized file fails as a whole,
      // like any other bad entry.
      if (previewIds.size() > 256) throw new IllegalArgumentException("too many preview maps");
      // Maps that are not loaded yet give null here; attach ignores null, and the
      // MapInitializeEvent handler attaches them when they load.
      previewIds.forEach((uuid, id) -> attach(Bukkit.getMap(id), uuid));
    } catch (Exception failure) {
      // Any failure discards every entry read so far, so previews never run on a partial
      // reservation table.
      previewIds.clear(); previewReadOnly = true;
      plugin.getLogger().warning("Preview map data retained; previews disabled: " + failure.getMessage());
    }
  }

  /**
   * The permission is checked on every access, so an editor who loses it can no longer reach the
   * session, but the session is not deleted.
   */
  private boolean allowed(Player p) { return p.isOnline() && p.hasPermission("vystormboards.admin"); }
  /**
   * Returns the live session and counts the call as activity; returns null without permission or
   * without a session.
   */
  Session session(Player p) {
    Session s = sessions.get(p.getUniqueId());
    if (!allowed(p) || s == null) return null;
    long now = System.currentTimeMillis();
    // 1_800_000 ms is 30 idle minutes. A call at started + 1_800_001 moves a changed draft into
    // checkpoints, drops an unchanged one, and returns null.
    if (now - s.started() > 1_800_000) { checkpoint(p); return null; }
    // Refreshing here means every current() check from a dialog also keeps the session alive.
    s.started = now; return s;
  }
  /** Best-effort; the chest editor remains available if the panel fails to load. */
  void registerPanel() { try { panel = BoardEditorPanel.register(plugin, core.gui().panels(), this); } catch (RuntimeException failure) { plugin.getLogger().fine("Board panel unavailable; using chest editor: " + failure); } }
  /**
   * True only while the plugin is enabled, the player still holds exactly this Session object, and
   * no edit has raised its revision since the caller captured it.
   */
  boolean current(Player p, Session expected, long revision) { return expected != null && plugin.isEnabled() && session(p) == expected && expected.revision == revision; }
  /** Applies one panel edit to the session draft; returns whether it changed. */
  boolean change(Player p, Session expected, long revision, String operation, int page, int element, Object value) { if (!current(p, expected, revision)) return false; BoardDraft draft = expected.draft(); if (page < 0 || page >= draft.count()) return false; boolean changed; try { changed = switch (operation) { case "add-page" -> draft.addPage(-1); case "duplicate" -> draft.addPage(page); case "earlier" -> draft.movePage(page, page - 1); case "later" -> draft.movePage(page, page + 1); case "remove-page" -> draft.removePage(page); case "interval" -> { double seconds = ((Number) value).doubleValue(); if (!Double.isFinite(seconds) || seconds != Math.rint(seconds)) yield false; draft.interval((int) seconds); yield true; } case "add-text" -> draft.text(page, -1, (String) value); case "text" -> element >= 0 && draft.text(page, element, (String) value); case "remove-element" -> draft.removeElement(page, element); default -> false; }; } catch (IllegalArgumentException invalid) { return false; } if (changed) expected.revision++; return changed; }

  /** Runs a save, preview or discard requested from the panel. */
  void handoff(Player p, Session expected, long revision, String operation, int data) { if (!current(p, expected, revision)) return; switch (operation) { case "save" -> apply(p, expected); case "preview" -> { if (data >= 0 && data < expected.draft().count()) preview(p, expected.draft(), data); } case "discard" -> { sessions.remove(p.getUniqueId()); clearPreview(p.getUniqueId()); if (panel != null) panel.forget(p.getUniqueId()); } default -> {} } }

  /**
   * Resumes a checkpoint if there is one, or starts a named board, asking first when unsaved
   * changes would be replaced.
   */
  void open(Player p, String name) {
    // Calling session(p) first lets an expired session become a checkpoint before the lookup. A
    // found checkpoint then replaces any live session with a fresh Session at revision 0.
    if (!allowed(p)) return; session(p); BoardDraft saved = checkpoints.remove(p.getUniqueId()); if (saved != null) sessions.put(p.getUniqueId(), new Session(saved, System.currentTimeMillis()));
    // Without a name, only an existing session can be reopened; otherwise the usage text is sent.
    if (name == null) { if (session(p) != null) pages(p); else plugin.lang().send(p, "editor.usage"); return; }
    // Only a draft with unsaved changes leads to the switch dialog; an unchanged draft is replaced
    // by start without asking.
    Session previous = session(p); if (previous != null && previous.draft().changed()) {
      // Reopening the same board name, ignoring case, keeps the draft but raises the revision, so
      // dialogs opened earlier for it stop working.
      if (previous.draft().name.equalsIgnoreCase(name)) { previous.revision++; pages(p); return; }
      // Every choice below is checked against this captured revision, so an edit made while the
      // dialog is open makes all of its buttons do nothing.
      long revision = previous.revision(); Predicate<Player> valid = viewer -> current(viewer, previous, revision);
      // Resume and closing the dialog reopen the page list. Save continues to the new board
      // through plugin.edit only when apply succeeded. Discard starts the new board and drops the
      // old draft.
      plugin.choices(p, Component.text(previous.draft().name), List.of(DialogBody.plainMessage(plugin.lang().component(p,"qol.switch-board","current",previous.draft().name,"next",name))), List.of(
        plugin.choice(plugin.lang().component(p,"qol.resume"), () -> pages(p)), plugin.choice(plugin.lang().component(p,"editor.save"), () -> { if (valid.test(p) && apply(p, previous)) plugin.edit(p, name); }), plugin.choice(plugin.lang().component(p,"editor.discard"), () -> { if (valid.test(p)) start(p, name); })
      ), valid, () -> pages(p)); return;
    }
    // No live session or an unchanged draft: load the requested board directly.
    start(p, name);
  }
  /**
   * The draft is parsed before anything is replaced, so a missing board or unreadable file only
   * sends editor.unavailable and leaves the earlier session and preview alone. The warning above
   * 32 pages matches the limit at which openPanel falls back to the chest.
   */
  private void start(Player p, String name) { try { BoardDraft draft = new BoardDraft(name, Files.readString(file, StandardCharsets.UTF_8)); if (panel != null) panel.forget(p.getUniqueId()); clearPreview(p.getUniqueId()); sessions.put(p.getUniqueId(), new Session(draft, System.currentTimeMillis())); if (draft.count() > 32) plugin.lang().send(p,"editor-large","page",draft.name,"count",draft.count(),"limit",45); pages(p); } catch (Exception failure) { plugin.lang().send(p, "editor.unavailable"); } }
  /** Closes the chest and asks for one text value; reopens the chest on cancel. */
 private void prompt(Player p, int page, String key, String initial, Consumer<String> after) { Session expected = session(p); if (expected == null) return; long revision = expected.revision(); p.closeInventory(); plugin.input(p, "editor.title", "editor." + key, initial, page == -1 ? 4 : 240, after, () -> { if (current(p, expected, revision)) openChest(p, page); }, viewer -> current(viewer, expected, revision)); }

  /**
   * The panel is tried first; the chest is the fallback whenever the panel cannot show the draft.
   */
  private void pages(Player p) { if (!openPanel(p, -1)) openChest(p, -1); }
  /**
   * The fixed layer (-2) always opens in the chest; only real page indexes are passed to the
   * panel.
   */
  private void page(Player p, int page) { if (page == -2 || !openPanel(p, page)) openChest(p, page); }
  /**
   * Drafts over 32 pages, or with any page over 45 elements, always use the chest. Panel
   * exceptions are logged at fine level and count as not opened.
   */
  private boolean openPanel(Player p, int page) { Session s = session(p); if (s == null) return false; BoardDraft draft = s.draft(); if (draft.count() > 32 || IntStream.range(0, draft.count()).anyMatch(index -> draft.elements(index).size() > 45)) return false; if (panel == null) return false; try { return panel.open(p, page); } catch (RuntimeException failure) { plugin.getLogger().fine("Board panel failed; using chest editor: " + failure); return false; } }
  /** Opens the chest editor on the page list (-1) or on one page. */
  void openChest(Player p, int page) { if (page == -1) pagesChest(p); else pageChest(p, page); }
  private void pagesChest(Player p) { pagesChest(p, 0); }
  /**
   * Slots 0 to 44 show up to 45 pages starting at offset. For example, with 100 pages and offset
   * 45, slots 0 to 44 hold pages 46 to 90, and clicking one opens that page.
   */
  private void pagesChest(Player p, int offset) { Session s = session(p); if (s == null) return; BoardDraft d = s.draft(); Holder h = holder(p, s, plugin.lang().component(p,"editor.title")); for (int i = offset; i < Math.min(offset + 45, d.count()); i++) { int page = i; h.set(i - offset, item(Material.PAPER, plugin.lang().component(p,"editor.page","page",i + 1), plugin.lang().component(p,"editor.elements","count",d.elements(i).size())), viewer -> page(viewer, page)); }
    // The arrows in slots 46 and 48 move the window by 45 and appear only when an earlier or later
    // window exists.
    if (offset > 0) h.set(46, item(Material.ARROW, Component.text("←")), viewer -> pagesChest(viewer, offset - 45)); if (offset + 45 < d.count()) h.set(48, item(Material.ARROW, Component.text("→")), viewer -> pagesChest(viewer, offset + 45));
    // Bottom row: 45 adds a page, 47 opens the new-board dialog one tick after the chest closes,
    // 49 prompts for the interval, 50 opens the fixed layer, 51 saves and 53 discards after
    // confirmation. The discard confirmation goes through handoff with the captured revision, so
    // it is ignored if the session changed meanwhile. Interval parse and range errors are both
    // caught as RuntimeException.
    h.set(50, item(Material.PAINTING, plugin.lang().component(p,"editor-fixed")), viewer -> pageChest(viewer, -2)); h.set(45, item(p, Material.WRITABLE_BOOK, "add-page"), viewer -> { if (!d.addPage(-1)) plugin.lang().send(viewer, "editor.invalid"); pages(viewer); }); h.set(47, item(Material.ITEM_FRAME, plugin.lang().component(p,"new-board.title")), viewer -> { viewer.closeInventory(); Bukkit.getScheduler().runTask(plugin.owner(), () -> { if (viewer.isOnline()) plugin.openNewBoard(viewer); }); }); h.set(49, item(Material.CLOCK, plugin.lang().component(p,"editor.interval","seconds",d.interval())), viewer -> prompt(viewer, -1, "interval-prompt", Integer.toString(d.interval()), value -> { try { d.interval(Integer.parseInt(value.strip())); } catch (RuntimeException invalid) { plugin.lang().send(viewer, "editor.invalid"); } pages(viewer); })); h.set(51, item(p, Material.EMERALD, "save"), this::save); h.set(53, item(p, Material.BARRIER, "discard"), viewer -> { long revision = s.revision(); viewer.closeInventory(); plugin.choices(viewer, plugin.lang().component(viewer,"editor.discard"), List.of(DialogBody.plainMessage(plugin.lang().component(viewer,"panel.discard-confirm"))), List.of(plugin.choice(plugin.lang().component(viewer,"editor.discard"), () -> handoff(viewer, s, revision, "discard", -1))), candidate -> current(candidate, s, revision), () -> { if (current(viewer, s, revision)) pagesChest(viewer); }); }); p.openInventory(h.inventory); }
  private void pageChest(Player p, int page) { pageChest(p, page, 0); }
  /**
   * Page -2 is allowed as the fixed layer; any other index below 0 or past the last page returns
   * without opening anything. h.page and h.start let chestAction turn a slot back into a row (row
   * = start + slot), and h.elements records which slots hold elements. The oversize warning is
   * sent only for the first window.
   */
  private void pageChest(Player p, int page, int element) { Session s = session(p); if (s == null || page < 0 && page != -2 || page >= s.draft().count()) return; BoardDraft d = s.draft(); Holder h = holder(p, s, page == -2 ? plugin.lang().component(p, "editor-fixed") : plugin.lang().component(p, "editor.page", "page", page + 1)); h.page = page; h.start = element; List<Map<String, Object>> values = d.elements(page); if (element == 0 && values.size() > 45) plugin.lang().send(p, "editor-large", "page", page == -2 ? plugin.lang().plain(p, "editor-fixed") : plugin.lang().plain(p, "editor.page", "page", page + 1), "count", values.size(), "limit", 45); for (int i = element; i < Math.min(element + 45, values.size()); i++) { Map<String, Object> value = values.get(i); String type = Objects.toString(value.getOrDefault("type", "text")); h.inventory.setItem(i - element, item(type.equalsIgnoreCase("text") ? Material.NAME_TAG : Material.PAINTING, Component.text(type), Component.text(Objects.toString(value.getOrDefault("text", value.getOrDefault("file", "")))), plugin.lang().component(p, "editor.element-hint"))); h.elements.add(i - element); }
    // Back (45), add text (46) and save (52) are always present. Page actions in 47 to 51 and the
    // area presets in 53 exist only for real pages. When a page has more than 45 elements, slots
    // 48 and 49 are set again as window arrows. The right arrow stops at the last window start:
    // with 100 elements, (99 / 45) * 45 = 90.
    h.set(45, item(p, Material.ARROW, "back"), this::pages); h.set(46, item(p, Material.NAME_TAG, "add-text"), viewer -> prompt(viewer, page, "text-prompt", "", value -> { if (!d.text(page, -1, value)) plugin.lang().send(viewer, "editor-no-row"); page(viewer, page); })); if (page >= 0) { h.set(47, item(p, Material.PAPER, "duplicate"), viewer -> { if (!d.addPage(page)) plugin.lang().send(viewer, "editor.invalid"); pages(viewer); }); h.set(48, item(p, Material.ARROW, "earlier"), viewer -> { d.movePage(page, page - 1); pages(viewer); }); h.set(49, item(p, Material.ARROW, "later"), viewer -> { d.movePage(page, page + 1); pages(viewer); }); h.set(50, item(p, Material.BARRIER, "remove-page"), viewer -> { if (!d.removePage(page)) plugin.lang().send(viewer, "editor.invalid"); pages(viewer); }); h.set(51, item(p, Material.FILLED_MAP, "preview"), viewer -> preview(viewer, d, page)); h.set(53, item(Material.STONE_BUTTON, plugin.lang().component(p,"qol.areas")), viewer -> { List<DialogButton> buttons = List.of("vote","guestbook","navigate").stream().map(id -> plugin.choice(plugin.lang().component(viewer,"qol."+id), () -> area(viewer, s, page, id))).toList(); viewer.closeInventory(); plugin.choices(viewer, plugin.lang().component(viewer,"qol.areas"), List.of(), buttons, candidate -> session(candidate) == s, () -> page(viewer, page)); }); } if (values.size() > 45) { h.set(48, item(Material.ARROW, Component.text("←")), viewer -> pageChest(viewer, page, Math.max(0, element - 45))); h.set(49, item(Material.ARROW, Component.text("→")), viewer -> pageChest(viewer, page, Math.min((values.size() - 1) / 45 * 45, element + 45))); } h.set(52, item(p, Material.EMERALD, "save"), this::save); p.openInventory(h.inventory); }
    /** Asks for new X/Y coordinates of one text element. */
    void moveText(Player p, Session expected, int page, int element) { long revision = expected.revision(); if (!current(p, expected, revision)) return; Map<String, Object> value = expected.draft().elements(page).get(element); List<DialogInput> fields = List.of("x", "y").stream().map(name -> DialogInput.text(name, Component.text(name)).initial(Objects.toString(value.getOrDefault(name, 0))).maxLength(4).build()).toList(); DialogButton apply = new DialogButton(plugin.lang().component(p,"new-board.apply"), (viewer, response) -> { if (!current(viewer, expected, revision)) return; try { if (expected.draft().moveText(page, element, Integer.parseInt(response.getText("x")), Integer.parseInt(response.getText("y")))) expected.revision++; else plugin.lang().send(viewer,"editor.invalid"); } catch (NumberFormatException invalid) { plugin.lang().send(viewer,"editor.invalid"); } page(viewer, page); }); core.dialogs().open(plugin.owner(), p, new DialogRequest(Component.text("X / Y"), List.of(), new ArrayList<>(fields), List.of(apply), candidate -> current(candidate, expected, revision), () -> page(p, page))); }
  /** Asks for the target and bounds of a click area preset and adds it to the page. */
  void area(Player p, Session expected, int page, String kind) { long revision = expected.revision(); if (!current(p, expected, revision)) return; String action = switch (kind) { case "vote" -> "poll:yes"; case "guestbook" -> "welcome"; default -> "next"; }; ArrayList<DialogInput> fields = new ArrayList<>(); String[] names = {"target", "x", "y", "width", "height"}; String[] values = {action, "0", "0", "48", "20"}; for (int i = 0; i < names.length; i++) fields.add(DialogInput.text(names[i], plugin.lang().component(p, "qol." + names[i])).initial(values[i]).maxLength(i == 0 ? 65 : 4).build()); DialogButton apply = new DialogButton(plugin.lang().component(p,"new-board.apply"), (viewer, response) -> { if (!current(viewer, expected, revision)) return; boolean accepted = false; try { accepted = expected.draft().area(page, kind, Objects.toString(response.getText("target"), "").strip().toLowerCase(java.util.Locale.ROOT), Integer.parseInt(response.getText("x")), Integer.parseInt(response.getText("y")), Integer.parseInt(response.getText("width")), Integer.parseInt(response.getText("height"))); } catch (NumberFormatException invalid) { accepted = false; } if (accepted) expected.revision++; else plugin.lang().send(viewer, "editor.invalid"); page(viewer, page); }); core.dialogs().open(plugin.owner(), p, new DialogRequest(plugin.lang().component(p,"qol."+kind), List.of(), fields, List.of(apply), candidate -> current(candidate, expected, revision), () -> page(p, page))); }

  /**
   * Confirmation runs the save through handoff with the revision captured now, so an edit made
   * while the dialog is open cancels the save. Closing the dialog reopens the page list only if
   * nothing changed.
   */
  private void save(Player p) { Session expected = session(p); if (expected == null) return; long revision = expected.revision(); p.closeInventory(); plugin.choices(p, plugin.lang().component(p,"editor.save"), List.of(DialogBody.plainMessage(plugin.lang().component(p,"editor.confirm"))), List.of(plugin.choice(plugin.lang().component(p,"editor.save"), () -> handoff(p, expected, revision, "save", -1))), viewer -> current(viewer, expected, revision), () -> { if (current(p, expected, revision)) pagesChest(p); }); }
  /**
   * The lower-case result name selects the message key, for example SAVED gives editor.save-saved.
   * Only SAVED ends the session, clears the preview and reloads the plugin; any other result keeps
   * the draft for more editing.
   */
  private boolean apply(Player p, Session expected) { if (session(p) != expected) return false; BoardDraft.Save result = expected.draft().save(core.data().files(), file); plugin.lang().send(p,"editor.save-" + result.name().toLowerCase(java.util.Locale.ROOT)); if (result == BoardDraft.Save.SAVED) { sessions.remove(p.getUniqueId()); clearPreview(p.getUniqueId()); if (panel != null) panel.forget(p.getUniqueId()); plugin.reload(p); return true; } return false; }
  /**
   * Tile -1 selects the scaled whole-page view.
   */
  private void preview(Player p, BoardDraft d, int page) { preview(p, d, page, -1); }
  /** Shows the whole page (tile -1) or one map tile of the current draft on the preview map. */
  void inspect(Player player, String board, int page, int tile) { Session s = session(player); if (s == null || !s.draft().name.equalsIgnoreCase(board) || page < 0 || page >= s.draft().count()) return; Board b = s.draft().board(); if (tile < -1 || tile >= b.width * b.height) return; preview(player, s.draft(), page, tile); }
  /**
   * Runs only for the draft of the caller's live session. hasItem looks for any stack already
   * showing the reserved map; without one, a free slot is required. With no reservation and 256
   * already in use, the first inactive owner's map is reused, or a new map is created if that map
   * is not loaded. The new table is written before memory changes, so a write failure leaves
   * previewIds unchanged. The evicted owner's items are cleared and their renderer removed. A
   * missing renderer after attach means the map could not be found.
   */
  private void preview(Player p, BoardDraft d, int page, int tile) { Session expected = session(p); if (previewReadOnly || expected == null || expected.draft() != d) return; Integer id = previewIds.get(p.getUniqueId()); boolean hasItem = id != null && Arrays.stream(p.getInventory().getContents()).filter(Objects::nonNull).anyMatch(item -> item.getItemMeta() instanceof MapMeta meta && meta.hasMapView() && meta.getMapView() != null && meta.getMapView().getId() == id); if (!hasItem && p.getInventory().firstEmpty() < 0) { plugin.lang().send(p,"editor.inventory-full"); return; } try { int mapId; if (id == null) { UUID staleOwner = null; if (previewIds.size() >= 256) { staleOwner = inactiveReservation(System.currentTimeMillis()); if (staleOwner == null) { plugin.lang().send(p,"preview-capacity"); return; } } MapView map = staleOwner == null ? null : Bukkit.getMap(previewIds.get(staleOwner)); if (map == null) { map = Bukkit.createMap(p.getWorld()); } mapId = map.getId(); LinkedHashMap<UUID, Integer> next = new LinkedHashMap<>(previewIds); next.remove(staleOwner); next.put(p.getUniqueId(), mapId); YamlConfiguration y = new YamlConfiguration(); next.forEach((owner, saved) -> y.set("maps." + owner, saved)); core.data().files().write(previewFile, y); if (staleOwner != null) { clearPreview(staleOwner); Preview old = previews.remove(previewIds.remove(staleOwner)); if (old != null) map.removeRenderer(old); } previewIds.put(p.getUniqueId(), mapId); attach(map, p.getUniqueId()); } else { mapId = id; attach(Bukkit.getMap(mapId), p.getUniqueId()); } Preview implementation = previews.get(mapId); if (implementation == null) throw new IllegalStateException("preview map unavailable"); Board b = d.board(); implementation.show(tile < 0 ? previewImage(b, plugin.editorPixels(b, p, page), page) : tileImage(b, plugin.editorPixels(b, p, page), tile));
      // The timeout is 2_400 ticks, which is 120 s at 20 ticks per second, matching
      // Preview.expires. It clears the preview only if no later show changed the version and the
      // same renderer is still attached. The tagged item must fit completely; leftovers throw, and
      // the catch below reports editor.unavailable.
      long version = implementation.version; Bukkit.getScheduler().runTaskLater(plugin.owner(), () -> { if (implementation.version == version && previews.get(mapId) == implementation) clearPreview(p.getUniqueId()); }, 2_400); if (!hasItem) { ItemStack item = item(p, Material.FILLED_MAP, "preview-item"); MapMeta meta = (MapMeta) item.getItemMeta(); meta.setMapView(Bukkit.getMap(mapId)); meta.getPersistentDataContainer().set(ISSUED, org.bukkit.persistence.PersistentDataType.BYTE, (byte) 1); item.setItemMeta(meta); if (!p.getInventory().addItem(item).isEmpty()) throw new IllegalStateException("inventory changed"); }
      // Closing the inventory first matters because the InventoryOpenEvent handler clears
      // previews. For multi-map boards, a clickable tile index follows, with 1-based page and tile
      // numbers. Example: width 3 and tile 4 show "2 × 2" with buttons running tiles 4 and 6; from
      // the whole-page view only "1:1" appears, which runs tile 1.
      p.closeInventory(); p.sendMap(Bukkit.getMap(mapId)); plugin.lang().send(p,"editor.preview-ready"); if (b.width * b.height > 1) { String command = "/boards edit " + d.name + " " + (page + 1) + " "; Component index = Component.empty(); if (tile > 0) index = index.append(tileButton("←", command, tile - 1)); if (tile >= 0) index = index.append(Component.text(" " + (tile % b.width + 1) + " × " + (tile / b.width + 1) + " ")); if (tile + 1 < b.width * b.height) index = index.append(tileButton(tile < 0 ? "1:1" : "→", command, tile + 1)); core.compat().platform().sendMessage(p, index); } } catch (Exception failure) { plugin.getLogger().warning("Board preview failed: " + failure.getMessage()); plugin.lang().send(p,"editor.unavailable"); } }
  /** Returns the first owner whose preview map has no renderer, shows no image or has expired. */
  UUID inactiveReservation(long now) { for (var entry : previewIds.entrySet()) { Preview preview = previews.get(entry.getValue()); if (preview == null || preview.image == null || preview.expires <= now) return entry.getKey(); } return null; }
  /**
   * tile is zero-based; the command argument is tile + 1.
   */
  private static Component tileButton(String label, String command, int tile) { return Component.text("[" + label + "]").clickEvent(ClickEvent.runCommand(command + (tile + 1))); }
  /**
   * Copies one 128 by 128 map tile from the row-major board buffer, with pixelWidth as the scan
   * width. Example: board width 3 (pixelWidth 384) and tile 4 give column 1 and row 1, so offset =
   * 128 + 128 * 384 = 49280.
   */
  static BufferedImage tileImage(Board board, int[] pixels, int tile) { BufferedImage image = new BufferedImage(Geometry.TILE, Geometry.TILE, BufferedImage.TYPE_INT_RGB); int offset = tile % board.width * Geometry.TILE + tile / board.width * Geometry.TILE * board.pixelWidth(); image.setRGB(0, 0, Geometry.TILE, Geometry.TILE, pixels, offset, board.pixelWidth()); return image; }
  /**
   * The scale fits the longer side into 128, as in thumbnail, and the origin centres the image.
   * Click areas are drawn as yellow outlines when their page is 0 or below, or equals the 1-based
   * page. They are clipped to the board, using long math so x + w cannot overflow. Example: 256 by
   * 128 pixels give scale 0.5, originX 0 and originY 32.
   */
  static BufferedImage previewImage(Board board, int[] pixels, int page) { int width = board.pixelWidth(), height = board.pixelHeight(); BufferedImage image = thumbnail(pixels, width, height); double scale = 128.0 / Math.max(width, height); int originX = (128 - (int) (width * scale)) / 2, originY = (128 - (int) (height * scale)) / 2; java.awt.Graphics2D g = image.createGraphics(); try { g.setColor(Color.YELLOW); for (Board.Click area : board.clicks) { if (area.page() > 0 && area.page() != page + 1) continue; int x0 = Math.max(0, area.x()), y0 = Math.max(0, area.y()); long x1 = Math.min(width, (long) area.x() + area.w()), y1 = Math.min(height, (long) area.y() + area.h()); if (x1 <= x0 || y1 <= y0) continue; int x = (int) (x0 * scale), y = (int) (y0 * scale); g.drawRect(originX + x, originY + y, (int) Math.ceil(x1 * scale) - x - 1, (int) Math.ceil(y1 * scale) - y - 1); } } finally { g.dispose(); } return image; }

  /**
   * Bilinear scaling into a black 128 by 128 image, keeping the aspect ratio; each side is at
   * least 1 pixel, so very thin boards still draw something. Small boards are scaled up the same
   * way.
   */
  static BufferedImage thumbnail(int[] pixels, int width, int height) { BufferedImage source = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB); source.setRGB(0, 0, width, height, pixels, 0, width); BufferedImage out = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB); java.awt.Graphics2D g = out.createGraphics(); try { double scale = Math.min(128.0 / width, 128.0 / height); int w = Math.max(1, (int) (width * scale)), h = Math.max(1, (int) (height * scale)); g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR); g.drawImage(source, (128 - w) / 2, (128 - h) / 2, w, h, null); } finally { g.dispose(); } return out; }
  /**
   * Only one Preview exists per map id, so the first owner attached wins and later calls do
   * nothing. All earlier renderers are removed so nothing else draws on a reserved map.
   */
  private void attach(MapView view, UUID owner) { if (view == null || previews.containsKey(view.getId())) return; for (MapRenderer renderer : new ArrayList<>(view.getRenderers())) view.removeRenderer(renderer); Preview renderer = new Preview(owner); previews.put(view.getId(), renderer); view.addRenderer(renderer); }
  /**
   * Removes tagged items from an online owner's cursor and inventory, then blanks the image.
   * show(null) also raises the version, so any pending timeout no longer matches. The reservation
   * itself is kept for reuse.
   */
  private void clearPreview(UUID owner) { Integer id = previewIds.get(owner); if (id == null) return; Player player = Bukkit.getPlayer(owner); if (player != null) { if (issued(player.getItemOnCursor())) player.setItemOnCursor(null); PlayerInventory inventory = player.getInventory(); for (int i = 0; i < inventory.getSize(); i++) if (issued(inventory.getItem(i))) inventory.setItem(i, null); } Preview preview = previews.get(id); if (preview != null && preview.image != null) preview.show(null); }
  /**
   * Matches only filled maps that carry the ISSUED tag; other map items are never touched.
   */
  static boolean issued(ItemStack item) { return item != null && item.getType() == Material.FILLED_MAP && item.getItemMeta() instanceof MapMeta meta && meta.getPersistentDataContainer().has(ISSUED, org.bukkit.persistence.PersistentDataType.BYTE); }
  /**
   * Opening any inventory hides a shown preview. Dropped preview items are removed, death drops
   * are filtered, using them on entities is cancelled, and using them against blocks is denied, so
   * tagged maps stay in the owner's inventory.
   */
  void previewEvents(EventStages events) { EventStage protect = EventStage.PROTECT; events.handle(plugin.owner(), InventoryOpenEvent.class, protect, e -> { if (e.getPlayer() instanceof Player p) { Preview preview = previews.get(previewIds.get(p.getUniqueId())); if (preview != null && preview.image != null) clearPreview(p.getUniqueId()); } }); events.handle(plugin.owner(), PlayerDropItemEvent.class, protect, e -> { if (issued(e.getItemDrop().getItemStack())) e.getItemDrop().remove(); }); events.handle(plugin.owner(), PlayerDeathEvent.class, protect, e -> e.getDrops().removeIf(BoardEditor::issued)); events.handle(plugin.owner(), PlayerInteractEntityEvent.class, protect, e -> { if (issued(e.getPlayer().getInventory().getItem(e.getHand()))) e.setCancelled(true); }); events.handle(plugin.owner(), PlayerInteractEvent.class, protect, e -> { if (e.getClickedBlock() != null && issued(e.getItem())) e.setUseItemInHand(org.bukkit.event.Event.Result.DENY); }); }

  /** Closes editor chests and drops all sessions and checkpoints. */
  void endSessions() { checkpoints.clear(); for (Player player : Bukkit.getOnlinePlayers()) if (core.compat().inventory().top(player.getOpenInventory()).getHolder() instanceof Holder) player.closeInventory(); for (UUID id : sessions.keySet()) { clearPreview(id); if (panel != null) panel.forget(id); } sessions.clear(); }

  /** Closes the panel and editor chests and removes the preview renderers. */
  void close() {
    // The panel is closed first and set to null, so later forget calls are skipped.
    if (panel != null) { panel.close(); panel = null; }
    // Only players whose top inventory is an editor chest are closed.
    for (Player player : Bukkit.getOnlinePlayers()) if (core.compat().inventory().top(player.getOpenInventory()).getHolder() instanceof Holder) player.closeInventory();
    // Clears every reservation, including owners without a session, so tagged items leave online
    // inventories.
    previewIds.keySet().forEach(this::clearPreview);
    // Checkpoints are kept here, unlike in endSessions.
    sessions.clear();
    // Renderers are removed only from maps that are loaded; previewIds stays, so the reservations
    // remain on file.
    previews.forEach((id, renderer) -> { MapView view = Bukkit.getMap(id); if (view != null) view.removeRenderer(renderer); }); previews.clear();
  }

  /**
   * A reserved map loaded after construction gets its renderer here, matched by id.
   */
  @EventHandler public void initialized(MapInitializeEvent e) { previewIds.forEach((owner, id) -> { if (id == e.getMap().getId()) attach(e.getMap(), owner); }); }
  /** Whether the player has a live session or a checkpoint kept from logout or timeout. */
  boolean resumable(Player player) { return session(player) != null || checkpoints.containsKey(player.getUniqueId()); }
  /**
   * Only drafts with changes survive as checkpoints; an unchanged session is just dropped.
   */
  private void checkpoint(Player player) { Session old = sessions.remove(player.getUniqueId()); if (old != null && old.draft().changed()) checkpoints.put(player.getUniqueId(), old.draft()); }
  /**
   * Clearing each renderer's sent entry makes the map draw again after the player returns.
   */
  @EventHandler public void quit(PlayerQuitEvent e) { if (panel != null) panel.forget(e.getPlayer().getUniqueId()); checkpoint(e.getPlayer()); clearPreview(e.getPlayer().getUniqueId()); previews.values().forEach(renderer -> renderer.sent.remove(e.getPlayer().getUniqueId())); }

  /**
   * Every click is cancelled while an editor chest is on top, including clicks in the player's own
   * inventory. Actions run only for the chest's viewer, with the same session, for clicks in the
   * chest itself. A right click without shift means keepOpen.
   */
  @EventHandler public void click(InventoryClickEvent event) { if (!(core.compat().inventory().top(event.getView()).getHolder() instanceof Holder h)) return; event.setCancelled(true); if (!(event.getWhoClicked() instanceof Player p) || !h.viewer.equals(p.getUniqueId()) || session(p) != h.session || event.getClickedInventory() != h.inventory) return; int slot = event.getSlot(); boolean shift = event.isShiftClick(), keepOpen = !shift && event.isRightClick();
    // Acts one tick later and checks again that the session and this chest are still current,
    // since the click may have closed or replaced the chest.
    Bukkit.getScheduler().runTask(plugin.owner(), () -> { if (session(p) == h.session && core.compat().inventory().top(p.getOpenInventory()) == h.inventory) chestAction(p, h, slot, shift, keepOpen); });
  }

  /**
   * Raising the revision first makes any dialog opened from an older state stale. On element
   * slots, a right click on text moves it, a shift click removes the element, and a plain click on
   * text prompts for new text; a plain click on other element types does nothing. Other slots run
   * their registered action, if any.
   */
  private void chestAction(Player p, Holder h, int slot, boolean shift, boolean keepOpen) { BoardDraft d = h.session.draft(); h.session.revision++; if (h.elements.contains(slot)) { int row = h.start + slot; if (keepOpen && "text".equalsIgnoreCase(Objects.toString(d.elements(h.page).get(row).getOrDefault("type", "text")))) moveText(p, h.session, h.page, row); else if (shift) { d.removeElement(h.page, row); page(p, h.page); } else { Map<String, Object> value = d.elements(h.page).get(row); if ("text".equalsIgnoreCase(Objects.toString(value.getOrDefault("type","text")))) prompt(p, h.page, "text-prompt", Objects.toString(value.get("text"), ""), text -> { if (!d.text(h.page, row, text)) plugin.lang().send(p, "editor.invalid"); page(p, h.page); }); } } else { Consumer<Player> action = h.actions.get(slot); if (action != null) action.accept(p); }
  }

  /**
   * Drags are always cancelled in editor chests because no slot accepts items.
   */
  @EventHandler public void drag(InventoryDragEvent event) { if (core.compat().inventory().top(event.getView()).getHolder() instanceof Holder) event.setCancelled(true); }
  /**
   * Item labels come from the language key editor.<id>.
   */
  private ItemStack item(Player p, Material material, String id) { return item(material, plugin.lang().component(p, "editor." + id)); }
  /**
   * Italic is turned off because custom item names would otherwise show in italics.
   */
  private ItemStack item(Material material, Component name, Component... lore) { PlatformCompatInterface platform = core.compat().platform(); ItemStack item = new ItemStack(material); platform.editMeta(item, meta -> { platform.displayName(meta, name.decoration(TextDecoration.ITALIC, false)); platform.lore(meta, Arrays.asList(lore)); }); return item; }
  /**
   * 54 slots give six rows: slots 0 to 44 for content and 45 to 53 for controls.
   */
  private Holder holder(Player p, Session s, Component title) { Holder h = new Holder(p.getUniqueId(), s); h.inventory = core.compat().platform().createInventory(h, 54, title); return h; }

  /**
   * Marks an inventory as an editor chest and carries the slot actions for one viewer and one
   * session.
   */
  private static final class Holder implements InventoryHolder {
    /**
     * page is -2 for the fixed layer; start is the element index shown in slot 0.
     */
    final UUID viewer; final Session session; final Map<Integer, Consumer<Player>> actions = new HashMap<>(); final Set<Integer> elements = new HashSet<>(); Inventory inventory; int page, start;
    Holder(UUID viewer, Session session) { this.viewer = viewer; this.session = session; }
    /**
     * Placing the item and registering its action together keeps the slot and its action matched.
     */
    void set(int slot, ItemStack item, Consumer<Player> action) { inventory.setItem(slot, item); actions.put(slot, action); }
    @Override public Inventory getInventory() { return inventory; }
  }

  /**
   * Draws a preview for its owner only; the true argument makes the renderer contextual, so render
   * is called for each viewing player.
   */
  static final class Preview extends MapRenderer {
    /**
     * sent records, per player, the last version drawn, with 0 meaning blank; version starts at 1
     * so the first real image always differs from a blank.
     */
    final UUID owner; final Map<UUID, Long> sent = new HashMap<>(); BufferedImage image; long expires; long version = 1;
    Preview(UUID owner) { super(true); this.owner = owner; }
    /**
     * Every call, including with null, resets the 120 s expiry and raises the version, so every
     * viewer draws again.
     */
    void show(BufferedImage next) { image = next; expires = System.currentTimeMillis() + 120_000L; version++; }
    /**
     * Only the owner with admin permission, before expiry, sees the image; everyone else gets
     * black. Drawing is skipped while the stored revision matches. Example: after version 3 is
     * sent, nothing is drawn until show raises it to 4, or the image expires and the revision
     * becomes 0.
     */
    @Override public void render(MapView view, MapCanvas canvas, Player player) { boolean visible = image != null && player.getUniqueId().equals(owner) && player.hasPermission("vystormboards.admin") && System.currentTimeMillis() < expires; long revision = visible ? version : 0; if (Objects.equals(sent.get(player.getUniqueId()), revision)) return; if (visible) canvas.drawImage(0, 0, image); else canvas.drawImage(0, 0, new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB)); sent.put(player.getUniqueId(), revision); }
  }
}
