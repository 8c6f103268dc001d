/*
 * Lets an admin fill in a new board's name, width and height, then place it, either through a core
 * panel or through a 27-slot chest window. Both paths keep the three values on a PanelSession
 * under KEY_NAME, KEY_WIDTH and KEY_HEIGHT, and Form.of reads them back, so render, set, pick and
 * chestClick always see the same state. register must run first: it builds the spec, wires the
 * chest or context fallback and registers the id, and close undoes that. Picking checks the form
 * with newBoardProblem, then either hands off to NewBoardPick for world picking or sends a
 * clickable create command.
 */
package at.pelnolin.vystormboards;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.CoreApi;
import Vystorm.vystorm_core._uiMethods.autoGui.GuiCallbacks;
import Vystorm.vystorm_core.compat.PlatformCompatInterface;
import Vystorm.vystorm_core.panel.Panel;
import Vystorm.vystorm_core.panel.PanelAction;
import Vystorm.vystorm_core.panel.PanelContext;
import Vystorm.vystorm_core.panel.PanelOpenResult;
import Vystorm.vystorm_core.panel.PanelSession;
import Vystorm.vystorm_core.panel.PanelSpec;
import Vystorm.vystorm_core.panel.Panels;
import Vystorm.vystorm_core.panel.Result;
import Vystorm.vystorm_core.panel.Ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * The new-board panel: set a board's name and size, then pick its wall.
 *
 * <p>Where core has no panel surface for the player, a chest window with the
 * same three values stands in. Picking the wall in the world is used only when
 * core offers it; otherwise the player is sent a clickable create command.</p>
 */
final class NewBoardPanel {

    /** The registered panel id. */
    static final String NAME = "new-board";

    /** Permission needed to use the panel. */
    static final String PERMISSION = "vystormboards.admin";

    /**
     * Session keys that the panel inputs and the chest path both write. NewBoardPick also writes
     * KEY_NAME after a board is created.
     */
    static final String KEY_NAME = "name";
    static final String KEY_WIDTH = "width";
    static final String KEY_HEIGHT = "height";

    /**
     * Inclusive size range in tiles. It is shared by the number inputs' range, the size check in
     * set, and clamp in the chest buttons and in Form.of.
     */
    static final int MIN = 1;
    static final int MAX = 16;

    /**
     * Form.of uses these when there is no session or the session holds no number, so a fresh form
     * is 2 by 2.
     */
    static final int DEFAULT_WIDTH = 2;
    static final int DEFAULT_HEIGHT = 2;

    /** Chest window slots, as {@code chestItems} fills them. */
    static final int SLOT_STATUS = 4;
    /**
     * Raw slots of the three-row chest. chestClick can switch on the raw slot directly because
     * clicks outside the top inventory are dropped before it is scheduled.
     */
    static final int SLOT_NAME = 10;
    static final int SLOT_WIDTH = 12;
    static final int SLOT_HEIGHT = 14;
    static final int SLOT_PICK = 16;
    static final int SLOT_HINT = 22;

    private final BoardsPlugin plugin;
    private final API core;
    private final Panels panels;
    /**
     * Whether core offers world picking, checked once at registration. It selects the hint texts,
     * and it decides whether picking goes to NewBoardPick or to lookAtWall.
     */
    private final boolean worldPick;

    private NewBoardPanel(BoardsPlugin plugin, API core, Panels panels, boolean worldPick) {
        this.plugin = plugin;
        this.core = core;
        this.panels = panels;
        this.worldPick = worldPick;
    }

    /**
     * Registers the panel with its chest fallback, using the context fallback
     * when core offers it.
     */
    static NewBoardPanel register(BoardsPlugin plugin, API core) {
        // Both capabilities are probed once here and never re-read while the panel stays
        // registered.
        NewBoardPanel panel = new NewBoardPanel(plugin, core, core.gui().panels().of(plugin.owner()), has("world-pick"));
        // The access rule checks again, on each open, that the plugin is still enabled and the
        // player holds the admin permission.
        PanelSpec.Builder spec = PanelSpec.builder(plugin.lang().ref("new-board.title"))
                .dialogFallback(true)
                .access(player -> plugin.isEnabled() && player.hasPermission(PERMISSION))
                .render(panel::render);
        // With the context fallback, the chest reuses core's session and can show an action's
        // result. Without it, every fallback opening gets a new MapSession, so the chest starts
        // from default values and shows no status.
        if (has("panel-fallback-context")) {
            NewBoardPick.contextFallback(spec, panel);
        } else {
            spec.fallback(player -> panel.openChest(player, new MapSession(), null, null));
        }
        // The spec is built only after the fallback is attached, so the registered panel always
        // carries one.
        panel.panels.register(NAME, spec.build());
        return panel;
    }

    /**
     * Whether core offers a capability; a core too old to answer offers none.
     */
    static boolean has(String capability) {
        try {
            // A core older than the capability API throws a LinkageError such as NoSuchMethodError
            // here. That, or any runtime failure, counts as the capability not being offered.
            return CoreApi.has(capability);
        } catch (LinkageError | RuntimeException old) {
            return false;
        }
    }

    boolean open(Player player) {
        // Only NONE counts as not opened; any other result, a fallback included, counts as opened.
        return panels.open(player, NAME) != PanelOpenResult.NONE;
    }

    /** Closes the panel for everyone and unregisters it. */
    void close() {
        // Each online player's copy is closed before the id is unregistered.
        for (Player player : Bukkit.getOnlinePlayers()) {
            panels.close(player, NAME);
        }
        panels.unregister(NAME);
    }

    Panel render(PanelContext ctx) {
        // The form is read from the session on every render, so the panel shows whatever set last
        // stored. The anonymous Actions sends element callbacks back to this instance's set and
        // pick.
        return panel(ctx, Form.of(ctx.session()), worldPick, new Actions() {
            @Override public Result set(PanelAction action, String key, Object value) {
                return NewBoardPanel.this.set(action, key, value);
            }

            @Override public Result pick(PanelAction action) {
                return NewBoardPanel.this.pick(action);
            }
        });
    }

    /** The elements only; static, so it needs no plugin instance. */
    static Panel panel(PanelContext ctx, Form form, boolean worldPick, Actions actions) {
        // The name input is capped at 32 characters, the same limit the chest's text input uses.
        // The number fields step by 1 with no decimals, and their values arrive as Double and
        // still pass through set's size check.
        return Panel.page(ctx.text("new-board.title"))
                .subtitle(ctx.text("new-board.subtitle"))
                .icon(Ui.item(Material.ITEM_FRAME))
                .child(Ui.input(KEY_NAME, ctx.text("new-board.name"))
                        .value(form.name())
                        .maxLength(32)
                        .submitOnEnter()
                        .onChange((action, value) -> actions.set(action, KEY_NAME, (String) value)))
                .child(Ui.number(KEY_WIDTH, ctx.text("new-board.width"))
                        .range(MIN, MAX, 1)
                        .decimals(0)
                        .value(form.width())
                        .onChange((action, value) -> actions.set(action, KEY_WIDTH, (Double) value)))
                .child(Ui.number(KEY_HEIGHT, ctx.text("new-board.height"))
                        .range(MIN, MAX, 1)
                        .decimals(0)
                        .value(form.height())
                        .onChange((action, value) -> actions.set(action, KEY_HEIGHT, (Double) value)))
                .child(Ui.text(ctx.text(worldPick ? "new-board.pick-hint" : "new-board.look-hint")))
                .child(Ui.text(ctx.text("new-board.edit-hint")))
                .footer(Ui.button("pick")
                        .label(ctx.text("new-board.pick"))
                        .icon(Ui.item(Material.ITEM_FRAME))
                        .primary()
                        .onClick(actions::pick));
    }

    Result set(PanelAction action, String key, Object value) {
        // The permission is checked again on every action, because the player may lose it while
        // the panel is open. A null or offline player is refused as well.
        if (!allowed(action.player())) {
            return Result.error(plugin.lang().ref("new-board.denied"));
        }
        PanelSession session = action.session();
        Form form = Form.of(session);
        // Each key builds a whole new Form in which only that field differs. A width or height of
        // 3.0 becomes 3, while 2.5 or 17 gives null; an unknown key also gives null and reports
        // the same bad-size error.
        Form next = switch (key) {
            // A null name becomes empty and surrounding blanks are stripped. Case is kept here,
            // and Form.id lowercases it later.
            case KEY_NAME -> new Form(value == null ? "" : value.toString().strip(), form.width(), form.height());
            case KEY_WIDTH -> size(value) ? new Form(form.name(), ((Number) value).intValue(), form.height()) : null;
            case KEY_HEIGHT -> size(value) ? new Form(form.name(), form.width(), ((Number) value).intValue()) : null;
            default -> null;
        };
        if (next == null) {
            return Result.error(plugin.lang().ref("bad-size"));
        }
        // Without a session there is nowhere to keep the form.
        if (session != null) {
            // into writes all three keys, so changing the name also stores the current width and
            // height.
            next.into(session);
        }
        // The refresh re-renders the panel so the stored values show.
        action.refresh();
        return Result.ok();
    }

    Result pick(PanelAction action) {
        Player player = action.player();
        if (!allowed(player)) {
            return Result.error(plugin.lang().ref("new-board.denied"));
        }
        Form form = Form.of(action.session());
        // The id and size are checked before any picking starts; null means the board is
        // acceptable.
        BoardsPlugin.Outcome problem = plugin.newBoardProblem(form.id(), form.width(), form.height());
        if (problem != null) {
            return Result.error(plugin.lang().plain(player, problem.key(), problem.values()));
        }
        if (worldPick) {
            return NewBoardPick.fromPanel(plugin, core, action, form);
        }
        // The panel closes first, and the chat line goes to the player handed to the callback
        // after that.
        action.closeAndThen(next -> lookAtWall(next, form));
        return Result.ok();
    }

    /**
     * The path without world picking: tells the player to look at a wall and
     * offers the create command, with the checked size, to click.
     */
    void lookAtWall(Player player, Form form) {
        // For example, a form with name " Top " and size 3 by 2 gives "/boards create top 3 2",
        // which the chat click runs for the player.
        String command = "/boards create " + form.id() + " " + form.width() + " " + form.height();
        core.compat().platform().sendMessage(player, plugin.lang()
                .component(player, "new-board.look-line", "size", form.width() + "x" + form.height())
                .append(Component.space())
                .append(plugin.lang()
                        .component(player, "new-board.create-here")
                        .clickEvent(ClickEvent.runCommand(command))));
    }

    private static boolean allowed(Player player) {
        // This also turns deferred tasks and input callbacks into no-ops for a player who has
        // left.
        return player != null && player.isOnline() && player.hasPermission(PERMISSION);
    }

    private static boolean size(Object value) {
        // The number must be finite, whole and within MIN..MAX. So 4.0 passes, while 2.5 fails the
        // rint comparison, and 0, 17 and NaN are all rejected.
        return value instanceof Number number
                && Double.isFinite(number.doubleValue())
                && number.doubleValue() == Math.rint(number.doubleValue())
                && number.intValue() >= MIN
                && number.intValue() <= MAX;
    }

    /**
     * The chest path: the same three values kept on a session until a button asks
     * for the wall.
     */
    boolean openChest(Player player, PanelSession session, Object context, Result status) {
        // A false result tells the context fallback that no chest was shown, so the result is not
        // marked as displayed.
        if (!allowed(player)) {
            return false;
        }
        // The context is only carried along, so later reopenings and the picker can return to the
        // same fallback.
        Form form = Form.of(session);
        Inventory inventory;
        try {
            inventory = core.gui().createInventory(plugin.owner(), null, player.getUniqueId(), 27,
                    plugin.lang().plain(player, "new-board.title"), new GuiCallbacks() {
                public void click(InventoryClickEvent event) {
                    // Every click is cancelled, so no item can be taken from or placed into either
                    // inventory.
                    event.setCancelled(true);
                    if (event.getClickedInventory() != event.getView().getTopInventory()) {
                        return; // the player's own inventory stays untouchable
                    }
                    // The slot and click side are copied now because chestClick runs later,
                    // without the event, and it closes and reopens inventories, which should not
                    // happen inside a click handler.
                    int slot = event.getRawSlot();
                    boolean right = event.isRightClick();
                    // Handled on the next tick, outside the click event.
                    Bukkit.getScheduler().runTask(plugin.owner(), () -> chestClick(player, session, context, slot, right));
                }
            });
        } catch (RuntimeException failure) {
            // When the core cannot create the window, a warning is logged and false is returned,
            // so the caller sees nothing opened.
            plugin.getLogger().warning("New board chest unavailable: " + failure);
            return false;
        }
        // The items are placed before the window opens, so the player never sees it empty.
        chestItems(player, form, status).forEach((slot, stack) -> inventory.setItem(slot, stack));
        player.openInventory(inventory);
        return true;
    }

    /** The chest window's contents by slot. */
    Map<Integer, ItemStack> chestItems(Player player, Form form, Result status) {
        Map<Integer, ItemStack> out = new HashMap<>();
        // The status slot is filled only for a result that has a message: emerald on success,
        // redstone otherwise. A result with an empty message leaves the slot empty.
        if (status != null && !status.message().isEmpty()) {
            out.put(SLOT_STATUS, item(status.success() ? Material.EMERALD : Material.REDSTONE,
                    Component.text(status.message())));
        }
        // An empty name is shown as a localized placeholder, but the form itself keeps the empty
        // string.
        String name = form.name().isEmpty()
                ? plugin.lang().plain(player, "new-board.name-none")
                : form.name();
        out.put(SLOT_NAME, item(Material.NAME_TAG, text(player, "new-board.chest-name", "name", name),
                text(player, "new-board.chest-type")));
        out.put(SLOT_WIDTH, item(Material.PAPER, text(player, "new-board.chest-width", "width", form.width()),
                text(player, "new-board.chest-change")));
        out.put(SLOT_HEIGHT, item(Material.PAPER, text(player, "new-board.chest-height", "height", form.height()),
                text(player, "new-board.chest-change")));
        out.put(SLOT_PICK, item(Material.ITEM_FRAME, text(player, "new-board.pick"),
                text(player, worldPick ? "new-board.pick-hint" : "new-board.look-hint")));
        out.put(SLOT_HINT, item(Material.BOOK, text(player, "new-board.edit-hint")));
        return out;
    }

    /**
     * This runs one tick after the click, so the permission and online state are checked again.
     */
    void chestClick(Player player, PanelSession session, Object context, int slot, boolean right) {
        if (!allowed(player)) {
            return;
        }
        Form form = Form.of(session);
        switch (slot) {
            case SLOT_NAME -> {
                // The chest closes for the text prompt. Both submit and cancel reopen it with the
                // same session, so the width and height survive, and allowed serves as the
                // prompt's guard.
                player.closeInventory();
                plugin.input(player, "new-board.title", "new-board.name", form.name(), 32,
                        text -> {
                            // width and height come from the form captured at click time, not from
                            // the session when the text arrives.
                            new Form(text.strip(), form.width(), form.height()).into(session);
                            openChest(player, session, context, null);
                        },
                        () -> openChest(player, session, context, null),
                        NewBoardPanel::allowed);
            }
            case SLOT_WIDTH, SLOT_HEIGHT -> {
                // A left click adds 1 and a right click subtracts 1, then clamp holds the result
                // in range. A width of 16 stays 16 on a left click, and a height of 1 stays 1 on a
                // right click.
                int step = right ? -1 : 1;
                Form next = slot == SLOT_WIDTH
                        ? new Form(form.name(), clamp(form.width() + step), form.height())
                        : new Form(form.name(), form.width(), clamp(form.height() + step));
                next.into(session);
                // Reopening with a null status clears any earlier error shown in the status slot.
                openChest(player, session, context, null);
            }
            case SLOT_PICK -> {
                // This is the same check as pick. On a problem the chest stays open and shows the
                // error in the status slot.
                BoardsPlugin.Outcome problem = plugin.newBoardProblem(form.id(), form.width(), form.height());
                if (problem != null) {
                    openChest(player, session, context, Result.error(plugin.lang().plain(player, problem.key(), problem.values())));
                    return;
                }
                player.closeInventory();
                if (worldPick) {
                    // This instance is passed along so a plain chest fallback can be reopened once
                    // the pick ends.
                    NewBoardPick.fromChest(plugin, core, player, form, session, context, this);
                } else {
                    lookAtWall(player, form);
                }
            }
            default -> { } // dead space stays dead space
        }
    }

    private Component text(Player player, String key, Object... values) {
        // Item names and lore render in italic by default, so italic is switched off explicitly.
        return plugin.lang().component(player, key, values).decoration(TextDecoration.ITALIC, false);
    }

    private ItemStack item(Material type, Component title, Component... lore) {
        // Item meta is edited through core's platform layer, not on the ItemStack directly.
        PlatformCompatInterface platform = core.compat().platform();
        ItemStack item = new ItemStack(type);
        platform.editMeta(item, meta -> {
            platform.displayName(meta, title.decoration(TextDecoration.ITALIC, false));
            List<Component> lines = new ArrayList<>();
            for (Component line : lore) {
                lines.add(line.decoration(TextDecoration.ITALIC, false));
            }
            platform.lore(meta, lines);
        });
        return item;
    }

    private static int clamp(int size) {
        return Math.clamp(size, MIN, MAX);
    }

    /** The three values the panel fills in, read back from whatever path they came through. */
    record Form(String name, int width, int height) {

        /**
         * Stored sizes may be any Number, such as an Integer from into or a Double from the panel
         * input. Numbers are clamped and truncated, so a stored 20 reads as 16 and 2.9 reads as 2,
         * while anything else falls back to the default.
         */
        static Form of(PanelSession session) {
            if (session == null) {
                return new Form("", DEFAULT_WIDTH, DEFAULT_HEIGHT);
            }
            Object name = session.get(KEY_NAME);
            Object width = session.get(KEY_WIDTH);
            Object height = session.get(KEY_HEIGHT);
            return new Form(name == null ? "" : name.toString(),
                    size(width, DEFAULT_WIDTH),
                    size(height, DEFAULT_HEIGHT));
        }

        private static int size(Object value, int fallback) {
            return value instanceof Number number ? clamp(number.intValue()) : fallback;
        }

        String id() {
            // This id is what gets validated, put into the command and created. " Top Kills "
            // becomes "top kills", and Locale.ROOT keeps the lowercasing independent of the
            // server's locale.
            return name.strip().toLowerCase(Locale.ROOT);
        }

        void into(PanelSession session) {
            session.put(KEY_NAME, name);
            session.put(KEY_WIDTH, width);
            session.put(KEY_HEIGHT, height);
        }
    }

    /** Where a click's outcome goes; one method per thing the panel does. */
    interface Actions {
        Result set(PanelAction action, String key, Object value);

        Result pick(PanelAction action);
    }

    /** Session state for the chest fallback when core provides none. */
    static final class MapSession implements PanelSession {

        private final Map<String, Object> values = new HashMap<>();

        public int id() {
            return 0;
        }

        @Override @SuppressWarnings("unchecked")
        public <T> T get(String key) {
            // The cast is unchecked, so a caller expecting the wrong type fails with a
            // ClassCastException where it uses the value.
            return (T) values.get(key);
        }

        @Override public void put(String key, Object value) {
            // Storing null removes the key, so Form.of falls back to the defaults for it.
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
        }

        public void remove(String key) {
            values.remove(key);
        }
    }
}
