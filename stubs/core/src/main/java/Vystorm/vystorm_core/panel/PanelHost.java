// Stand-in for Vystorm Core: the panel host; panels are printed as text trees and operated from the console.
package Vystorm.vystorm_core.panel;

import Vystorm.vystorm_core.lang.Langs;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import standin.paper.StandIn;

public final class PanelHost implements PanelsInterface {
    /** Where a player can be sent back to: a plugin's panel and that player's session in it. */
    public record Back(Plugin plugin, String id, PanelSession session) {
    }

    /** A panel open for a player: its last rendered tree and a button waiting for confirmation. */
    private static final class Shown {
        final Registry registry;
        final String id;
        final Panel tree;
        final View view;
        String confirming;

        Shown(Registry registry, String id, Panel tree, View view) {
            this.registry = registry;
            this.id = id;
            this.tree = tree;
            this.view = view;
        }
    }

    private final Plugin core;
    private final Langs langs;
    private final Map<Plugin, Registry> registries = new ConcurrentHashMap<>();
    private final Map<UUID, Shown> shown = new ConcurrentHashMap<>();
    private final Map<String, PanelSession> sessions = new ConcurrentHashMap<>();
    private final Map<String, Result> carried = new ConcurrentHashMap<>();

    public PanelHost(Plugin core, Langs langs) {
        this.core = core;
        this.langs = langs;
    }

    @Override
    public Panels of(Plugin plugin) {
        return registries.computeIfAbsent(plugin, Registry::new);
    }

    /** "panel NAME": prints the open panel. */
    public void print(Player player) {
        Shown open = shown.get(player.getUniqueId());
        if (open == null) {
            StandIn.print("[" + player.getName() + "] no open panel");
        } else {
            open.tree.lines(open.id, text -> langs.resolve(player, text))
                    .forEach(line -> StandIn.print("[" + player.getName() + "] " + line));
        }
    }

    /** "act NAME WIDGET [value]": clicks a button (again to confirm), selects, changes a number or an input. */
    public void act(Player player, String widget, String value) {
        Shown open = shown.get(player.getUniqueId());
        if (open == null) {
            StandIn.print("[" + player.getName() + "] no open panel");
            return;
        }
        PanelSpec spec = open.registry.specs.get(open.id);
        if (spec == null || !spec.access.test(player)) {
            denied(player, spec, open.id);
            close(player, open);
            return;
        }
        Ui.Element element = open.tree.find(widget);
        String confirming = open.confirming;
        open.confirming = null;
        if (element == null) {
            StandIn.print("[" + player.getName() + "] no widget " + widget);
            return;
        }
        if (element.disabled) {
            langs.core().send(player, "panel-disabled");
            return;
        }
        Result result;
        switch (element) {
            case Ui.Button button -> {
                if (button.confirmQuestion != null && !widget.equals(confirming)) {
                    open.confirming = widget;
                    langs.core().send(player, "confirm", "title", langs.resolve(player, button.confirmTitle),
                            "question", langs.resolve(player, button.confirmQuestion));
                    return;
                }
                result = button.onClick == null ? null : button.onClick.apply(open.view);
            }
            case Ui.NumberField number -> {
                double parsed;
                try {
                    parsed = Double.parseDouble(value);
                } catch (RuntimeException notNumber) {
                    StandIn.print("[" + player.getName() + "] not a number: " + value);
                    return;
                }
                result = number.onChange == null ? null
                        : number.onChange.apply(open.view, Math.clamp(parsed, number.min, number.max));
            }
            case Ui.Input input -> {
                String text = value == null ? "" : value;
                result = input.onChange == null ? null : input.onChange.apply(open.view,
                        text.length() > input.maxLength ? text.substring(0, input.maxLength) : text);
            }
            case Ui.ListBox list -> {
                if (list.items.stream().noneMatch(item -> item.id.equals(value))) {
                    StandIn.print("[" + player.getName() + "] no item " + value + " in " + widget);
                    return;
                }
                result = list.onSelect == null ? null : list.onSelect.apply(open.view, value);
            }
            case Ui.Tabs tabs -> {
                if (value == null || !tabs.tabs.containsKey(value)) {
                    StandIn.print("[" + player.getName() + "] no tab " + value + " in " + widget);
                    return;
                }
                result = tabs.onTab == null ? null : tabs.onTab.apply(open.view, value);
            }
            default -> {
                StandIn.print("[" + player.getName() + "] " + widget + " cannot be used");
                return;
            }
        }
        show(player, result);
    }

    /** Shows a Result's message (refs resolved) in the ok or error style; an empty message shows nothing. */
    public void show(CommandSender to, Result result) {
        if (result != null && !result.message().isEmpty()) {
            langs.core().send(to, result.success() ? "result-ok" : "result-error",
                    "message", langs.resolve(to, result.message()));
        }
    }

    /** Closes the action's panel and tells how to come back to it. */
    public Back leave(PanelAction action) {
        View view = (View) action;
        Shown open = shown.get(view.player.getUniqueId());
        if (open != null && open.view == view) {
            close(view.player, open);
        }
        return new Back(view.registry.plugin, view.id, view.session);
    }

    /** How to come back to the panel whose fallback got this context. */
    public Back back(FallbackContext context) {
        Fallback fallback = (Fallback) context;
        return new Back(fallback.registry.plugin, fallback.id, fallback.session);
    }

    /** Reopens the panel (or its fallback) with the result, which is shown unless the fallback showed it. */
    public void reopen(Player player, Back back, Result result) {
        Registry registry = registries.get(back.plugin());
        if (result != null) {
            carried.put(key(player, back.plugin(), back.id()), result);
        }
        if (registry == null || registry.open(player, back.id()) == PanelOpenResult.NONE) {
            carried.remove(key(player, back.plugin(), back.id()));
            show(player, result);
        }
    }

    /** "close NAME" when no dialog is open: closes the open panel; false when none is. */
    public boolean close(Player player) {
        Shown open = shown.get(player.getUniqueId());
        if (open != null) {
            close(player, open);
        }
        return open != null;
    }

    /** The player left: their panels and sessions go. */
    public void forget(UUID player) {
        shown.remove(player);
        sessions.keySet().removeIf(key -> key.startsWith(player + "|"));
        carried.keySet().removeIf(key -> key.startsWith(player + "|"));
    }

    private void close(Player player, Shown open) {
        if (shown.remove(player.getUniqueId(), open)) {
            StandIn.print("[" + player.getName() + "] panel closed");
        }
    }

    private void denied(Player player, PanelSpec spec, String id) {
        langs.core().send(player, "panel-denied", "panel", spec == null ? id : langs.resolve(player, spec.title));
    }

    private static String key(Player player, Plugin plugin, String id) {
        return player.getUniqueId() + "|" + plugin.getName() + "|" + id;
    }

    /** One plugin's panels. */
    private final class Registry implements Panels {
        final Plugin plugin;
        final Map<String, PanelSpec> specs = new ConcurrentHashMap<>();

        Registry(Plugin plugin) {
            this.plugin = plugin;
        }

        @Override
        public void register(String id, PanelSpec spec) {
            specs.put(id, spec);
        }

        @Override
        public PanelOpenResult open(Player player, String id) {
            PanelSpec spec = specs.get(id);
            String key = key(player, plugin, id);
            Result result = carried.remove(key);
            if (spec == null || !spec.access.test(player)) {
                denied(player, spec, id);
                return PanelOpenResult.NONE;
            }
            PanelSession session = sessions.computeIfAbsent(key, k -> new MapSession());
            if (!StandIn.panelSurface(player) && (spec.contextFallback != null || spec.fallback != null)) {
                Shown old = shown.get(player.getUniqueId());
                if (old != null) {
                    PanelHost.this.close(player, old);
                }
                if (spec.contextFallback != null) {
                    Fallback context = new Fallback(this, id, session, result);
                    spec.contextFallback.accept(player, context);
                    if (!context.shown) {
                        show(player, result);
                    }
                } else {
                    spec.fallback.accept(player);
                    show(player, result);
                }
                return PanelOpenResult.FALLBACK;
            }
            if (!StandIn.panelSurface(player) && !spec.dialogFallback) {
                return PanelOpenResult.NONE;
            }
            View view = new View(this, id, player, session);
            shown.put(player.getUniqueId(), new Shown(this, id, spec.render.apply(view), view));
            print(player);
            show(player, result);
            return PanelOpenResult.PANEL;
        }

        @Override
        public void close(Player player, String id) {
            Shown open = shown.get(player.getUniqueId());
            if (open != null && open.registry == this && open.id.equals(id)) {
                PanelHost.this.close(player, open);
            }
        }

        @Override
        public void unregister(String id) {
            specs.remove(id);
            shown.values().removeIf(open -> open.registry == this && open.id.equals(id));
            sessions.keySet().removeIf(key -> key.endsWith("|" + plugin.getName() + "|" + id));
        }
    }

    /** The render context and the widget callbacks' action of one panel opening. */
    private final class View implements PanelContext, PanelAction {
        final Registry registry;
        final String id;
        final Player player;
        final PanelSession session;

        View(Registry registry, String id, Player player, PanelSession session) {
            this.registry = registry;
            this.id = id;
            this.player = player;
            this.session = session;
        }

        @Override
        public Player player() {
            return player;
        }

        @Override
        public PanelSession session() {
            return session;
        }

        @Override
        public String text(String key, Object... pairs) {
            return langs.text(registry.plugin, player, key, pairs);
        }

        @Override
        public void refresh() {
            Shown open = shown.get(player.getUniqueId());
            PanelSpec spec = registry.specs.get(id);
            if (open != null && open.view == this && spec != null) {
                shown.put(player.getUniqueId(), new Shown(registry, id, spec.render.apply(this), this));
                print(player);
            }
        }

        @Override
        public void closeAndThen(Consumer<Player> then) {
            Shown open = shown.get(player.getUniqueId());
            if (open != null && open.view == this) {
                close(player, open);
            }
            Bukkit.getScheduler().runTask(core, () -> {
                if (player.isOnline()) {
                    then.accept(player);
                }
            });
        }
    }

    private final class Fallback implements FallbackContext {
        final Registry registry;
        final String id;
        final PanelSession session;
        final Result result;
        boolean shown;

        Fallback(Registry registry, String id, PanelSession session, Result result) {
            this.registry = registry;
            this.id = id;
            this.session = session;
            this.result = result;
        }

        @Override
        public PanelSession session() {
            return session;
        }

        @Override
        public Optional<Result> result() {
            return Optional.ofNullable(result);
        }

        @Override
        public void resultShown() {
            shown = true;
        }
    }

    /** Core's own session: a map. */
    private static final class MapSession implements PanelSession {
        private final Map<String, Object> values = new HashMap<>();

        @Override
        @SuppressWarnings("unchecked")
        public <T> T get(String key) {
            return (T) values.get(key);
        }

        @Override
        public void put(String key, Object value) {
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
        }
    }
}
