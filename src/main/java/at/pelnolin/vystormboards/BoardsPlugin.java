/*
 * Runs wall-mounted map boards on a Bukkit server: load() reads the layouts in boards.yml and
 * turns each one into a BoardRuntime. A runtime's tiles are painted either as renderers on maps
 * held in tagged item frames or through client-side packet displays. Clicks on those frames become
 * page navigation, poll votes, guestbook entries or commands. Leaderboard, poll, cooldown and
 * guestbook data live in separate YAML files that are read at enable, saved after a short delay
 * and never overwritten while unreadable. Feature switches from config.yml gate nearly every path.
 * onEnable must run first, because it sets core, lang, assets, composer and tasks, which
 * everything else dereferences.
 */
package at.pelnolin.vystormboards;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.CoreApi;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStages;
import Vystorm.vystorm_core._uiMethods.settings.ConfigEditorInterface;
import Vystorm.vystorm_core.commands.Arg;
import Vystorm.vystorm_core.commands.CommandContext;
import Vystorm.vystorm_core.commands.CommandSpec;
import Vystorm.vystorm_core.compat.dialog.DialogBody;
import Vystorm.vystorm_core.compat.dialog.DialogButton;
import Vystorm.vystorm_core.compat.dialog.DialogInput;
import Vystorm.vystorm_core.compat.dialog.DialogRequest;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.schedule.TaskGroup;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.map.MapView;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class BoardsPlugin implements Listener {
    /**
     * The JavaPlugin that owns this object; the small wrappers below forward the config, data
     * folder, logger and enabled state to it.
     */
    private final JavaPlugin owner;
    private API core;
    private Lang lang;
    /**
     * Stays null until load() runs with lang set; flags() reads BoardFlags.NONE in its place.
     */
    private BoardFlags flags;
    /**
     * Only stores the owner; every other field that needs the Core is set in onEnable, so nothing
     * else may be called before it.
     */
    BoardsPlugin(JavaPlugin owner) { this.owner = owner; }
    JavaPlugin owner() { return owner; }
    Logger getLogger() { return owner.getLogger(); }
    FileConfiguration getConfig() { return owner.getConfig(); }
    File getDataFolder() { return owner.getDataFolder(); }
    boolean isEnabled() { return owner.isEnabled(); }
    void reloadConfig() { owner.reloadConfig(); }
    /**
     * Used both as a command check and as the validity predicate of admin dialogs. An admin whose
     * permission is revoked, who logs off, or whose BOARDS switch is turned off while a dialog is
     * open can therefore no longer apply it.
     */
    boolean admin(Player player) {
        return isEnabled() && player.isOnline() && player.hasPermission("vystormboards.admin") && on(Feature.BOARDS);
    }
    /**
     * The player and the dialog response are ignored; the button only runs the action.
     */
    DialogButton choice(Component label, Runnable action) {
        return new DialogButton(label, (who, response) -> action.run());
    }
    /**
     * Opens a dialog with body text and buttons but no input fields; valid and cancel are passed
     * on to the DialogRequest unchanged.
     */
    void choices(Player player, Component title, List<DialogBody> body,
                 List<DialogButton> buttons, java.util.function.Predicate<Player> valid, Runnable cancel) {
        core.dialogs().open(owner, player, new DialogRequest(title, body, List.of(), buttons, valid, cancel));
    }
    /**
     * Opens a dialog with one text field, at most limit characters long, prefilled with initial.
     * Its submit button tests valid again with the player who answered before handing the text to
     * apply.
     */
    void input(Player player, String title, String label, String initial, int limit,
               java.util.function.Consumer<String> apply, Runnable cancel,
               java.util.function.Predicate<Player> valid) {
        // The field id "value" has to match the id read with getText when the button is pressed; a
        // missing text is passed on as an empty string.
        var field = DialogInput.text("value", lang.component(player, label))
                .initial(initial).maxLength(limit).build();
        var submit = new DialogButton(lang.component(player, "new-board.apply"), (who, response) -> {
            if (valid.test(who)) apply.accept(Objects.toString(response.getText("value"), ""));
        });
        core.dialogs().open(owner, player, new DialogRequest(lang.component(player, title),
                List.of(), List.of(field), List.of(submit), valid, cancel));
    }

    /** Players confirm in a dialog; the console applies at once. */
    private void confirm(CommandSender sender, Component detail, Runnable apply) {
        // For a player, the confirm button checks admin again at the moment it is pressed, because
        // permission or the BOARDS switch may have changed while the dialog was open.
        if (sender instanceof Player player) {
            choices(player, lang.component(player, "qol.confirm"), List.of(DialogBody.plainMessage(detail)),
                List.of(choice(lang.component(player, "qol.confirm"), () -> {
                    if (admin(player)) apply.run();
                })), this::admin, () -> {});
        } else {
            apply.run();
        }
    }

    /**
     * Always answers with the expired message: confirm applies console actions at once, so nothing
     * is ever pending for this command to finish.
     */
    void confirmPending(CommandSender sender) {
        lang.send(sender, "qol.expired");
    }

    private BoardFlags flags() { return flags == null ? BoardFlags.NONE : flags; }

    /**
     * The last board area a player clicked, and when; click() uses it to drop a second hit on the
     * same area within 300 ms.
     */
    record Hit(BoardRuntime runtime, int index, long time) {}
    /**
     * Emptied on every load and per player on quit, so it never holds a runtime that is no longer
     * live for long.
     */
    private final Map<UUID, Hit> lastClick = new HashMap<>();
    private final ClickCooldowns cooldowns = new ClickCooldowns();
    private final PageNavigation navigation = new PageNavigation();
    /**
     * Matches a %token% with no whitespace or percent sign inside, so "%player_level%" matches,
     * while "50% off 20%" does not, because the text between its two percent signs holds spaces.
     */
    private static final java.util.regex.Pattern PAPI_TOKEN = java.util.regex.Pattern.compile("%[^%\\s]+%");
    /**
     * Maps "poll:option" to the label of the first board click that votes for it; rebuilt from the
     * boards on every load.
     */
    private Map<String, String> optionLabels = Map.of();
    /**
     * Reflective handle to PlaceholderAPI.setPlaceholders(OfflinePlayer, String). When it is null,
     * placeholder sources yield no values and their rankings show as unavailable.
     */
    private Method papi;
    /**
     * Animation frames per second, clamped to 1..10 on load.
     */
    private int fps = 4;

    private TaskGroup tasks;
    private final Leaderboards leaderboards = new Leaderboards();
    private final Polls polls = new Polls();
    private final Guestbooks guestbooks = new Guestbooks();
    /**
     * Epoch milliseconds after which signBook may prune guestbookCooldowns again.
     */
    private long nextGuestbookPrune;
    /**
     * Holds two kinds of keys: "uuid/book" for the cooldown of one book and the bare uuid for the
     * cooldown across all books. saveData never writes this map, so it lives only in memory.
     */
    private final Map<String, Long> guestbookCooldowns = new HashMap<>();
    private File cooldownFile;
    private File leaderboardsFile;
    private File pollsFile;
    private File guestbooksFile;
    private boolean rankingsOn;
    private boolean pollsOn;
    private boolean allowChange;
    private boolean seedOffline;
    private boolean playerMenuOn;
    private boolean clockOff;
    private boolean editorOff;
    private boolean photosOff;
    /**
     * Cap on the number of players kept per sampled ranking; load clamps it to 10..100000.
     */
    private int maxPlayers = 1000;
    /**
     * The first Board.Top per source, in board order; its keys are the sources that commands,
     * menus and placeholders know about.
     */
    private final Map<String, Board.Top> rankingTops = new LinkedHashMap<>();
    /**
     * Sources whose kind is neither minigames, ranking nor objective, i.e. stat: and placeholder:;
     * these are polled from online players on each sample.
     */
    private final Set<String> sampled = new HashSet<>();
    /** "minigames:" sources shown on a board. */
    private Set<String> courseSources = new HashSet<>();
    private MinigamesSource minigames = new MinigamesSource(Bukkit::getServicesManager, this::getLogger);
    /** "ranking:" sources shown on a board. */
    private Set<String> rankingSources = new HashSet<>();
    /**
     * The minigames sources that the Core declares; sample() recomputes it, and ranking() uses it
     * to choose between the Core and reflection.
     */
    private Set<String> coreCourses = Set.of();
    private PlaceholderRankings placeholderRankings = new PlaceholderRankings(this::rankingReader, this::getLogger);
    private RankingReader rankingReader;
    /**
     * Set on the first lookup even when no reader was found, so the lookup is not repeated.
     */
    private boolean rankingReaderChecked;
    /**
     * Doubles as a "warned once" set for sources, placeholder tokens, guestbook ids and feature
     * paths. load() empties it, so warnings return after a reload.
     */
    private final Set<String> badSources = new HashSet<>();
    /**
     * Poll ids that some board click votes on, kept sorted by the TreeSet.
     */
    private final Set<String> boardPolls = new TreeSet<>();

    /**
     * A computed objective ranking and its time in epoch ms; objective() reuses it for one second.
     */
    private record Cached(List<Leaderboards.Ranked> ranking, long at) {}
    private final Map<String, Cached> objectiveCache = new HashMap<>();
    /**
     * The delayed task of the seeding run in progress. It also serves as a token: results of a run
     * whose task is no longer this field are dropped.
     */
    private BukkitTask seeding;
    private String renderMode = "auto";
    private boolean packetMode;
    private String packetUnavailable;
    private PacketBoards packets;

    /**
     * False until the first load gets past the config and layout checks; after that, a broken
     * config.yml or layout stops a reload instead of falling back to defaults.
     */
    private boolean configLoaded;

    /**
     * Order matters: core and lang come first, then the map key, colors, assets and composer,
     * which load() and the renderers use. Data files are read before load() so that the first
     * paint shows saved votes and rankings. The editor is created after load() and the listeners
     * last, so that events only arrive once boards exist.
     */
    void onEnable() {
        core = (API) CoreApi.api().orElseThrow();
        core.admin().updates().spigot(owner, 140052);
        owner.saveDefaultConfig();
        lang = core.lang().register(owner);
        registerTutorial();
        boardKey = new NamespacedKey(owner, "board");
        colors = new MapColors();
        var imageFolder = new File(getDataFolder(), "images");
        // The sample image is copied only when the folder had to be created; a sample deleted from
        // an existing folder stays deleted.
        if (!imageFolder.isDirectory() && imageFolder.mkdirs()) {
            owner.saveResource("images/vystorm-logo.png", false);
        }
        // When assets change, every runtime is invalidated so that its tiles repaint.
        assets = new Assets(owner, core.compat().platform(), imageFolder.toPath(), colors,
                () -> boards.values().forEach(BoardRuntime::invalidate));
        composer = new Composer(assets, assets::face);
        boardsFile = new File(getDataFolder(), "boards.yml");
        if (!boardsFile.exists()) owner.saveResource("boards.yml", false);
        tasks = core.tasks().of(owner, "boards");
        leaderboardsFile = new File(getDataFolder(), "leaderboards.yml");
        pollsFile = new File(getDataFolder(), "polls.yml");
        // A missing file yields null and is simply skipped. A broken file also yields null, but
        // readData records it as unreadable so it is neither loaded nor overwritten.
        var savedLeaderboards = readData(leaderboardsFile);
        if (savedLeaderboards != null) leaderboards.load(savedLeaderboards);
        cooldownFile = new File(getDataFolder(), "cooldowns.yml");
        var savedCooldowns = readData(cooldownFile);
        if (savedCooldowns != null) cooldowns.load(savedCooldowns, System.currentTimeMillis());
        var savedVotes = readData(pollsFile);
        if (savedVotes != null) polls.load(savedVotes);
        guestbooksFile = new File(getDataFolder(), "guestbooks.yml");
        var savedBooks = readData(guestbooksFile);
        if (savedBooks != null) guestbooks.load(savedBooks);
        // The composer gets its ranking data through this adapter, so the rankings switch, the
        // objective cache and the choice between Core and reflection apply to painting just as
        // they do to commands.
        composer.rankings(new Composer.Rankings() {
            @Override public List<Leaderboards.Ranked> ranking(String source, boolean lowest) {
                return BoardsPlugin.this.ranking(source, lowest);
            }
            @Override public String empty(String source) {
                return BoardsPlugin.this.emptyRanking(source);
            }
            @Override public Board.Top effective(Board.Top top) {
                return BoardsPlugin.this.effective(top);
            }
        });
        load();
        editor = new BoardEditor(this, core, boardsFile.toPath());
        editor.registerPanel();
        editor.previewEvents(core.priority().stages());
        // A NewBoardPanel that cannot be registered leaves newBoard null; openNewBoard then
        // replies with the create usage text.
        try {
            newBoard = NewBoardPanel.register(this, core);
        } catch (RuntimeException missing) {
            getLogger().fine("New board menu unavailable; /boards create still works: " + missing);
        }
        owner.getServer().getPluginManager().registerEvents(editor, owner);
        owner.getServer().getPluginManager().registerEvents(this, owner);
        handleSharedEvents(core.priority().stages());
        // Both registrations call load(), so a save in the Core's config editor reloads boards
        // just as /boards reload does.
        core.settings().config().register(owner, "config.yml", this::load);
        core.settings().config().registerAll(owner, this::load);
        declareSwitches(core.settings().config(), owner, lang);
        // A failure here is logged and does not stop the commands below from being registered.
        try {
            registerPlaceholders(core.placeholders());
        } catch (RuntimeException missing) {
            getLogger().log(Level.WARNING, "Placeholders not registered", missing);
        }
        registerCommands();
        BoardsMenuEntries.register(this, core);
    }

    /**
     * Reads the raw config with a default of true, because on the first call from onEnable the
     * switches have not been read yet.
     */
    void registerTutorial() {
        if (!getConfig().getBoolean(Feature.TUTORIAL.path, true)) return;
        try {
            core.registerTutorial(owner());
        } catch (RuntimeException missing) {
            getLogger().fine("Tutorial not registered: " + missing);
        }
    }

    /**
     * Static, and given the editor, plugin and lang, so that it needs no enabled instance. It
     * labels three numeric settings and declares one toggle per Feature with its translated name
     * and help.
     */
    static void declareSwitches(ConfigEditorInterface config, org.bukkit.plugin.Plugin plugin, Lang lang) {
        config.label(plugin, "number-source-locale", lang.ref("number-locale-name"), lang.ref("number-locale-help"));
        config.label(plugin, "guestbooks.global-cooldown-seconds", lang.ref("book-global-name"), lang.ref("book-global-help"));
        config.label(plugin, "animated-images.overflow", lang.ref("gif-limit-name"), lang.ref("gif-limit-help"));
        for (Feature feature : Feature.values()) {
            config.feature(plugin, feature.path, lang.ref(feature.label()), lang.ref(feature.description()));
        }
    }

    private void registerCommands() {
        core.command().register(owner, lang, commandSpec(this));
    }

    /**
     * The Source adapter reads live state on each call: rankingSources is the key view of
     * rankingTops, so it reflects the latest load. The last lambda resolves a language key, or
     * returns the key itself while lang is null.
     */
    void registerPlaceholders(PlaceholderInterface registry) {
        BoardsPlaceholders.register(registry, owner, new BoardsPlaceholders.Source() {
            @Override public boolean on(Feature feature) { return BoardsPlugin.this.on(feature); }
            @Override public Polls polls() { return polls; }
            @Override public Guestbooks guestbooks() { return guestbooks; }
            @Override public java.util.Collection<String> rankingSources() { return rankingTops.keySet(); }
            @Override public List<Leaderboards.Ranked> ranking(String source) {
                return BoardsPlugin.this.ranking(source, BoardsPlugin.this.lowest(source));
            }
            @Override public String format(String source, double value) { return BoardsPlugin.this.format(source, value); }
            @Override public int boards() { return boards.size(); }
        }, key -> lang == null ? key : lang.ref(key));
    }

    private Feature.Switches switches;
    private String configProblem;
    private String boardsProblem;
    /**
     * Before the first load this returns the empty switch set from without().
     */
    private Feature.Switches switches() { return switches == null ? Feature.Switches.without() : switches; }
    private boolean on(Feature feature) { return switches().on(feature); }
    /**
     * Sends feature-off once, at the first switched-off feature, and returns true; callers return
     * at once when it does.
     */
    private boolean off(CommandSender sender, Feature... features) {
        for (Feature feature : features) {
            if (!on(feature)) {
                lang.send(sender, "feature-off");
                return true;
            }
        }
        return false;
    }

    /**
     * Tasks are closed before saveData, so no scheduled save or timer runs alongside the final
     * flush. Renderers are then removed from their MapViews so the maps stop painting from
     * runtimes that are about to be dropped.
     */
    public void onDisable() {
        if (editor != null) editor.close();
        if (newBoard != null) { try { newBoard.close(); } catch (RuntimeException ignored) {} newBoard = null; }
        if (tasks != null) tasks.close();
        saveData();
        if (packets != null) packets.clear();
        for (var entry : tilesByMap.entrySet()) {
            var view = Bukkit.getMap(entry.getKey());
            if (view != null) view.removeRenderer(entry.getValue());
        }
        tilesByMap.clear();
        boards.clear();
    }

    /**
     * Refreshes Bukkit's cached config from disk. A config.yml with a YAML error is left
     * unread, so the settings of the last good load stay in use.
     */
    boolean readConfig() {
        // YamlCheck.problem returns null when the file parses; otherwise it returns the location
        // of the error, which reload() later reports.
        configProblem = YamlCheck.problem(new File(getDataFolder(), "config.yml"));
        if (configProblem != null) {
            getLogger().severe("config.yml has a YAML error at " + configProblem + ". The file was left unchanged; "
                    + (configLoaded ? "the last working settings stay in use." : "the default settings are used.")
                    + " Fix it and run /boards reload.");
            return false;
        }
        reloadConfig();
        return true;
    }

    private static final double SWING_TOLERANCE = 0.25;

    /**
     * Rebuilds all live state from the files. The steps are ordered so that every check that can
     * fail runs before anything live is cleared. It is called at enable, by /boards reload, by the
     * config editor, and after create, remove and photo changes write boards.yml.
     */
    private void load() {
        // A broken config.yml stops a reload; the first load goes on with the defaults.
        if (!readConfig() && configLoaded) return;
        // Boards are read before anything is torn down, so a broken boards.yml keeps the live boards.
        boardsProblem = null;
        // boards.yml is only read while BOARDS is on.
        boolean readLayouts = Feature.Switches.read(getConfig()).on(Feature.BOARDS);
        var document = readLayouts ? readBoards() : null;
        // readBoards has already logged the error and set boardsProblem; returning here keeps
        // every live board and data structure as it was.
        if (readLayouts && document == null) return;
        Map<String, Board> layouts = new LinkedHashMap<>();
        Set<String> unreadable = new HashSet<>();
        var boardSection = document == null ? null : document.getConfigurationSection("boards");
        if (boardSection != null) {
            // Keys are lowercased for lookup. On the very first load with no live boards, a broken
            // layout is recorded in unreadable and the rest still load; on any later load, one
            // broken layout aborts the whole reload and keeps the running boards.
            for (String key : boardSection.getKeys(false)) {
                try {
                    layouts.put(key.toLowerCase(Locale.ROOT), Board.read(key, boardSection.getConfigurationSection(key)));
                } catch (RuntimeException broken) {
                    boardsProblem = key + ": " + broken.getMessage();
                    getLogger().warning("boards.yml: " + boardsProblem);
                    if (!configLoaded && boards.isEmpty()) unreadable.add(key.toLowerCase(Locale.ROOT));
                    else return;
                }
            }
        }
        configLoaded = true;
        // Gives navigation the previous and the new layouts before savedLayouts is replaced.
        if (readLayouts) navigation.reconcile(savedLayouts, layouts);
        savedLayouts = layouts;
        invalidLayouts = unreadable;
        // A reload is also the moment when data files that failed to parse are tried again.
        retryUnreadable();
        if (lang != null) {
            lang.reload();
            // Area flags are read again only once lang exists, since BoardFlags.load needs it.
            flags = BoardFlags.load(CoreApi.has("area-flags"), core, owner, lang);
        }
        // Clears cached assets so that edited image files are read again.
        assets.clear();
        // For example, animation-fps: 30 becomes 10 and 0 becomes 1.
        fps = Math.clamp(getConfig().getInt("animation-fps", 4), 1, 10);
        composer.maxFps(fps);
        // The underscore is replaced so that a value such as "de_DE" becomes the valid language
        // tag "de-DE".
        composer.numberLocale = Locale.forLanguageTag(
                getConfig().getString("number-source-locale", "en-US").replace('_', '-'));
        // The previous switches are kept to detect changes to the tutorial toggle here and to
        // command visibility at the end.
        var previous = switches;
        switches = Feature.Switches.read(getConfig());
        composer.switches(switches);
        // An older Core without unregisterMenu keeps the tutorial until a restart.
        if (previous != null && previous.on(Feature.TUTORIAL) != on(Feature.TUTORIAL)) {
            if (on(Feature.TUTORIAL)) {
                registerTutorial();
            } else {
                try { core.gui().unregisterMenu(owner, "tutorial"); } catch (LinkageError olderCore) {
                    getLogger().warning("This Core version requires a restart to hide the tutorial.");
                }
            }
        }
        // BOARDS is the master switch: rankings, polls and the editor count as off without it.
        boolean master = on(Feature.BOARDS);
        rankingsOn = master && on(Feature.RANKINGS);
        seedOffline = on(Feature.OFFLINE_STATS);
        playerMenuOn = on(Feature.RANKINGS_MENU);
        maxPlayers = Math.clamp(getConfig().getInt("leaderboards.max-players", 1000), 10, 100000);
        pollsOn = master && on(Feature.POLLS);
        // Logged before deadlines are switched off, naming the polls that this change will reopen.
        if (polls.deadlinesOn() && !on(Feature.POLL_DEADLINES) && !polls.reopening().isEmpty()) {
            getLogger().info("Disabling poll deadlines will reopen: " + String.join(", ", polls.reopening()));
        }
        polls.deadlines(on(Feature.POLL_DEADLINES));
        allowChange = on(Feature.VOTE_CHANGE);
        clockOff = !on(Feature.CLOCK);
        navigation.enabled(on(Feature.NAVIGATION));
        editorOff = !master || !on(Feature.EDITOR);
        photosOff = !on(Feature.PHOTOS);
        if (editorOff && editor != null) editor.endSessions();
        // Data is saved before tasks.cancel() drops any pending save task. savePending and seeding
        // are reset because the tasks they refer to are cancelled with it.
        saveData();
        tasks.cancel();
        savePending = false;
        seeding = null;
        objectiveCache.clear();
        badSources.clear();
        // Cleared and looked up again, so that PlaceholderAPI being added, removed or switched off
        // takes effect on reload.
        papi = null;
        if (on(Feature.PLACEHOLDERAPI) && Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            try {
                // The class is loaded through PlaceholderAPI's own class loader and called by
                // reflection, so this plugin runs with or without it.
                var placeholderApi = Class.forName("me.clip.placeholderapi.PlaceholderAPI", true,
                        Bukkit.getPluginManager().getPlugin("PlaceholderAPI").getClass().getClassLoader());
                papi = placeholderApi.getMethod("setPlaceholders", OfflinePlayer.class, String.class);
            } catch (ReflectiveOperationException | RuntimeException missing) {
                getLogger().warning("PlaceholderAPI found but not usable: " + missing);
            }
        }
        // Renderers of the old runtimes are detached before boards is cleared; the new runtimes
        // attach their own renderers further below.
        for (var entry : tilesByMap.entrySet()) {
            var view = Bukkit.getMap(entry.getKey());
            if (view != null) view.removeRenderer(entry.getValue());
        }
        tilesByMap.clear();
        lastClick.clear();
        if (packets != null) packets.clear();
        boards.clear();
        rankingTops.clear();
        sampled.clear();
        if (courseSources == null) courseSources = new HashSet<>();
        if (minigames == null) minigames = new MinigamesSource(Bukkit::getServicesManager, this::getLogger);
        if (rankingSources == null) rankingSources = new HashSet<>();
        if (coreCourses == null) coreCourses = Set.of();
        if (placeholderRankings == null) placeholderRankings = new PlaceholderRankings(this::rankingReader, this::getLogger);
        courseSources.clear();
        rankingSources.clear();
        boardPolls.clear();
        optionLabels = new HashMap<>();
        resolveRenderMode();
        double rawSight = getConfig().getDouble("packet-view-distance", 48);
        // NaN or infinity falls back to 48; other values are clamped to 8..256, so 300 becomes
        // 256.
        double sight = Double.isFinite(rawSight) ? Math.clamp(rawSight, 8, 256) : 48;
        var savedBoards = document == null ? null : document.getConfigurationSection("boards");
        boolean personal = on(Feature.PER_PLAYER);
        // Runs after savedLayouts was replaced, so frames are checked against the layouts just
        // read.
        for (var world : Bukkit.getWorlds()) reconcileFrames(world.getEntitiesByClass(ItemFrame.class));
        if (savedBoards != null) {
            for (String key : savedBoards.getKeys(false)) {
                try {
                    var current = layouts.get(key.toLowerCase(Locale.ROOT));
                    // Keys in the file without a parsed layout, such as ones recorded as
                    // unreadable on the first load, get no runtime.
                    if (current == null) continue;
                    BoardRuntime runtime = new BoardRuntime(current, this::sign, this::compose,
                            (b, p) -> page(b, p, System.currentTimeMillis()), checkTicks(current), personal);
                    // When packets can show the board, its item frames are removed; otherwise, or
                    // when packets are off, the board falls back to maps in item frames.
                    if (packetMode && packets.open(runtime, sight, this::click)) {
                        removeFrames(current, null);
                    } else {
                        if (packetMode) getLogger().warning("Board '" + key
                                + "' could not be shown by packets; it keeps its item frames.");
                        // Repairs the map list when its length differs from width × height or an
                        // id no longer resolves. For a 3x2 board with 5 saved ids, valid ids stay
                        // in their positions and a new map is created for each missing or dead
                        // slot, giving 6 ids.
                        if (current.maps.size() != current.width * current.height
                            || current.maps.stream().anyMatch(id -> Bukkit.getMap(id) == null)) {
                        World world = Bukkit.getWorld(current.world);
                        if (world == null) throw new IllegalArgumentException("world '" + current.world + "' is not loaded");
                        List<Integer> repaired = new ArrayList<>();
                        for (int i = 0; i < current.width * current.height; i++) {
                            Integer old = i < current.maps.size() ? current.maps.get(i) : null;
                            repaired.add(old != null && Bukkit.getMap(old) != null ? old : Bukkit.createMap(world).getId());
                        }
                        // The repaired ids are written to boards.yml at once so the new maps
                        // survive a restart. If the write fails, the old ids are put back in the
                        // document and the thrown exception skips this board.
                        savedBoards.set(key + ".maps", repaired);
                        try { core.data().files().write(boardsFile.toPath(), document); }
                        catch (java.io.IOException unsaved) {
                            savedBoards.set(key + ".maps", current.maps);
                            throw new IllegalStateException("Could not save the new map ids to boards.yml", unsaved);
                        }
                        current = current.withMaps(repaired);
                        // Rebuilt because current now carries the repaired map ids.
                        runtime = new BoardRuntime(current, this::sign, this::compose,
                                (b, p) -> page(b, p, System.currentTimeMillis()), checkTicks(current), personal);
                    }
                    for (int index = 0; index < current.maps.size(); index++) {
                        attach(Bukkit.getMap(current.maps.get(index)), runtime, index);
                    }
                    restoreFrames(current, null);
                    }
                    // The board becomes live only after its maps and frames are set up; any
                    // exception above skips it through the catch below.
                    boards.put(key.toLowerCase(Locale.ROOT), runtime);
                    // putIfAbsent lets the first board showing a source define that source's label
                    // and order. Minigames and ranking sources are read by sample(); stat and
                    // placeholder sources go into sampled; objective sources are read on demand.
                    for (var ranking : current.tops()) {
                        var kind = Leaderboards.kind(ranking.source());
                        if (kind.isEmpty()) {
                            getLogger().warning("Board '" + key + "': unknown ranking source '" + ranking.source()
                                    + "' (use stat:, placeholder:, objective:, minigames: or the namespace:key of another plugin's ranking)");
                            continue;
                        }
                        rankingTops.putIfAbsent(ranking.source(), ranking);
                        if (kind.equals("minigames")) courseSources.add(ranking.source());
                        else if (kind.equals("ranking")) rankingSources.add(ranking.source());
                        else if (!kind.equals("objective")) sampled.add(ranking.source());
                    }
                    // Collects the poll ids used by clicks so that /boards poll and /boards
                    // deadline know a poll before its first vote, and keeps the first label given
                    // to each option.
                    for (var click : current.clicks) {
                        if (click.vote().isBlank()) continue;
                        var target = Polls.target(click.vote());
                        if (target == null) {
                            getLogger().warning("Board '" + key + "': vote '" + click.vote()
                                    + "' must look like poll:option (a-z, 0-9, _ and -)");
                            continue;
                        }
                        boardPolls.add(target[0]);
                        if (!click.label().isBlank()) optionLabels.putIfAbsent(target[0] + ":" + target[1], click.label());
                    }
                } catch (RuntimeException broken) {
                    getLogger().log(Level.WARNING, "Board '" + key + "' in boards.yml is invalid and was skipped", broken);
                }
            }
        }
        // The packet tick runs every tick, and only while at least one board is shown by packets.
        if (packetMode && packets.count() > 0) tasks.timer(1, 1, packets::tick);
        // Sources that no longer belong to a board stop being read.
        minigames.retain(courseSources);
        // The Core reader keeps both ranking: sources and minigames: sources, since sample() may
        // route declared courses through it.
        var viaCore = new HashSet<>(rankingSources);
        viaCore.addAll(courseSources);
        placeholderRankings.retain(viaCore);
        // Sampling starts after 40 ticks and repeats every seconds × 20 ticks; the default of 60
        // seconds gives 1200 ticks, and the setting is clamped to 5..3600 seconds.
        if (rankingsOn && (!sampled.isEmpty() || !courseSources.isEmpty() || !rankingSources.isEmpty())) {
            int seconds = Math.clamp(getConfig().getInt("leaderboards.sample-seconds", 60), 5, 3600);
            tasks.timer(40, seconds * 20L, this::sample);
            seed();
        }
        // Subcommands are gated on switches, so clients get the command list again after a switch
        // change.
        if (previous != null && !previous.equals(switches)) {
            try {
                core.command().refresh();
            } catch (RuntimeException missing) {
                getLogger().log(Level.WARNING, "Command list not sent again", missing);
            }
        }
    }

    /**
     * Unknown values fall back to auto. "entities" or a switched-off PACKETS feature means item
     * frames. With "auto", missing packet support falls back quietly; with "packets", it is
     * logged. The PacketBoards instance is kept across reloads.
     */
    private void resolveRenderMode() {
        renderMode = getConfig().getString("render-mode", "auto").trim().toLowerCase(Locale.ROOT);
        if (!List.of("auto", "packets", "entities").contains(renderMode)) {
            getLogger().warning("render-mode '" + renderMode + "' is unknown (auto, packets or entities); using auto");
            renderMode = "auto";
        }
        packetMode = false;
        packetUnavailable = null;
        if (renderMode.equals("entities") || !on(Feature.PACKETS)) return;
        packetUnavailable = PacketBoards.unavailable(core.packages().clientDisplays());
        if (packetUnavailable == null) {
            if (packets == null) packets = new PacketBoards(owner, core.packages().clientDisplays());
            packetMode = true;
        } else if (renderMode.equals("packets")) {
            getLogger().warning("render-mode: packets is not available (" + packetUnavailable
                + "); boards use item frames.");
        }
    }

    /**
     * Counts every frame it removes and logs only when at least one was removed.
     */
    private int removeFrames(Board focus, org.bukkit.Chunk inside) {
        int removed = 0;
        for (var frames : BoardFrames.frames(focus, inside, boardKey).values()) {
            for (ItemFrame frame : frames) {
                frame.remove();
                removed++;
            }
        }
        if (removed > 0) getLogger().info("Board '" + focus.name + "' runs as packets: removed "
                + removed + " item frames (they come back with render-mode: entities).");
        return removed;
    }

    /**
     * Passes the frame-protection switch along, so restored frames get the current protection
     * state.
     */
    private void restoreFrames(Board focus, org.bukkit.Chunk inside) {
        BoardFrames.restore(focus, inside, boardKey, getLogger(), on(Feature.FRAME_PROTECTION));
    }

    /**
     * Only frames carrying the board tag are touched. Their fixed and invulnerable flags always
     * follow FRAME_PROTECTION. A frame is removed only while BOARDS is on, and only when no saved
     * layout of its name covers its block in its world; frames named after an unreadable layout
     * are kept.
     */
    private void reconcileFrames(java.util.Collection<? extends Entity> entities) {
        for (Entity entity : entities) {
            if (!(entity instanceof ItemFrame frame)) continue;
            String name = frame.getPersistentDataContainer().get(boardKey, PersistentDataType.STRING);
            if (name == null) continue;
            // Frames follow the protection switch even while BOARDS is off.
            boolean protect = on(Feature.FRAME_PROTECTION);
            if (frame.isFixed() != protect) frame.setFixed(protect);
            if (frame.isInvulnerable() != protect) frame.setInvulnerable(protect);
            if (!on(Feature.BOARDS)) continue;
            var key = name.toLowerCase(Locale.ROOT);
            if (invalidLayouts.contains(key)) continue;
            var board = savedLayouts.get(key);
            var at = frame.getLocation();
            if (board == null || !board.world.equals(frame.getWorld().getName())
                    || board.tileAt(at.getBlockX(), at.getBlockY(), at.getBlockZ()) < 0) {
                // A tagged frame that no saved board covers is left over.
                frame.remove();
            }
        }
    }

    /** Removes or restores the frames of the boards in a freshly loaded chunk. */
    @org.bukkit.event.EventHandler
    public void onEntitiesLoad(org.bukkit.event.world.EntitiesLoadEvent event) {
        // A tile lies in the chunk when its block coordinates shifted right by 4 equal the chunk
        // coordinates; the arithmetic shift floors, so block x = -1 falls in chunk -1, which
        // division by 16 would not give.
        org.bukkit.Chunk chunk = event.getChunk();
        List<BoardRuntime> touched = new ArrayList<>();
        for (BoardRuntime runtime : boards.values()) {
            var board = runtime.board;
            if (!board.world.equals(chunk.getWorld().getName())) continue;
            for (int index = 0; index < board.width * board.height; index++) {
                int[] block = Geometry.tile(board.x, board.y, board.z, board.facingX, board.facingZ,
                    index % board.width, index / board.width);
                if (block[0] >> 4 == chunk.getX() && block[2] >> 4 == chunk.getZ()) {
                    touched.add(runtime);
                    break;
                }
            }
        }
        // Skipped before the first load, since savedLayouts and the switches are not read yet.
        if (configLoaded) reconcileFrames(event.getEntities());
        if (touched.isEmpty()) return;
        // One tick later the chunk may have unloaded again, or a reload may have replaced the
        // runtime; both cases are skipped.
        tasks.later(1, () -> {
            if (!chunk.isLoaded()) return;
            for (BoardRuntime runtime : touched) {
                var current = boards.get(runtime.board.name.toLowerCase(Locale.ROOT));
                if (current != runtime) continue;
                if (packetMode && packets.has(current.board.name.toLowerCase(Locale.ROOT))) removeFrames(current.board, chunk);
                else restoreFrames(current.board, chunk);
            }
        });
    }

    /**
     * On a read or parse failure, returns null after setting boardsProblem. Callers treat null as
     * a refusal to write, so a broken boards.yml is never overwritten.
     */
    private YamlConfiguration readBoards() {
        try {
            // A changed file may repair an earlier validation failure as well as introduce a new one.
            boardsProblem = null;
            return readStrict(boardsFile);
        } catch (java.io.IOException | org.bukkit.configuration.InvalidConfigurationException broken) {
            boardsProblem = YamlCheck.describe(broken.getMessage());
            getLogger().log(Level.SEVERE,
                    "boards.yml could not be read; live boards are retained and /boards create|remove are refused so the file is not overwritten. Fix it and run /boards reload.",
                    broken);
            return null;
        }
    }

    /**
     * A missing file yields an empty document rather than an error; a parse error is thrown to the
     * caller.
     */
    static YamlConfiguration readStrict(File file) throws java.io.IOException, org.bukkit.configuration.InvalidConfigurationException {
        var document = new YamlConfiguration();
        if (file.exists()) document.load(file);
        return document;
    }

    private final Set<File> unreadable = new HashSet<>();

    /**
     * Null either for a missing file, which is not an error, or for a broken one, which is added
     * to unreadable so that write() refuses to replace it.
     */
    private YamlConfiguration readData(File file) {
        if (!file.exists()) return null;
        var document = new YamlConfiguration();
        try {
            document.load(file);
            return document;
        } catch (java.io.IOException | org.bukkit.configuration.InvalidConfigurationException broken) {
            unreadable.add(file);
            getLogger().log(Level.SEVERE, file.getName()
                    + " could not be read and will not be overwritten until it is fixed (run /boards reload after fixing)", broken);
            return null;
        }
    }

    private Set<String> invalidLayouts = Set.of();

    /**
     * Iterates over a copy because repaired files are removed from the set during the loop; each
     * repaired file is loaded into the store it belongs to.
     */
    private void retryUnreadable() {
        for (File file : Set.copyOf(unreadable)) {
            var repaired = readData(file);
            if (repaired == null) continue;
            if (file.equals(cooldownFile)) cooldowns.load(repaired, System.currentTimeMillis());
            else if (file.equals(pollsFile)) polls.load(repaired);
            else if (file.equals(guestbooksFile)) guestbooks.load(repaired);
            else if (file.equals(leaderboardsFile)) leaderboards.load(repaired);
            unreadable.remove(file);
        }
    }

    /**
     * Cooldowns are marked saved only after a successful write. The other stores are marked dirty
     * again when the write fails, so the next save tries again.
     */
    private void saveData() {
        if (cooldowns != null && cooldowns.dirty()
                && write(cooldownFile, cooldowns.save(System.currentTimeMillis()))) cooldowns.saved();
        if (leaderboards.dirty()) {
            if (!write(leaderboardsFile, leaderboards.save())) leaderboards.markDirty();
        }
        if (polls.dirty()) {
            if (!write(pollsFile, polls.save())) polls.markDirty();
        }
        if (guestbooks != null && guestbooks.dirty()) {
            if (!write(guestbooksFile, guestbooks.save())) guestbooks.markDirty();
        }
    }

    /**
     * Returns false both for an unreadable file and for an I/O error, and callers keep their dirty
     * state either way.
     */
    private boolean write(File file, YamlConfiguration document) {
        // Data files that could not be read are not overwritten; fixing and reloading resumes use.
        if (file == null || unreadable.contains(file)) return false;
        try {
            core.data().files().write(file.toPath(), document);
            return true;
        } catch (java.io.IOException io) {
            getLogger().log(Level.WARNING, "Could not save " + file.getName(), io);
            return false;
        }
    }

    /** Saves dirty data once, 100 ticks later. */
    private void scheduleSave() {
        if (savePending
                || (cooldowns == null || !cooldowns.dirty()) && !leaderboards.dirty() && !polls.dirty()
                && (guestbooks == null || !guestbooks.dirty())) return;
        savePending = true;
        tasks.later(100, () -> { savePending = false; saveData(); });
    }

    private boolean savePending;

    /**
     * Returns an empty list while rankings are off. Otherwise it chooses the reader by the prefix
     * kind of the source; an unknown kind also yields an empty list.
     */
    List<Leaderboards.Ranked> ranking(String source, boolean lowest) {
        if (!rankingsOn) return List.of();
        return switch (Leaderboards.kind(source)) {
            case "stat", "placeholder" -> leaderboards.ranking(source, lowest);
            case "objective" -> objective(source, lowest);
            // A minigames source that the Core declares is read through it; any other is read
            // through MinigamesSource.
            case "minigames" -> coreCourses != null && coreCourses.contains(source) && placeholderRankings != null
                    ? placeholderRankings.ranking(source, lowest)
                    : minigames == null ? List.of() : minigames.ranking(source, lowest);
            case "ranking" -> placeholderRankings == null ? List.of() : placeholderRankings.ranking(source, lowest);
            default -> List.of();
        };
    }

    /** Looked up once, on first use. */
    RankingReader rankingReader() {
        if (rankingReaderChecked) return rankingReader;
        rankingReaderChecked = true;
        if (core == null) return null;
        rankingReader = rankingReader(CoreApi.has("placeholder-rankings"), core::placeholders, getLogger());
        return rankingReader;
    }

    /**
     * Null when the Core does not offer placeholder rankings or building the reader fails; a
     * LinkageError is caught as well, for a Core without the expected classes.
     */
    static RankingReader rankingReader(boolean offered, Supplier<PlaceholderInterface> registry,
                                       Logger log) {
        if (!offered) return null;
        try {
            return CoreRankings.of(registry.get());
        } catch (RuntimeException | LinkageError broken) {
            if (log != null) log.warning("Rankings of other plugins cannot be read: " + broken);
            return null;
        }
    }

    /**
     * True for ranking: sources and for minigames: sources the Core declared at the last sample.
     */
    private boolean viaCore(String source) {
        var kind = Leaderboards.kind(source);
        return kind.equals("ranking") || kind.equals("minigames") && coreCourses != null && coreCourses.contains(source);
    }

    /** The label and order a ranking declared, unless the board's top spells its own. */
    Board.Top effective(Board.Top top) {
        // Only sources read through the Core get defaults; board-only sources and unknown ones
        // keep the top as it is.
        if (top == null || placeholderRankings == null || !viaCore(top.source())) return top;
        return placeholderRankings.info(top.source())
                .map(info -> top.defaults(info.lowest(), info.format())).orElse(top);
    }

    /** The text of an empty ranking: unavailable when its source cannot be read. */
    private String emptyRanking(String source) {
        // The kind decides between "action-unavailable" and "ranking-empty". For example, a
        // placeholder: source without PlaceholderAPI, or an objective: source whose objective does
        // not exist, reads as unavailable.
        if (!rankingsOn) return "";
        boolean gone = switch (Leaderboards.kind(source)) {
            case "stat" -> badSources.contains(source);
            case "placeholder" -> papi == null;
            case "minigames" -> coreCourses.contains(source)
                    ? placeholderRankings.unavailable(source) : minigames.unavailable(source);
            case "ranking" -> placeholderRankings.unavailable(source);
            case "objective" -> Bukkit.getScoreboardManager() == null
                    || Bukkit.getScoreboardManager().getMainScoreboard()
                    .getObjective(Leaderboards.argument(source)) == null;
            default -> true;
        };
        return lang.plain(Bukkit.getConsoleSender(), gone ? "action-unavailable" : "ranking-empty");
    }

    private Board.Top topOf(String source) {
        return effective(rankingTops.get(source));
    }

    /** Whether the lowest value ranks first: the board's top, else the declared ranking, else the source's default. */
    private boolean lowest(String source) {
        var top = topOf(source);
        if (top != null) return top.lowest();
        if (Leaderboards.kind(source).equals("ranking") && placeholderRankings != null) {
            return placeholderRankings.declared(source).map(RankingReader.Info::lowest).orElse(false);
        }
        return Board.lowestFirst(null, source);
    }

    /**
     * The cache key joins the source and the order, for example "objective:kills" with true gives
     * "objective:killstrue", so both orders are cached separately. Entries beginning with '#' are
     * skipped, and only set scores count.
     */
    private List<Leaderboards.Ranked> objective(String source, boolean lowest) {
        String key = source + lowest;
        long now = System.currentTimeMillis();
        var cached = objectiveCache.get(key);
        if (cached != null && now - cached.at() < 1000) return cached.ranking();
        List<Leaderboards.Entry> entries = new ArrayList<>();
        var manager = Bukkit.getScoreboardManager();
        var objective = manager == null ? null : manager.getMainScoreboard()
                .getObjective(Leaderboards.argument(source));
        if (objective != null) {
            for (String entry : manager.getMainScoreboard().getEntries()) {
                if (entry.startsWith("#")) continue;
                var score = objective.getScore(entry);
                if (score.isScoreSet()) entries.add(new Leaderboards.Entry(null, entry, score.getScore(), 0));
            }
        }
        var ranking = Leaderboards.rank(entries, lowest);
        objectiveCache.put(key, new Cached(ranking, now));
        return ranking;
    }

    /**
     * Online players are read only when some source needs sampling. minigames and ranking sources
     * are read on every run, and a save is scheduled afterwards.
     */
    private void sample() {
        long now = System.currentTimeMillis();
        if (!sampled.isEmpty()) {
            for (Player player : Bukkit.getOnlinePlayers()) sample(player, now);
        }
        Function<UUID, String> onlineName = id -> {
            Player online = Bukkit.getPlayer(id);
            return online == null ? null : online.getName();
        };
        // Courses the Core declares are read through it; the rest by reflection.
        coreCourses = courseSources.isEmpty() || !placeholderRankings.available()
                ? Set.of() : Set.copyOf(placeholderRankings.declaredAmong(courseSources));
        var throughCore = new HashSet<>(rankingSources);
        throughCore.addAll(coreCourses);
        placeholderRankings.sample(throughCore, onlineName);
        var reflective = new HashSet<>(courseSources);
        reflective.removeAll(coreCourses);
        minigames.sample(reflective, onlineName);
        scheduleSave();
    }

    /**
     * Each value is stored under the player's id and current name, with the ranking's order so
     * that the leaderboard keeps the right end when it trims.
     */
    private void sample(Player player, long now) {
        for (String source : sampled) {
            Double value = value(player, source);
            if (value == null) continue;
            leaderboards.put(source, player.getUniqueId(), player.getName(), value, now, maxPlayers, 50, lowest(source));
        }
    }

    /**
     * stat: sources read the server's statistic. placeholder: sources need PlaceholderAPI and an
     * online player. For example, a resolved "1,234.5" is parsed with numberLocale, while a token
     * returned unchanged or a text without any digit yields null. Any failure is logged once per
     * source.
     */
    private Double value(OfflinePlayer player, String source) {
        String argument = Leaderboards.argument(source);
        try {
            if (Leaderboards.kind(source).equals("stat")) return (double) statistic(player, argument);
            if (papi == null || !(player instanceof Player online)) return null;
            String resolved = (String) papi.invoke(null, online, argument);
            // PlaceholderAPI leaves unknown tokens untouched, which must read as "no value" rather
            // than as the number they happen to contain.
            if (resolved == null || resolved.equals(argument) || !resolved.matches(".*[0-9].*")) return null;
            return Board.number(resolved, composer.numberLocale);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            if (badSources.add(source)) getLogger().warning("Ranking source '" + source + "' cannot be read: " + failure);
            return null;
        }
    }

    /**
     * The argument splits at the first colon, so "MINE_BLOCK:DIAMOND_ORE" yields a statistic and a
     * material. Untyped statistics ignore the second part; unknown names make valueOf throw, which
     * value() catches.
     */
    private static int statistic(OfflinePlayer player, String argument) {
        String[] parts = argument.split(":", 2);
        var statistic = Statistic.valueOf(parts[0].trim().toUpperCase(Locale.ROOT));
        return switch (statistic.getType()) {
            case UNTYPED -> player.getStatistic(statistic);
            case BLOCK, ITEM -> {
                var material = parts.length < 2 ? null : Material.matchMaterial(parts[1].trim());
                if (material == null) throw new IllegalArgumentException(statistic
                    + " needs a block or item, e.g. " + statistic + ":DIAMOND_ORE");
                yield player.getStatistic(statistic, material);
            }
            case ENTITY -> {
                if (parts.length < 2) throw new IllegalArgumentException(statistic
                    + " needs a mob, e.g. " + statistic + ":ZOMBIE");
                yield player.getStatistic(statistic, EntityType.valueOf(parts[1].trim().toUpperCase(Locale.ROOT)));
            }
        };
    }

    /**
     * A snapshot of an offline player taken on the main thread, so that the async part never calls
     * Bukkit.
     */
    private record Seed(UUID id, String name, long lastSeen) {}
    private record Found(String source, Seed player, long value) {}

    /** Reads the saved statistics of offline players once for stat sources not yet seeded. */
    private void seed() {
        if (!seedOffline || seeding != null) return;
        List<String> pending = sampled.stream().filter(source ->
            Leaderboards.kind(source).equals("stat") && !leaderboards.seeded(source)).toList();
        if (pending.isEmpty()) return;
        var finished = new BukkitTask[1];
        finished[0] = tasks.later(60, () -> {
            if (seeding != finished[0]) return;
            Map<String, OfflineStats.Key> keys = new LinkedHashMap<>();
            for (String source : pending) {
                try {
                    keys.put(source, OfflineStats.key(Leaderboards.argument(source)));
                } catch (RuntimeException invalid) {
                    if (badSources.add(source)) getLogger().warning("Ranking source '" + source + "' cannot be read: " + invalid);
                }
            }
            List<OfflinePlayer> candidates = new ArrayList<>(List.of(Bukkit.getOfflinePlayers()));
            // Online players are left out because sample() reads them live; the rest are sorted by
            // the most recent login and capped at maxPlayers.
            candidates.removeIf(player -> player.getName() == null || player.isOnline());
            candidates.sort(Comparator.comparingLong(OfflinePlayer::getLastPlayed).reversed());
            List<Seed> queue = candidates.subList(0, Math.min(candidates.size(), maxPlayers)).stream()
                .map(player -> new Seed(player.getUniqueId(), player.getName(), player.getLastPlayed())).toList();
            // The stats folder is found from the first world's folder; with no worlds loaded,
            // nothing is read.
            var level = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().getFirst().getWorldFolder().toPath();
            var folder = level == null ? null : OfflineStats.folder(level);
            tasks.async(() -> {
                List<Found> gathered = new ArrayList<>();
                int skipped = 0;
                if (folder != null && !keys.isEmpty()) {
                    for (Seed player : queue) {
                        try {
                            Map<OfflineStats.Key, Long> values = OfflineStats.read(folder, player.id(), keys.values());
                            for (var target : keys.entrySet()) {
                                Long value = values.get(target.getValue());
                                // Zero and missing values are not added, so players who never did
                                // the thing stay out of the ranking.
                                if (value != null && value > 0) gathered.add(new Found(target.getKey(), player, value));
                            }
                        } catch (java.io.IOException unreadable) {
                            skipped++;
                        }
                    }
                }
                int couldNotRead = skipped;
                // If the plugin is disabled between this check and runTask, the
                // IllegalPluginAccessException is swallowed and the results are dropped.
                if (!isEnabled()) return;
                try {
                    Bukkit.getScheduler().runTask(owner, () -> {
                        if (seeding != finished[0]) return;
                        seeding = null;
                        for (Found found : gathered) {
                            leaderboards.put(found.source(), found.player().id(), found.player().name(),
                                found.value(), found.player().lastSeen(), maxPlayers, 50, lowest(found.source()));
                        }
                        // Every pending source is marked seeded, including those whose files
                        // failed, so the next load does not read them again.
                        for (String source : pending) leaderboards.markSeeded(source);
                        getLogger().info("Rankings: read saved statistics of " + queue.size()
                            + " players for " + pending
                            + (couldNotRead > 0 ? " (" + couldNotRead + " stats files could not be read)" : ""));
                        boards.values().forEach(BoardRuntime::invalidate);
                        scheduleSave();
                    });
                } catch (IllegalPluginAccessException closed) {}
            });
        });
        seeding = finished[0];
    }

    Lang lang() { return lang; }
    /**
     * Requires rankings, the menu switch and at least one ranking shown on a board.
     */
    boolean playerMenuOn() { return rankingsOn && playerMenuOn && !rankingTops.isEmpty(); }
    String label(String source) { return label(null, source); }

    /** The board's label, else the declared one, else one made from the source. */
    String label(CommandSender viewer, String source) {
        var top = rankingTops.get(source);
        if (top != null && !top.label().isBlank()) return top.label();
        if (viaCore(source) && placeholderRankings != null) {
            var info = placeholderRankings.info(source).or(() -> placeholderRankings.declared(source));
            if (info.isPresent() && !info.get().label().isBlank()) return text(viewer, info.get().label());
        }
        return Leaderboards.label(source);
    }

    /** Resolves a language key for the viewer; falls back to the text itself. */
    private String text(CommandSender viewer, String textOrRef) {
        try {
            return core == null ? textOrRef : core.lang().resolve(viewer, textOrRef);
        } catch (RuntimeException missing) {
            return textOrRef;
        }
    }

    /**
     * Keyed by source in rankingTops order; sources where the named player has no place are left
     * out.
     */
    Map<String, Leaderboards.Ranked> places(String player) {
        Map<String, Leaderboards.Ranked> out = new LinkedHashMap<>();
        for (var top : rankingTops.values()) {
            var place = Leaderboards.find(ranking(top.source(), lowest(top.source())), player);
            if (place != null) out.put(top.source(), place);
        }
        return out;
    }

    /**
     * The board's format wins; a declared ranking: source uses its own format; anything else is
     * formatted as "number".
     */
    String format(String source, double value) {
        var top = topOf(source);
        if (top != null) return Leaderboards.format(value, top.format());
        String fallback = Leaderboards.kind(source).equals("ranking") && placeholderRankings != null
                ? placeholderRankings.declared(source).map(RankingReader.Info::format).orElse("number") : "number";
        return Leaderboards.format(value, fallback);
    }

    /**
     * Time of each player's last item drop, used to ignore the arm swing that a drop causes.
     */
    private final Map<UUID, Long> lastDrop = new HashMap<>();
    /**
     * Map id to the tile renderer attached to it; used to detach renderers on reload or disable,
     * and to skip maps onMapLoad has already handled.
     */
    private final Map<Integer, BoardRuntime.Tile> tilesByMap = new HashMap<>();
    private NamespacedKey boardKey;
    private Assets assets;
    private Composer composer;
    private MapColors colors;
    private BoardEditor editor;
    private NewBoardPanel newBoard;
    private File boardsFile;
    /**
     * Every layout read from boards.yml, including those whose runtime failed; room checks and
     * frame reconciliation use it.
     */
    private Map<String, Board> savedLayouts = Map.of();
    private final Map<String, BoardRuntime> boards = new LinkedHashMap<>();

    /**
     * All existing renderers, including the default one, are removed first, so that only the board
     * tile paints; the map is locked and shows no position cursor.
     */
    private void attach(MapView view, BoardRuntime tile, int index) {
        if (view == null) return;
        for (var renderer : new ArrayList<>(view.getRenderers())) view.removeRenderer(renderer);
        view.setTrackingPosition(false);
        view.setUnlimitedTracking(false);
        view.setLocked(true);
        var renderer = tile.tile(index);
        view.addRenderer(renderer);
        tilesByMap.put(view.getId(), renderer);
    }

    /** Attaches a board tile to a map that is initialized after the boards were loaded. */
    @org.bukkit.event.EventHandler
    public void onMapLoad(org.bukkit.event.server.MapInitializeEvent event) {
        int id = event.getMap().getId();
        if (tilesByMap.containsKey(id)) return;
        for (BoardRuntime runtime : boards.values()) {
            // Boards shown by packets get no map renderers.
            if (packetMode && packets.has(runtime.board.name.toLowerCase(Locale.ROOT))) continue;
            int index = runtime.board.maps.indexOf(id);
            if (index >= 0) { attach(event.getMap(), runtime, index); return; }
        }
    }

    /**
     * Always page 0 while PAGES is off. A null viewer, as on shared boards, is passed to
     * navigation as a null id.
     */
    private int page(Board board, Player viewer, long now) {
        if (!on(Feature.PAGES)) return 0;
        return navigation.page(board, viewer == null ? null : viewer.getUniqueId(), now);
    }

    // region Guestbooks

    boolean guestbooksOn() { return on(Feature.BOARDS) && on(Feature.GUESTBOOKS); }
    /**
     * Guestbook entries shown per chat page.
     */
    private static final int PAGE = 8;

    /**
     * Returns whole seconds, rounded up. Example: per-book cooldown 60 s, last entry at t = 0 ms,
     * now t = 30,500 ms, so until = 60,000 and (29,500 + 999) / 1000 = 30. The global cooldown
     * applies across all books, the later of the two ends wins, and admins never wait.
     */
    private long guestbookWait(Player player, String book, long now) {
        long own = Math.clamp(getConfig().getLong("guestbooks.cooldown-seconds", 60), 0, 86400) * 1000;
        long global = Math.clamp(getConfig().getLong("guestbooks.global-cooldown-seconds", 0), 0, 86400) * 1000;
        Long last = guestbookCooldowns.get(player.getUniqueId() + "/" + book);
        long until = Math.max(
            last == null ? 0 : last + own,
            guestbookCooldowns.getOrDefault(player.getUniqueId().toString(), 0L) + global);
        return player.hasPermission("vystormboards.admin") ? 0 : Math.max(0, (until - now + 999) / 1000);
    }

    /**
     * With no id it lists the books. Without "clear" or "remove" it shows one page with clickable
     * remove buttons. Removal and clearing go through confirm, and only once the confirmation
     * arrives.
     */
    void guestbook(CommandSender sender, String id, String action, String argument) {
        if (off(sender, Feature.BOARDS, Feature.GUESTBOOKS)) return;
        if (id == null) {
            if (guestbooks.ids().isEmpty()) { lang.send(sender, "guestbook.none"); return; }
            for (String book : guestbooks.ids()) {
                core.compat().platform().sendMessage(sender, lang.component(sender, "guestbook.list-entry",
                    "book", book, "count", guestbooks.entries(book).size())
                    .clickEvent(net.kyori.adventure.text.event.ClickEvent.runCommand("/boards guestbook " + book)));
            }
            return;
        }
        String book = id.toLowerCase(Locale.ROOT);
        var entries = guestbooks.entries(book);
        if (!"clear".equals(action) && !"remove".equals(action)) {
            if (entries.isEmpty()) { lang.send(sender, "guestbook.empty-book", "book", book); return; }
            lang.send(sender, "guestbook.header", "book", book, "count", entries.size());
            int page = 1;
            if ("page".equals(action)) {
                // The page is clamped to the last page: 17 entries give (17 - 1) / 8 + 1 = 3. A
                // missing or non-numeric argument keeps page 1.
                try { page = Math.clamp(Integer.parseInt(argument), 1, (entries.size() - 1) / PAGE + 1); }
                catch (NumberFormatException ignored) {}
            }
            int from = (page - 1) * PAGE;
            for (int i = from; i < Math.min(from + PAGE, entries.size()); i++) {
                var entry = entries.get(i);
                core.compat().platform().sendMessage(sender, lang.component(sender, "guestbook.line", "number", i + 1,
                        "player", entry.name(), "text", entry.text())
                    .append(Component.space()).append(lang.component(sender, "guestbook.remove-button")
                        .clickEvent(net.kyori.adventure.text.event.ClickEvent.runCommand(
                            "/boards guestbook " + book + " remove " + entry.id()))));
            }
            String command = "/boards guestbook " + book + " page ";
            if (page > 1) core.compat().platform().sendMessage(sender,
                Component.text("← " + (page - 1)).clickEvent(net.kyori.adventure.text.event.ClickEvent.runCommand(command + (page - 1))));
            if (from + PAGE < entries.size()) core.compat().platform().sendMessage(sender,
                Component.text((page + 1) + " →").clickEvent(net.kyori.adventure.text.event.ClickEvent.runCommand(command + (page + 1))));
            return;
        }
        boolean clear = "clear".equals(action);
        // Entries are matched by their id, not by their position in the list, so a removal still
        // hits the right entry after others were added.
        var target = entries.stream().filter(entry -> entry.id().toString().equals(argument)).findFirst().orElse(null);
        if (!clear && target == null) { lang.send(sender, "guestbook.no-entry", "number", argument == null ? "?" : argument, "book", book); return; }
        var preview = clear
            ? lang.component(sender, "qol.clear-book", "book", book, "count", entries.size())
            : lang.component(sender, "guestbook.line", "number", entries.indexOf(target) + 1,
                "player", target.name(), "text", target.text());
        // A clear applies only while the book is unchanged; a removal only while the entry still exists.
        confirm(sender, preview, () -> {
            // Checked again at confirm time, because the switches or the guestbooks file may have
            // changed while the dialog was open.
            if (off(sender, Feature.BOARDS, Feature.GUESTBOOKS) || unreadable.contains(guestbooksFile)) return;
            // entries is the list read when the question was asked; any entry added or removed
            // since makes the clear expire.
            if (clear && entries.equals(guestbooks.entries(book))) {
                lang.send(sender, "guestbook.cleared", "book", book, "count", guestbooks.clear(book));
            } else if (!clear && guestbooks.remove(book, target.id())) {
                lang.send(sender, "guestbook.removed", "book", book, "number", entries.indexOf(target) + 1);
            } else {
                lang.send(sender, "qol.expired");
                return;
            }
            refreshGuestbook(book);
        });
    }

    /**
     * Only boards whose text mentions this book repaint, and the change is saved with the usual
     * delay.
     */
    private void refreshGuestbook(String book) {
        for (var shown : boards.values()) {
            if (shown.board.mentions("{guestbook:" + book)) shown.invalidate();
        }
        scheduleSave();
    }

    /**
     * Case-insensitive, so both {vote:...} and {votes:...} tokens are replaced while polls are
     * off.
     */
    private static final java.util.regex.Pattern DISABLED_VOTE =
        java.util.regex.Pattern.compile("(?i)\\{votes?:[^}]*}");
    private static final java.util.regex.Pattern DISABLED_BOOK =
        java.util.regex.Pattern.compile("(?i)\\{guestbook:[^}]*}");
    private static final java.util.regex.Pattern DISABLED_COUNTDOWN =
        java.util.regex.Pattern.compile("(?i)\\{countdown:[^}]*}");

    // Tokens of a switched-off feature show the translated unavailable text.
    private String unavailableTokens(String value, java.util.regex.Pattern token, Player viewer) {
        var found = token.matcher(value);
        if (!found.find()) return value;
        return found.replaceAll(java.util.regex.Matcher.quoteReplacement(
            lang.plain(viewer, "action-unavailable")));
    }

    /**
     * The order matters: poll tokens are expanded first, then tokens of switched-off features
     * become the unavailable text, then built-in tokens, countdowns, viewer tokens and
     * PlaceholderAPI, with guestbook tokens last.
     */
    String placeholders(String text, Player viewer, Board board) {
        if (pollsOn) text = polls.apply(text, viewer == null ? null : viewer.getUniqueId(),
            (poll, option) -> optionLabel(viewer, poll, option));
        String value = text;
        if (!pollsOn) value = unavailableTokens(value, DISABLED_VOTE, viewer);
        if (!guestbooksOn()) value = unavailableTokens(value, DISABLED_BOOK, viewer);
        if (!on(Feature.COUNTDOWNS)) value = unavailableTokens(value, DISABLED_COUNTDOWN, viewer);
        if (on(Feature.PLACEHOLDERS)) {
            value = value.replace("{online}", Integer.toString(Bukkit.getOnlinePlayers().size()))
                    .replace("{max}", Integer.toString(Bukkit.getMaxPlayers()))
                    .replace("{time}", LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm")))
                    .replace("{date}", LocalDate.now().toString())
                    .replace("{board}", board.name)
                    // Page-less boards report themselves as page 1 of 1.
                    .replace("{page}", Integer.toString(page(board, viewer, System.currentTimeMillis()) + 1))
                    .replace("{pages}", Integer.toString(Math.max(1, board.pages.size())));
        }
        if (on(Feature.COUNTDOWNS)) value = Countdown.apply(value, Instant.now(), java.time.ZoneId.systemDefault(),
            days -> lang.plain(viewer != null ? viewer : Bukkit.getConsoleSender(), "countdown-days", "days", Long.toString(days)));
        if (viewer != null) {
            if (on(Feature.PLACEHOLDERS)) {
                // The name is escaped, so it shows as text rather than being read as MiniMessage
                // tags.
                value = value.replace("{player}", MiniMessage.miniMessage().escapeTags(viewer.getName()))
                    .replace("{world}", viewer.getWorld().getName());
            }
            // The clock reads the time of the viewer's world.
            value = WorldClock.apply(value, !clockOff, () -> viewer.getWorld().getTime());
            if (papi != null && value.indexOf('%') >= 0) {
                // A failing placeholder is logged once and keeps its own text.
                var placeholders = PAPI_TOKEN.matcher(value);
                value = placeholders.replaceAll(match -> {
                    String token = match.group();
                    try {
                        String replacement = (String) papi.invoke(null, viewer, token);
                        return java.util.regex.Matcher.quoteReplacement(replacement == null ? token : replacement);
                    } catch (ReflectiveOperationException | RuntimeException failure) {
                        if (badSources.add(token)) getLogger().warning("Placeholder " + token + " failed: " + failure.getCause());
                        return java.util.regex.Matcher.quoteReplacement(token);
                    }
                });
            }
        } else if (!on(Feature.PER_PLAYER)) {
            // Shared boards have no viewer: player and world tokens are blanked and the clock is off.
            value = WorldClock.apply(value.replace("{player}", "").replace("{world}", ""),
                false, () -> 0L);
        }
        if (guestbooks != null && guestbooksOn()) value = guestbooks.apply(value);
        return value;
    }

    /** A key that changes whenever the painted page would. */
    private String sign(Board board, Player viewer, int page) {
        long now = System.currentTimeMillis();
        var key = new StringBuilder().append(page).append('\0');
        for (var element : board.visiblePage(page)) sign(key, element, board, viewer, now);
        return key.toString();
    }

    private void sign(StringBuilder key, Board.Element element, Board board, Player viewer, long now) {
        switch (element) {
            case Board.Text text -> key.append(placeholders(text.text(), viewer, board));
            // Records only whether the face is loaded, so the key changes once a head download
            // completes.
            case Board.Head head -> key.append(assets.face(
                head.player().isBlank() && viewer != null ? viewer.getName() : head.player()) != null);
            case Board.Progress progress -> key.append(placeholders(progress.value(), viewer, board))
                    .append('/').append(placeholders(progress.max(), viewer, board));
            case Board.Image image -> {
                // refreshPhotos is called while building the key, so photo sources are checked
                // whenever the board is checked.
                if (on(Feature.IMAGES) && on(Feature.PHOTOS)) assets.refreshPhotos(image.file());
                // The current animation frame index is part of the key, so an animated image
                // repaints once per frame.
                key.append(composer.frame(image.file(), now, fps));
            }
            case Board.Gated gated -> {
                // The viewer's permission result is included, so a permission change shows or
                // hides the gated element.
                key.append(viewer != null && allowed(viewer, gated.permission()));
                sign(key, gated.element(), board, viewer, now);
            }
            case Board.Top ranking -> {
                // Format, order and every shown row, with its head state, go into the key; an
                // empty ranking adds its empty text instead.
                var shown = effective(ranking);
                key.append(shown.format()).append(shown.lowest()).append(';');
                var rows = ranking(shown.source(), shown.lowest());
                if (rows.isEmpty()) key.append(emptyRanking(shown.source()));
                for (var row : Composer.rows(rows, shown, viewer == null ? "" : viewer.getName())) {
                    key.append(row.rank()).append(row.name()).append('=').append(row.value())
                            .append(shown.heads() && assets.face(row.name()) != null).append(';');
                }
            }
            default -> {}
        }
        key.append('\0');
    }

    private static boolean allowed(Player viewer, String permission) {
        return Board.permitted(permission, viewer::hasPermission);
    }

    /**
     * {page} is replaced with the page being painted before the other placeholders run, so each
     * page shows its own number. The ARGB pixels are then converted to map colors.
     */
    private byte[] compose(Board board, Player viewer, int page) {
        long now = System.currentTimeMillis();
        int[] pixels = composer.render(board,
                text -> placeholders(on(Feature.PLACEHOLDERS) ? text.replace("{page}", Integer.toString(page + 1)) : text,
                    viewer, board),
                viewer == null ? "" : viewer.getName(),
                permission -> viewer != null && viewer.hasPermission(permission), now, page);
        return colors.convert(pixels);
    }

    /** Renders a page for the editor preview as the given viewer sees it. */
    int[] editorPixels(Board board, Player viewer, int page) {
        return composer.render(board,
                text -> placeholders(text.replace("{page}", Integer.toString(page + 1)), viewer, board),
                viewer.getName(), viewer::hasPermission, System.currentTimeMillis(), page, true);
    }

    /**
     * With pages, the check interval is at most half a page period, but never under 20 ticks:
     * pageSeconds 10 gives 100 ticks, pageSeconds 1 gives 20. Animated or photo images lower it to
     * one animation frame: 4 fps gives 5 ticks, 10 fps gives 2.
     */
    private int checkTicks(Board board) {
        int ticks = board.refreshTicks;
        if (!board.pages.isEmpty() && on(Feature.PAGES))
            ticks = Math.min(ticks, Math.max(20, board.pageSeconds * 20 / 2));
        if (!on(Feature.IMAGES) || !on(Feature.ANIMATIONS)) return ticks;
        List<Board.Element> all = new ArrayList<>(board.elements);
        board.pages.forEach(all::addAll);
        for (var element : all) {
            // Gated images count as well, since they may be shown.
            var inner = element instanceof Board.Gated gated ? gated.element() : element;
            if (inner instanceof Board.Image image
                    && (SnapshotPhotos.source(image.file()) || assets.frames(image.file()) > 1)) {
                // Animated images are checked once per animation frame.
                ticks = Math.min(ticks, Math.max(2, 20 / fps));
            }
        }
        return ticks;
    }

    /**
     * Null for non-frames, untagged frames and frames naming a board that is not live.
     */
    private BoardRuntime boardOf(Entity entity) {
        if (!(entity instanceof ItemFrame frame)) return null;
        String name = frame.getPersistentDataContainer().get(boardKey, PersistentDataType.STRING);
        return name == null ? null : boards.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * PROTECT-stage handlers may cancel interactions with board frames; ACT-stage handlers turn
     * them into clicks.
     */
    void handleSharedEvents(EventStages stages) {
        stages.handle(owner(), HangingBreakEvent.class, EventStage.PROTECT, this::onBreak);
        stages.handle(owner(), PlayerInteractEntityEvent.class, EventStage.PROTECT, this::onFrameUse);
        stages.handle(owner(), PlayerInteractEntityEvent.class, EventStage.ACT, true, this::onRightClick);
        stages.handle(owner(), EntityDamageByEntityEvent.class, EventStage.PROTECT, this::onFrameHit);
        stages.handle(owner(), EntityDamageByEntityEvent.class, EventStage.ACT, true, this::onLeftClick);
        stages.handle(owner(), PlayerAnimationEvent.class, EventStage.ACT, true, this::onArmSwing);
    }

    private boolean boardFrame(Entity entity) {
        return entity instanceof ItemFrame frame
                && frame.getPersistentDataContainer().has(boardKey, PersistentDataType.STRING);
    }

    /**
     * A projectile is traced back to the player who shot it, so an arrow is judged like that
     * player's own hit. The result is BoardFlags' answer for the FRAME key at the frame, while
     * protection is on and the entity is a board frame.
     */
    private boolean protectedFrame(Entity entity, Entity actor) {
        if (!on(Feature.FRAME_PROTECTION) || !boardFrame(entity)) return false;
        var cause = actor instanceof Player player ? player : null;
        if (actor instanceof Projectile shot && shot.getShooter() instanceof Player shooter) cause = shooter;
        return flags().allowed(BoardFlags.Key.FRAME, cause, entity.getLocation(), false);
    }

    /** Remembers drops, so that the swing of a drop does not count as a click. */
    @org.bukkit.event.EventHandler(priority = org.bukkit.event.EventPriority.MONITOR)
    public void onDrop(org.bukkit.event.player.PlayerDropItemEvent event) {
        lastDrop.put(event.getPlayer().getUniqueId(), System.currentTimeMillis());
    }

    /**
     * Only HangingBreakByEntityEvent has a remover; other breaks pass a null actor.
     */
    public void onBreak(HangingBreakEvent event) {
        Entity actor = event instanceof HangingBreakByEntityEvent broken ? broken.getRemover() : null;
        if (protectedFrame(event.getEntity(), actor)) event.setCancelled(true);
    }

    public void onFrameUse(PlayerInteractEntityEvent event) {
        if (protectedFrame(event.getRightClicked(), event.getPlayer())) event.setCancelled(true);
    }

    public void onRightClick(PlayerInteractEntityEvent event) {
        if (!boardFrame(event.getRightClicked())) return;
        // Only the main hand counts, so the off-hand event of the same right click is not a second
        // click.
        if (event.getHand() == EquipmentSlot.HAND) click(event.getPlayer(), boardOf(event.getRightClicked()));
    }

    public void onFrameHit(EntityDamageByEntityEvent event) {
        if (protectedFrame(event.getEntity(), event.getDamager())) event.setCancelled(true);
    }

    public void onLeftClick(EntityDamageByEntityEvent event) {
        if (!boardFrame(event.getEntity())) return;
        if (event.getDamager() instanceof Player player) click(player, boardOf(event.getEntity()));
    }

    /** A swing at a board frame counts as a click. */
    public void onArmSwing(PlayerAnimationEvent event) {
        if (event.getAnimationType() != org.bukkit.event.player.PlayerAnimationType.ARM_SWING) return;
        Player player = event.getPlayer();
        Long dropped = lastDrop.get(player.getUniqueId());
        if (dropped != null && System.currentTimeMillis() - dropped < 150) return; // the swing of a drop
        BoardRuntime touched = aimedAt(player);
        if (touched != null) click(player, touched);
    }

    /** The board frame the player looks at within reach, unless a block is in between. */
    private BoardRuntime aimedAt(Player player) {
        var world = player.getWorld();
        boolean any = false;
        for (var runtime : boards.values()) {
            if (runtime.board.clicks.isEmpty() || !runtime.board.world.equals(world.getName())) continue;
            if (shownAsPackets(runtime)) continue;
            any = true;
            break;
        }
        if (!any) return null;

        Location eye = player.getEyeLocation();
        org.bukkit.util.Vector ray = eye.getDirection();
        var hit = world.rayTraceEntities(eye, ray, reach(player) + 0.25, found -> found != player);
        if (hit == null || !boardFrame(hit.getHitEntity())) return null;
        BoardRuntime runtime = boardOf(hit.getHitEntity());
        if (runtime == null || shownAsPackets(runtime)) return null;
        double distance = hit.getHitPosition().distance(eye.toVector());

        // A block between eye and frame hides the frame.
        if (distance > 1e-6 && world.rayTraceBlocks(eye, ray, distance,
                org.bukkit.FluidCollisionMode.NEVER, false) != null) return null;
        return runtime;
    }

    private boolean shownAsPackets(BoardRuntime runtime) {
        return packetMode && packets != null && packets.has(runtime.board.name.toLowerCase(Locale.ROOT));
    }

    /**
     * The compat layer resolves whichever of the two attribute names the server knows. On failure,
     * or without the attribute, it falls back to 5 blocks in creative mode and 3 otherwise.
     */
    private double reach(Player player) {
        try {
            var attribute = player.getAttribute(core.compat().server().attribute(
                    "ENTITY_INTERACTION_RANGE", "PLAYER_ENTITY_INTERACTION_RANGE"));
            if (attribute != null) return attribute.getValue();
        } catch (RuntimeException | LinkageError unavailable) {
        }
        return player.getGameMode() == GameMode.CREATIVE ? 5.0 : 3.0;
    }

    /**
     * Maps the look ray to a board pixel, finds the click area on the painted page, then checks
     * de-duplication, area flags and cooldown. The first matching action wins: navigation, then
     * guestbook, then vote and/or command.
     */
    private void click(Player player, BoardRuntime runtime) {
        if (runtime == null || runtime.board.clicks.isEmpty()) return;
        long now = System.currentTimeMillis();
        if (off(player, Feature.CLICKS)) return;
        Board board = runtime.board;
        Location eye = player.getEyeLocation();
        var look = eye.getDirection();
        int[] pixel = Geometry.pixel(board.x, board.y, board.z, board.facingX, board.facingZ, board.width, board.height,
            new double[] { eye.getX(), eye.getY(), eye.getZ() },
            new double[] { look.getX(), look.getY(), look.getZ() });
        if (pixel == null) return;
        // The buttons are the page that was painted, never whichever page the clock reached after
        // the player set out to press it.
        int painted = runtime.shownPage(player.getUniqueId(), pixel[0] / Geometry.TILE + board.width * (pixel[1] / Geometry.TILE));
        int at = board.clickAtPage(pixel[0], pixel[1], painted, player::hasPermission);
        if (at < 0) return;

        Hit last = lastClick.get(player.getUniqueId());
        if (last != null && last.runtime() == runtime && last.index() == at && now - last.time() < 300) return;
        lastClick.put(player.getUniqueId(), new Hit(runtime, at, now));

        // The area check uses the block of the clicked tile, not the player's position.
        int[] hitBlock = Geometry.tile(board.x, board.y, board.z, board.facingX, board.facingZ, pixel[0] / Geometry.TILE, pixel[1] / Geometry.TILE);
        Location hitLocation = new Location(eye.getWorld(), hitBlock[0], hitBlock[1], hitBlock[2]);
        if (!flags().allowed(BoardFlags.Key.CLICK, player, hitLocation, true)) return;
        Board.Click clicked = board.clicks.get(at);
        String cooldownKey = clicked.storageKey(board.name);
        // A click with a cooldown is refused while cooldowns.yml is unreadable, since its cooldown
        // could not be stored.
        if (clicked.cooldown() > 0 && unreadable.contains(cooldownFile)) {
            lang.send(player, "action-unavailable");
            return;
        }
        long wait = cooldowns.remaining(player.getUniqueId(), cooldownKey, now);
        if (wait > 0) {
            core.compat().platform().sendActionBar(player,
                lang.component(player, "wait-time", "time", duration(wait)));
            return;
        }
        if (!clicked.navigate().isBlank()) {
            if (!navigation.enabled()) { lang.send(player, "feature-off"); return; }
            // Navigation needs pages and per-player boards, and starts from the painted page.
            for (Feature needed : List.of(Feature.PAGES, Feature.PER_PLAYER)) {
                if (!on(needed)) {
                    if (badSources.add(needed.path)) getLogger().warning("Navigation requires " + needed.path);
                    lang.send(player, "action-unavailable");
                    return;
                }
            }
            if (!navigation.navigateFrom(board, player.getUniqueId(), clicked.navigate(),
                    painted >= 0 ? painted : page(board, player, now))) {
                lang.send(player, "navigation-invalid");
                return;
            }
            // Forgetting the player's painted state makes the runtime repaint the new page for
            // them; the cooldown starts at once, as navigation runs no command that could fail.
            runtime.forget(player.getUniqueId());
            cooldowns.start(player.getUniqueId(), cooldownKey, now, clicked.cooldown());
            if (clicked.cooldown() > 0) scheduleSave();
            core.compat().platform().sendActionBar(player,
                    lang.component(player, clicked.navigate().equals("auto") ? "navigation-auto" : "navigation-page",
                        "page", Integer.toString(page(board, player, now) + 1),
                        "pages", Integer.toString(board.pages.size())));
            return;
        }
        if (!clicked.guestbook().isBlank()) {
            if (!guestbooksOn()) {
                lang.send(player, "feature-off");
                return;
            }
            if (unreadable.contains(guestbooksFile)) {
                lang.send(player, "failed");
                return;
            }
            String book = clicked.guestbook();
            if (!Guestbooks.ID.matcher(book).matches()) {
                if (badSources.add("guestbook:" + book)) getLogger().warning("Invalid guestbook ID: " + book);
                lang.send(player, "action-unavailable");
                return;
            }
            long bookWait = guestbookWait(player, book, now);
            if (bookWait > 0) {
                lang.send(player, "guestbook.cooldown", "seconds", Long.toString(bookWait));
                return;
            }
            // The cooldown key and length are passed on, so the click's own cooldown starts only
            // when an entry is actually written.
            signBook(player, book, cooldownKey, clicked.cooldown(), "");
            return;
        }
        String[] target = null;
        if (!clicked.vote().isBlank()) {
            if (!pollsOn) { lang.send(player, "feature-off"); return; }
            if (unreadable.contains(pollsFile)) { lang.send(player, "failed"); return; }
            target = Polls.target(clicked.vote());
            if (target == null) { lang.send(player, "poll-bad-id"); return; }
        }
        // Only a first vote that cannot be changed later and goes to an open poll asks for
        // confirmation.
        if (target != null && !allowChange && polls.choice(target[0], player.getUniqueId()) == null && !polls.closed(target[0])) {
            // Every state that could have changed while the dialog was open is checked again on the server.
            String[] poll = target;
            // The range allows 2 blocks beyond reach, squared: with a reach of 3, the player must
            // stay within 5 blocks of the tile.
            java.util.function.Predicate<Player> valid = who -> who.isOnline() && pollsOn && on(Feature.CLICKS)
                    && !unreadable.contains(pollsFile)
                    && boards.get(board.name.toLowerCase(Locale.ROOT)) == runtime
                    && !polls.closed(poll[0]) && polls.choice(poll[0], who.getUniqueId()) == null
                    && (clicked.permission().isBlank() || allowed(who, clicked.permission()))
                    && flags().allowed(BoardFlags.Key.CLICK, who, hitLocation, true)
                    && who.getWorld().equals(hitLocation.getWorld())
                    && who.getLocation().distanceSquared(hitLocation) <= Math.pow(reach(who) + 2.0, 2)
                    && cooldowns.remaining(who.getUniqueId(), cooldownKey, System.currentTimeMillis()) == 0;
            choices(player, lang.component(player, "vote-confirm",
                    "option", optionLabel(player, poll[0], poll[1])), List.of(),
                List.of(choice(lang.component(player, "qol.confirm"), () -> {
                    if (valid.test(player)) activate(player, board, clicked, cooldownKey, poll, System.currentTimeMillis());
                })), valid, () -> {});
            return;
        }
        activate(player, board, clicked, cooldownKey, target, now);
    }

    /**
     * For example, 3725 gives "1h 02m", 125 gives "2m 05s" and 59 gives "59s".
     */
    static String duration(long seconds) {
        if (seconds >= 3600) return "%dh %02dm".formatted(seconds / 3600, seconds / 60 % 60);
        if (seconds >= 60) return "%dm %02ds".formatted(seconds / 60, seconds % 60);
        return seconds + "s";
    }

    /**
     * Handles the vote result first; a changed vote shows its message but does not run the command
     * again. The command then runs, and on failure the poll records a failed reward. The cooldown
     * and the click message follow only if nothing failed.
     */
    private void activate(Player player, Board board, Board.Click clicked, String cooldownKey, String[] target, long now) {
        boolean work = true;
        if (target != null) {
            Polls.Result result = polls.vote(target[0], target[1], player.getUniqueId(), allowChange);
            switch (result) {
                case CLOSED -> { lang.send(player, "vote-closed", "poll", target[0]); return; }
                // The same vote again only retries a reward whose command failed.
                case SAME -> {
                    // SAME falls through to the command only when this click's reward failed last
                    // time; otherwise it just reports the unchanged vote.
                    if (!cooldownKey.equals(polls.failedReward(target[0], player.getUniqueId()))) {
                        lang.send(player, "vote-same", "option", optionLabel(player, target[0], target[1]));
                        return;
                    }
                }
                case LOCKED -> { lang.send(player, "vote-locked", "option",
                    optionLabel(player, target[0], polls.choice(target[0], player.getUniqueId()))); return; }
                case CAST, CHANGED -> {
                    if (clicked.message().isBlank()) lang.send(player,
                        result == Polls.Result.CAST ? "vote-cast" : "vote-changed",
                        "option", optionLabel(player, target[0], target[1]), "poll", target[0]);
                    work = result == Polls.Result.CAST;
                    // Boards that show this poll repaint at once.
                    for (var shown : boards.values()) {
                        if (shown.board.mentions("{votes:" + target[0]) || shown.board.mentions("{vote:" + target[0]))
                            shown.invalidate();
                    }
                    scheduleSave();
                }
            }
        }
        if (work && !clicked.command().isBlank()) {
            // The player's name replaces {player}, and a leading slash is dropped, since dispatch
            // expects the bare command.
            String command = clicked.command().replace("{player}", player.getName());
            if (command.startsWith("/")) command = command.substring(1);
            boolean dispatched;
            try {
                dispatched = clicked.console() ? Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command)
                        : player.performCommand(command);
            } catch (RuntimeException failure) {
                getLogger().log(Level.WARNING, "Board command failed on " + board.name, failure);
                dispatched = false;
            }
            if (target != null) {
                // Records the cooldown key on failure and clears it on success; activate's SAME
                // case reads it to allow a retry.
                polls.failedReward(target[0], player.getUniqueId(), dispatched ? null : cooldownKey);
                scheduleSave();
            }
            if (!dispatched) { lang.send(player, "action-unavailable"); return; }
        }
        // The cooldown starts only after the command succeeded, so a failed one can be retried.
        cooldowns.start(player.getUniqueId(), cooldownKey, now, clicked.cooldown());
        if (clicked.cooldown() > 0) scheduleSave();
        if (!clicked.message().isBlank())
            core.compat().platform().sendMessage(player,
                MiniMessage.miniMessage().deserialize(placeholders(clicked.message(), player, board)));
    }

    /**
     * Falls back to the raw option id; a label is resolved as a possible language key for the
     * viewer.
     */
    private String optionLabel(CommandSender viewer, String poll, String option) {
        String value = optionLabels.get(poll + ":" + option);
        return value == null ? option : text(viewer, value);
    }

    /**
     * The waits are checked again on submit, because time passes while the dialog is open. A text
     * that is too long reopens the dialog with the draft. When add refuses the entry, the empty
     * message is sent and no cooldown starts.
     */
    private void signBook(Player player, String book, String cooldownKey, int cooldown, String draft) {
        input(player, "guestbook.title", "guestbook.question", draft, 1024, text -> {
            long now = System.currentTimeMillis();
            if (guestbookWait(player, book, now) > 0 || cooldowns.remaining(player.getUniqueId(), cooldownKey, now) > 0) return;
            if (Guestbooks.tooLong(text)) {
                lang.send(player, "guestbook-shorten");
                signBook(player, book, cooldownKey, cooldown, text);
                return;
            }
            if (!guestbooks.add(book, player.getUniqueId(), player.getName(), text, now)) {
                lang.send(player, "guestbook.empty");
                return;
            }
            cooldowns.start(player.getUniqueId(), cooldownKey, now, cooldown);
            // At most once an hour, cooldowns older than a day are dropped.
            if (now >= nextGuestbookPrune) {
                // An entry made at t = 0 is dropped by the first prune at or after t = 86,400,000
                // ms.
                guestbookCooldowns.values().removeIf(since -> since + 86400000 <= now);
                nextGuestbookPrune = now + 3_600_000;
            }
            // Both keys are set: the per-book key for this book's cooldown and the bare id for the
            // global one.
            guestbookCooldowns.put(player.getUniqueId() + "/" + book, now);
            guestbookCooldowns.put(player.getUniqueId().toString(), now);
            core.compat().platform().sendMessage(player,
                lang.component(player, "guestbook.written").append(Component.space()).append(Component.text(Guestbooks.clean(text))));
            refreshGuestbook(book);
        }, () -> {}, who -> who.isOnline() && guestbooksOn() && !unreadable.contains(guestbooksFile));
    }
    // endregion

    @org.bukkit.event.EventHandler public void onJoin(PlayerJoinEvent event) {
        // A rename would otherwise keep the old head in the cache.
        assets.forgetFace(event.getPlayer().getUniqueId(), event.getPlayer().getName());
    }

    /**
     * Takes a last sample so a leaving player's latest values are kept, then drops all per-player
     * click, drop, cooldown, render and packet state.
     */
    @org.bukkit.event.EventHandler public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        if (rankingsOn && !sampled.isEmpty()) {
            sample(event.getPlayer(), System.currentTimeMillis());
            scheduleSave();
        }
        lastClick.remove(id);
        lastDrop.remove(id);
        cooldowns.prune(id, System.currentTimeMillis());
        for (BoardRuntime runtime : boards.values()) runtime.disconnect(id);
        for (var renderer : tilesByMap.values()) renderer.forget(id);
        if (packets != null) packets.forget(id);
    }

    // region Commands

    static CommandSpec commandSpec(BoardsPlugin p) {
        // The plain "boards" command opens the menu, which may resume an editor session, while the
        // "vboards" alias goes straight to the picker; the console gets the list. With a null
        // plugin, gate adds no visibility checks.
        return CommandSpec.command("boards")
                .aliases("vboards")
                .permission("vystormboards.admin")
                .executes(ctx -> {
                    var sender = ctx.sender();
                    if (sender instanceof Player player) {
                        if ("vboards".equalsIgnoreCase(ctx.label())) p.picker(player, "", 0);
                        else p.menu(player);
                    } else p.list(ctx.sender());
                })
                // Visible to the console only, while boards are on.
                .sub("confirm", s -> s.visibleWhen(sender -> !(sender instanceof Player)
                        && (p == null || p.on(Feature.BOARDS))).executes(ctx -> p.confirmPending(ctx.sender())))
                .sub("edit", s -> gate(s, p, Feature.BOARDS, Feature.EDITOR).playerOnly()
                        .arg(Arg.word("name").optional().suggests((ctx, current) -> p.savedNames()))
                        .arg(Arg.word("page").optional()).arg(Arg.word("tile").optional())
                        .executes(ctx -> {
                            // Page and tile are given one-based and turned into zero-based
                            // indexes; a non-number sends the invalid message.
                            if (ctx.get("tile") == null) p.edit(ctx.player(), ctx.get("name"));
                            else try {
                                p.editor.inspect(ctx.player(), ctx.get("name"),
                                        Integer.parseInt(ctx.get("page")) - 1, Integer.parseInt(ctx.get("tile")) - 1);
                            } catch (NumberFormatException invalid) {
                                p.lang.send(ctx.player(), "editor.invalid");
                            }
                        }))
                .sub("create", s -> gate(s, p, Feature.BOARDS)
                        .arg(Arg.word("name").suggests(List.of("board")))
                        .arg(Arg.word("width").suggests(List.of("1", "2", "3", "4")))
                        .arg(Arg.word("height").suggests(List.of("1", "2", "3")))
                        .arg(Arg.word("world").optional().suggests((ctx, current) ->
                                Bukkit.getWorlds().stream().map(org.bukkit.generator.WorldInfo::getName).toList()))
                        .arg(Arg.word("x").optional().suggests((ctx, current) -> List.of(
                                ctx.sender() instanceof Player who ? Integer.toString(who.getLocation().getBlockX()) : "0")))
                        .arg(Arg.word("y").optional().suggests((ctx, current) -> List.of(
                                ctx.sender() instanceof Player who ? Integer.toString(who.getLocation().getBlockY()) : "0")))
                        .arg(Arg.word("z").optional().suggests((ctx, current) -> List.of(
                                ctx.sender() instanceof Player who ? Integer.toString(who.getLocation().getBlockZ()) : "0")))
                        .arg(Arg.word("facing").optional().suggests(List.of("north", "east", "south", "west")))
                        .executes(ctx -> p.create(ctx.sender(), legacy(ctx, "create"))))
                .sub("info", s -> gate(s, p, Feature.BOARDS)
                        .arg(Arg.word("name").suggests((ctx, current) -> new ArrayList<>(p.boards.keySet())))
                        .arg(Arg.choice("detail", "maps").optional())
                        .executes(ctx -> p.info(ctx.sender(), legacy(ctx, "info"))))
                .sub("list", s -> gate(s, p, Feature.BOARDS).executes(ctx -> p.list(ctx.sender())))
                .sub("deadline", s -> gate(s, p, Feature.BOARDS, Feature.POLLS, Feature.POLL_DEADLINES)
                        .arg(Arg.word("id").suggests((ctx, current) -> new ArrayList<>(p.pollIds())))
                        .arg(Arg.word("time").optional().suggests((ctx, current) -> ctx.sender() instanceof Player
                                ? List.of(deadlineExample(), "set", "clear")
                                : List.of(deadlineExample(), "clear")))
                        .executes(ctx -> p.deadline(ctx.sender(), legacy(ctx, "deadline"))))
                .sub("poll", s -> gate(s, p, Feature.BOARDS, Feature.POLLS)
                        .arg(Arg.word("id").optional().suggests((ctx, current) -> new ArrayList<>(p.pollIds())))
                        .arg(Arg.choice("action", "close", "open", "reset").optional())
                        .arg(Arg.choice("confirm", "confirm").optional())
                        .executes(ctx -> p.poll(ctx.sender(), legacy(ctx, "poll"))))
                .sub("guestbook", s -> gate(s, p, Feature.BOARDS, Feature.GUESTBOOKS)
                        .arg(Arg.word("id").optional().suggests((ctx, current) -> new ArrayList<>(p.guestbooks.ids())))
                        .arg(Arg.choice("action", "remove", "clear", "page").optional())
                        .arg(Arg.word("number").optional().suggests((ctx, current) -> p.guestbooks
                                .entries(Objects.toString(ctx.get("id"), "").toLowerCase(Locale.ROOT))
                                .stream().map(entry -> entry.id().toString()).toList()))
                        .executes(ctx -> p.guestbook(ctx.sender(), ctx.get("id"), ctx.get("action"), ctx.get("number"))))
                .sub("photos", s -> gate(s, p, Feature.BOARDS, Feature.PHOTOS)
                        .arg(Arg.word("name").suggests((ctx, current) -> new ArrayList<>(p.boards.keySet())))
                        .arg(Arg.word("source").optional().suggests((ctx, current) -> {
                            var sources = new ArrayList<>(List.of("gallery", "newest", "player:", "all:newest", "all:player:"));
                            Bukkit.getOnlinePlayers().forEach(who -> sources.add("player:" + who.getName()));
                            return sources;
                        }))
                        .executes(ctx -> p.photos(ctx.sender(), ctx.get("name"), ctx.get("source"))))
                .sub("reload", s -> s.executes(ctx -> p.reload(ctx.sender())))
                .sub("remove", s -> gate(s, p, Feature.BOARDS)
                        .arg(Arg.word("name").suggests((ctx, current) -> new ArrayList<>(p.boards.keySet())))
                        .executes(ctx -> p.remove(ctx.sender(), legacy(ctx, "remove"))))
                .sub("render", s -> gate(s, p, Feature.BOARDS, Feature.RENDER_INFO)
                        .executes(ctx -> p.render(ctx.sender())))
                .sub("top", s -> gate(s, p, Feature.BOARDS, Feature.RANKINGS)
                        .arg(Arg.word("source").optional().suggests((ctx, current) -> p.topSuggestions()))
                        .arg(Arg.choice("action", "reset").optional())
                        .arg(Arg.choice("confirm", "confirm").optional())
                        .executes(ctx -> p.top(ctx.sender(), legacy(ctx, "top"))))
                .build();
    }

    /** Hides the subcommand while one of the features is off. */
    static CommandSpec.Builder gate(CommandSpec.Builder sub, BoardsPlugin p, Feature... features) {
        if (p == null) return sub;
        // A copy, so that later changes to the caller's array do not matter.
        var required = features.clone();
        return sub.visibleWhen(() -> {
            for (int i = 0; i < required.length; i++) if (!p.on(required[i])) return false;
            return true;
        });
    }

    /** The parsed arguments as a word array, starting with the subcommand. */
    static String[] legacy(CommandContext ctx, String root) {
        var out = new ArrayList<String>();
        out.add(root);
        for (var field : ctx.node().args()) {
            var value = ctx.get(field.id());
            if (value == null) break; // stops at the first missing optional argument
            out.add(value.toString());
        }
        return out.toArray(String[]::new);
    }

    void menu(Player player) {
        if (off(player, Feature.BOARDS)) return;
        if (!editorOff && editor.resumable(player)) editor.open(player, null);
        else picker(player, "", 0);
    }

    /**
     * Reads boards.yml on each call, tab completion included; an unreadable file yields an empty
     * list.
     */
    List<String> savedNames() {
        var saved = readBoards();
        var boardSection = saved == null ? null : saved.getConfigurationSection("boards");
        return boardSection == null ? List.of() : boardSection.getKeys(false).stream()
                .sorted(String.CASE_INSENSITIVE_ORDER).toList();
    }

    /** Lists the boards saved in boards.yml, filtered by the search. */
    void picker(Player player, String search, int requestedPage) {
        if (!admin(player)) return;
        List<String> names = editorOff ? List.of() : savedNames().stream()
                .filter(name -> name.toLowerCase(Locale.ROOT).contains(search.strip().toLowerCase(Locale.ROOT))).toList();
        var page = new MenuPage(names.size(), requestedPage);
        var buttons = new ArrayList<DialogButton>();
        for (String name : names.subList(page.start(), page.end()))
            buttons.add(choice(lang.component(player, "qol.edit", "name", name), () -> edit(player, name)));
        if (!editorOff) buttons.add(choice(lang.component(player, "qol.search"),
                () -> input(player, "qol.boards", "qol.search", search, 32, value -> picker(player, value, 0),
                    () -> picker(player, search, requestedPage), this::admin)));
        buttons.add(choice(lang.component(player, "new-board.title"), () -> openNewBoard(player)));
        pageControls(player, page, buttons, index -> picker(player, search, index));
        choices(player, lang.component(player, "qol.boards"), List.of(), buttons, this::admin, () -> {});
    }

    /**
     * Six entries per page; the index is clamped to the pages that exist. For 13 entries, index 5
     * becomes 2, giving start 12 and end 13; zero entries give start 0 and end 0.
     */
    record MenuPage(int size, int index) {
        static final int LIMIT = 6;
        MenuPage { index = Math.clamp(index, 0, Math.max(0, (size - 1) / LIMIT)); }
        int start() { return index * LIMIT; }
        int end() { return Math.min(size, start() + LIMIT); }
    }

    private void pageControls(Player player, MenuPage page, List<DialogButton> buttons,
                              java.util.function.IntConsumer go) {
        // Earlier and later buttons appear only when such a page exists.
        if (page.start() > 0) buttons.add(choice(lang.component(player, "editor.earlier"), () -> go.accept(page.index() - 1)));
        if (page.end() < page.size()) buttons.add(choice(lang.component(player, "editor.later"), () -> go.accept(page.index() + 1)));
    }

    /**
     * name is a player name looked up in every ranking on a board; back also serves as the
     * dialog's cancel action.
     */
    void rankingMenu(Player viewer, String name, int requestedPage, Runnable back) {
        if (!playerMenuOn() || !viewer.hasPermission("vystormboards.rankings")) return;
        var entries = List.copyOf(places(name).entrySet());
        var page = new MenuPage(entries.size(), requestedPage);
        var lines = new ArrayList<DialogBody>();
        for (var entry : entries.subList(page.start(), page.end())) {
            lines.add(DialogBody.plainMessage(lang.component(viewer, "menu-rankings-line",
                "name", label(viewer, entry.getKey()), "rank", entry.getValue().rank(),
                "value", format(entry.getKey(), entry.getValue().value()))));
        }
        if (lines.isEmpty()) lines.add(DialogBody.plainMessage(lang.component(viewer, "rankings-none")));
        var buttons = new ArrayList<DialogButton>();
        pageControls(viewer, page, buttons, index -> rankingMenu(viewer, name, index, back));
        buttons.add(choice(lang.component(viewer, "editor.back"), back));
        choices(viewer, lang.component(viewer, "menu-rankings", "player", name), lines, buttons,
                who -> who.isOnline() && playerMenuOn() && who.hasPermission("vystormboards.rankings"), back);
    }

    void openNewBoard(Player player) {
        if (off(player, Feature.BOARDS)) return;
        if (newBoard == null || !newBoard.open(player)) lang.send(player, "usage-create");
    }

    void edit(Player player, String name) {
        if (editorOff) { lang.send(player, "feature-off"); return; }
        if (off(player, Feature.BOARDS, Feature.EDITOR)) return;
        editor.open(player, name);
    }

    /**
     * load() runs first; the problems it left behind are then reported, config.yml before
     * boards.yml, and only a clean load reports the count.
     */
    void reload(CommandSender sender) {
        load();
        if (configProblem != null) lang.send(sender, "config-broken",
                "file", "config.yml", "problem", configProblem);
        else if (boardsProblem != null) lang.send(sender, "config-broken",
                "file", "boards.yml", "problem", boardsProblem);
        else lang.send(sender, "reloaded", "count", Integer.toString(boards.size()));
    }

    void list(CommandSender sender) {
        if (off(sender, Feature.BOARDS)) return;
        lang.send(sender, "list-header", "count", Integer.toString(boards.size()));
        for (BoardRuntime runtime : boards.values()) {
            Board b = runtime.board;
            lang.send(sender, "list-entry", "name", b.name, "size", b.width + "x" + b.height,
                    "where", b.world + " " + b.x + " " + b.y + " " + b.z);
        }
    }

    private Component button(CommandSender sender, String key, String command) {
        return lang.component(sender, key).clickEvent(net.kyori.adventure.text.event.ClickEvent.runCommand(command));
    }

    /** Sources on boards plus every ranking registered through the Core; duplicates are dropped. */
    List<String> topSuggestions() {
        var out = new LinkedHashSet<>(rankingTops.keySet());
        if (placeholderRankings != null) {
            for (var info : placeholderRankings.declared()) out.add(info.id());
        }
        return new ArrayList<>(out);
    }

    /**
     * With no source it lists board rankings and registered ones. With "reset" it clears a stat or
     * placeholder source, which players must confirm. Otherwise it shows the top ten.
     */
    void top(CommandSender sender, String[] args) {
        if (!rankingsOn) { lang.send(sender, "feature-off"); return; }
        if (args.length < 2) {
            lang.send(sender, "top-list-header", "count", rankingTops.size());
            for (Board.Top top : rankingTops.values()) {
                core.compat().platform().sendMessage(sender, lang.component(sender, "top-list-entry",
                    "name", label(sender, top.source()), "source", top.source(),
                    "players", ranking(top.source(), lowest(top.source())).size())
                        .clickEvent(net.kyori.adventure.text.event.ClickEvent.runCommand("/boards top " + top.source())));
            }
            var declared = placeholderRankings == null ? List.<RankingReader.Info>of() : placeholderRankings.declared();
            if (!declared.isEmpty()) {
                lang.send(sender, "top-registered-header", "count", declared.size());
                for (var info : declared) {
                    core.compat().platform().sendMessage(sender, lang.component(sender, "top-registered-entry",
                        "name", text(sender, info.label()), "source", info.id(), "plugin", info.plugin())
                        .clickEvent(net.kyori.adventure.text.event.ClickEvent.runCommand("/boards top " + info.id())));
                }
            }
            return;
        }
        String source = args[1];
        if (Leaderboards.kind(source).isEmpty()) { lang.send(sender, "top-unknown", "source", source); return; }
        if (args.length > 2 && args[2].equalsIgnoreCase("reset")) {
            if (unreadable.contains(leaderboardsFile)) { lang.send(sender, "failed"); return; }
            if (Leaderboards.kind(source).equals("objective")) { lang.send(sender, "top-reset-objective"); return; }
            if (Leaderboards.kind(source).equals("minigames")) { lang.send(sender, "top-reset-minigames"); return; }
            if (Leaderboards.kind(source).equals("ranking")) { lang.send(sender, "top-reset-ranking"); return; }
            if (sender instanceof Player && (args.length < 4 || !args[3].equalsIgnoreCase("confirm"))) {
                core.compat().platform().sendMessage(sender, lang.component(sender, "top-reset-ask",
                    "source", source).append(Component.space()).append(button(sender, "button-confirm",
                    "/boards top " + source + " reset confirm")));
                return;
            }
            leaderboards.clear(source);
            scheduleSave();
            // Seeding is asked to run again; it only picks stat sources that the leaderboards no
            // longer report as seeded.
            if (seeding == null) seed();
            boards.values().forEach(BoardRuntime::invalidate);
            lang.send(sender, "top-reset", "source", source);
            return;
        }
        boolean lowest = lowest(source);
        // A registered ranking that no board shows is read directly.
        var shown = ranking(source, lowest);
        // ranking() only has data for registered rankings shown on a board, so one without a board
        // is read directly here.
        if (shown.isEmpty() && rankingsOn && Leaderboards.kind(source).equals("ranking")
                && !rankingTops.containsKey(source) && placeholderRankings != null) {
            shown = placeholderRankings.read(source, lowest, id -> {
                var who = Bukkit.getPlayer(id);
                return who == null ? null : who.getName();
            });
        }
        lang.send(sender, "top-header", "name", label(sender, source), "source", source, "players", shown.size());
        if (shown.isEmpty()) lang.send(sender, "top-empty");
        for (var row : shown.subList(0, Math.min(10, shown.size())))
            lang.send(sender, "top-entry", "rank", row.rank(), "name", row.name(), "value", format(source, row.value()));
    }

    /**
     * "set" opens a dialog for players that calls this method again with the typed text. "clear"
     * stores 0, which showDeadline reads as no deadline. Any other value must parse to an instant
     * in the future.
     */
    void deadline(CommandSender sender, String[] args) {
        if (!pollsOn) { lang.send(sender, "feature-off"); return; }
        if (off(sender, Feature.POLL_DEADLINES)) return;
        String id = args[1].toLowerCase(Locale.ROOT);
        if (!Polls.ID.matcher(id).matches()) { lang.send(sender, "poll-bad-id"); return; }
        // A poll that a board refers to counts as known before its first vote.
        if (!polls.exists(id) && !boardPolls.contains(id)) { lang.send(sender, "poll-unknown", "poll", id); return; }
        if (args.length > 2) {
            if (unreadable.contains(pollsFile)) { lang.send(sender, "failed"); return; }
            // Players may type the time into a dialog.
            if (args[2].equalsIgnoreCase("set") && sender instanceof Player player) {
                input(player, "qol.deadline", "qol.server-time", deadlineExample(), 32,
                    value -> deadline(player, new String[] { "deadline", id, value.strip() }),
                    () -> poll(player, new String[] { "poll", id }), this::admin);
                return;
            }
            long time = 0;
            if (!args[2].equalsIgnoreCase("clear")) {
                var parsed = Countdown.parse(args[2], java.time.ZoneId.systemDefault());
                if (parsed == null || !parsed.isAfter(Instant.now())) {
                    lang.send(sender, "poll-deadline-invalid");
                    return;
                }
                // toEpochMilli throws for instants far outside the long millisecond range; these
                // count as invalid input.
                try {
                    time = parsed.toEpochMilli();
                } catch (ArithmeticException tooFar) {
                    lang.send(sender, "poll-deadline-invalid");
                    return;
                }
            }
            polls.deadline(id, time);
            scheduleSave();
        }
        showDeadline(sender, id);
    }

    /**
     * Tomorrow's date in ISO form followed by T18:00, offered as a typing example.
     */
    private static String deadlineExample() {
        return LocalDate.now().plusDays(1) + "T18:00";
    }

    /**
     * A saved deadline is reported as suspended while deadlines are switched off.
     */
    private void showDeadline(CommandSender sender, String id) {
        long deadline = polls.deadline(id);
        if (deadline == 0) lang.send(sender, "poll-deadline-none", "poll", id);
        else lang.send(sender, polls.deadlinesOn() ? "poll-deadline" : "deadline-suspended",
                "poll", id, "time", Instant.ofEpochMilli(deadline).atZone(java.time.ZoneId.systemDefault()).toString());
    }

    /**
     * An unknown id lists the known polls that share a prefix with it in either direction, for
     * example "fo" suggests "food", or all polls when none match. Open, close and reset are saved
     * with the usual delay.
     */
    void poll(CommandSender sender, String[] args) {
        if (!pollsOn) { lang.send(sender, "feature-off"); return; }
        if (args.length < 2) {
            if (!polls.reopening().isEmpty()) lang.send(sender, "poll-reopening",
                    "polls", String.join(", ", polls.reopening()));
            lang.send(sender, "poll-list-header", "count", pollIds().size());
            if (pollIds().isEmpty()) lang.send(sender, "poll-list-empty");
            for (String id : pollIds()) {
                core.compat().platform().sendMessage(sender, lang.component(sender, "poll-list-entry",
                        "poll", id, "votes", polls.total(id),
                        "state", lang.plain(sender, polls.closed(id) ? "poll-state-closed" : "poll-state-open"))
                    .clickEvent(net.kyori.adventure.text.event.ClickEvent.runCommand("/boards poll " + id)));
            }
            return;
        }
        String id = args[1].toLowerCase(Locale.ROOT);
        if (!Polls.ID.matcher(id).matches()) { lang.send(sender, "poll-bad-id"); return; }
        String action = args.length > 2 ? args[2].toLowerCase(Locale.ROOT) : "";
        if (!action.isEmpty() && unreadable.contains(pollsFile)) { lang.send(sender, "failed"); return; }
        Set<String> known = pollIds();
        if (!known.contains(id)) {
            lang.send(sender, "poll-unknown", "poll", id);
            var similar = known.stream().filter(candidate -> candidate.startsWith(id) || id.startsWith(candidate)).toList();
            for (String candidate : similar.isEmpty() ? known : similar) {
                core.compat().platform().sendMessage(sender, Component.text(candidate)
                    .clickEvent(net.kyori.adventure.text.event.ClickEvent.runCommand("/boards poll " + candidate)));
            }
            return;
        }
        switch (action) {
            case "close", "open" -> {
                boolean closed = action.equals("close");
                polls.setClosed(id, closed);
                scheduleSave();
                lang.send(sender, closed ? "poll-closed" : "poll-opened", "poll", id);
            }
            case "reset" -> {
                if (sender instanceof Player && (args.length < 4 || !args[3].equalsIgnoreCase("confirm"))) {
                    core.compat().platform().sendMessage(sender, lang.component(sender, "poll-reset-ask",
                            "poll", id, "votes", polls.total(id)).append(Component.space())
                        .append(button(sender, "button-confirm", "/boards poll " + id + " reset confirm")));
                    return;
                }
                int removed = polls.reset(id);
                scheduleSave();
                // Boards with vote tokens repaint at once.
                for (var shown : boards.values()) {
                    if (shown.board.mentions("{vote")) shown.invalidate();
                }
                lang.send(sender, "poll-reset", "poll", id, "votes", removed);
            }
            default -> {
                lang.send(sender, "poll-header", "poll", id, "votes", polls.total(id),
                        "state", lang.plain(sender, polls.closed(id) ? "poll-state-closed" : "poll-state-open"));
                showDeadline(sender, id);
                // Options on boards are listed even without votes.
                var results = new LinkedHashMap<String, Integer>(polls.results(id));
                for (BoardRuntime runtime : boards.values()) {
                    for (Board.Click click : runtime.board.clicks) {
                        String[] target = Polls.target(click.vote());
                        if (target != null && target[0].equals(id)) results.putIfAbsent(target[1], 0);
                    }
                }
                for (var row : results.entrySet()) {
                    int percent = polls.percent(id, row.getKey());
                    lang.send(sender, "poll-option", "option", optionLabel(sender, id, row.getKey()),
                            "count", row.getValue(), "percent", percent, "bar", bar(percent));
                }
                if (on(Feature.POLL_DEADLINES)) {
                    String base = "/boards deadline " + id + " ";
                    core.compat().platform().sendMessage(sender, lang.component(sender, "qol.set-deadline",
                            "time", deadlineExample())
                        .clickEvent(net.kyori.adventure.text.event.ClickEvent.runCommand(base + "set"))
                        .append(Component.space()).append(button(sender, "qol.clear-deadline", base + "clear")));
                }
                core.compat().platform().sendMessage(sender, button(sender, polls.closed(id) ? "button-open" : "button-close",
                        "/boards poll " + id + (polls.closed(id) ? " open" : " close")).append(Component.space())
                    .append(button(sender, "button-reset", "/boards poll " + id + " reset"))
                    .append(Component.space()).append(button(sender, "button-refresh", "/boards poll " + id)));
            }
        }
    }

    /**
     * Shows the active and the configured mode, with the reason packets are unavailable;
     * statistics appear only in packet mode, as key and value pairs.
     */
    void render(CommandSender sender) {
        if (off(sender, Feature.BOARDS, Feature.RENDER_INFO)) return;
        String mode = packetMode ? "packets" : "entities";
        lang.send(sender, "render-status", "mode", mode, "configured", renderMode,
            "reason", !packetMode && packetUnavailable != null ? packetUnavailable : "");
        if (!packetMode) return;
        var stats = PacketBoards.stats(core.packages().clientDisplays());
        List<Object> values = new ArrayList<>();
        stats.forEach((key, value) -> { values.add(key); values.add(value); });
        lang.send(sender, "render-stats", values.toArray());
    }

    /**
     * Board polls and polls with stored votes, merged in sorted order.
     */
    Set<String> pollIds() {
        Set<String> ids = new TreeSet<>(boardPolls);
        ids.addAll(polls.ids());
        return ids;
    }

    /**
     * Ten characters: 47 percent rounds 4.7 to 5, giving "|||||.....".
     */
    static String bar(int percent) {
        int filled = Math.clamp(Math.round(percent / 10F), 0, 10);
        return "|".repeat(filled) + ".".repeat(10 - filled);
    }

    /**
     * key is the language key to send and values its placeholder pairs; "created" marks success
     * for the new-board panel.
     */
    record Outcome(String key, Object... values) {
        boolean created() { return "created".equals(key); }
    }

    /** Null when the name may be used; boards.yml counts as well as the live boards. */
    private Outcome nameProblem(String name) {
        if (!name.matches("[a-z0-9_-]{1,32}")) return new Outcome("bad-name");
        if (boards.containsKey(name)) return new Outcome("exists", "name", name);
        YamlConfiguration saved = readBoards();
        if (saved == null) return new Outcome("failed");
        var section = saved.getConfigurationSection("boards");
        if (section != null && section.getKeys(false).stream().anyMatch(name::equalsIgnoreCase)) {
            return new Outcome("exists", "name", name);
        }
        return null;
    }

    /** Null when a board of this name and size may be created. */
    Outcome newBoardProblem(String name, int width, int height) {
        if (!on(Feature.BOARDS)) return new Outcome("feature-off");
        Outcome problem = nameProblem(name);
        if (problem != null) return problem;
        if (width < 1 || height < 1 || width > 16 || height > 16) return new Outcome("bad-size");
        return null;
    }

    Outcome room(Block wall, org.bukkit.block.BlockFace facing, int width, int height) {
        return roomAt(wall, facing, width, height);
    }

    /**
     * facing must be a horizontal direction with one axis: UP has a y step and NORTH_EAST has two
     * steps, so both are refused. Each tile must avoid saved boards, be passable, have a solid
     * block behind it and hold no hanging entity; the box is shrunk by 0.05 so hangings on
     * neighbouring blocks are not counted.
     */
    private Outcome roomAt(Block wall, org.bukkit.block.BlockFace facing, int width, int height) {
        if (wall == null || facing == null || facing.getModY() != 0
            || facing.getModX() != 0 && facing.getModZ() != 0) return new Outcome("look-at-wall");
        int stepX = facing.getModX();
        int stepZ = facing.getModZ();
        Block first = wall.getRelative(facing);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int[] at = Geometry.tile(first.getX(), first.getY(), first.getZ(), stepX, stepZ, x, y);
                for (Board saved : savedLayouts.values()) {
                    if (saved.world.equals(wall.getWorld().getName()) && saved.tileAt(at[0], at[1], at[2]) >= 0) {
                        return new Outcome("board-overlap", "name", saved.name);
                    }
                }
                Block spot = wall.getWorld().getBlockAt(at[0], at[1], at[2]);
                Block support = spot.getRelative(facing.getOppositeFace());
                if (!spot.isPassable() || !support.getType().isSolid() || !spot.getWorld()
                        .getNearbyEntities(org.bukkit.util.BoundingBox.of(spot).expand(-0.05),
                                found -> found instanceof org.bukkit.entity.Hanging).isEmpty()) {
                    return new Outcome("no-room", "x", Integer.toString(at[0]), "y", Integer.toString(at[1]), "z", Integer.toString(at[2]));
                }
            }
        }
        return null;
    }

    /**
     * Players give name, width and height (4 words) and use the block and face they look at within
     * 10 blocks. The console must add world, x, y, z and facing (9 words); 5 to 8 words are
     * refused.
     */
    void create(CommandSender sender, String[] args) {
        if (off(sender, Feature.BOARDS)) return;
        Player player = sender instanceof Player who ? who : null;
        if (args.length > 4 && args.length < 9) { lang.send(sender, "usage-create-console"); return; }
        if (args.length < 4 || player == null && args.length < 9) {
            lang.send(sender, player == null ? "usage-create-console" : "usage-create");
            return;
        }
        String name = args[1].toLowerCase(Locale.ROOT);
        Outcome bad = nameProblem(name);
        if (bad != null) { lang.send(sender, bad.key(), bad.values()); return; }
        int width;
        int height;
        try {
            width = Integer.parseInt(args[2]);
            height = Integer.parseInt(args[3]);
        } catch (NumberFormatException invalid) {
            lang.send(sender, player == null ? "usage-create-console" : "usage-create"); return;
        }
        if (width < 1 || height < 1 || width > 16 || height > 16) { lang.send(sender, "bad-size"); return; }

        Block wall;
        org.bukkit.block.BlockFace facing;
        if (args.length >= 9) {
            var world = Bukkit.getWorld(args[4]);
            try {
                if (world == null) { lang.send(sender, "usage-create-console"); return; }
                wall = world.getBlockAt(Integer.parseInt(args[5]), Integer.parseInt(args[6]), Integer.parseInt(args[7]));
                facing = org.bukkit.block.BlockFace.valueOf(args[8].toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException invalid) { lang.send(sender, "usage-create-console"); return; }
        } else {
            wall = player.getTargetBlockExact(10);
            facing = core.compat().platform().getTargetBlockFace(player, 10);
        }

        Outcome outcome = writeBoard(player, name, width, height, wall, facing, readBoards());
        if (outcome != null) lang.send(sender, outcome.key(), outcome.values());
    }

    Outcome createBoard(Player player, String name, int width, int height, Block wall, org.bukkit.block.BlockFace facing) {
        Outcome bad = newBoardProblem(name, width, height);
        if (bad != null) return bad;
        return writeBoard(player, name, width, height, wall, facing, readBoards());
    }

    /**
     * When the area flags refuse, it returns null, so create sends no message. In packet mode no
     * maps are created; load's repair step creates them if the board later falls back to item
     * frames. The file is written first and then reloaded, so the new board appears at once.
     */
    private Outcome writeBoard(Player player, String name, int width, int height, Block wall,
                               org.bukkit.block.BlockFace facing, YamlConfiguration config) {
        if (wall != null && !flags().allowed(BoardFlags.Key.CREATE, player, wall.getLocation(), true)) return null;
        Outcome blocked = roomAt(wall, facing, width, height);
        if (blocked != null) return blocked;
        if (config == null) return new Outcome("failed");
        int stepX = facing.getModX();
        int stepZ = facing.getModZ();
        Block first = wall.getRelative(facing);
        World world = wall.getWorld();

        List<Integer> maps = new ArrayList<>();
        boolean glow = getConfig().getBoolean("defaults.glow", true);
        if (!packetMode) for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                MapView view = Bukkit.createMap(world);
                maps.add(view.getId());
            }
        }

        String path = "boards." + name;
        config.set(path + ".world", world.getName());
        config.set(path + ".x", first.getX());
        config.set(path + ".y", first.getY());
        config.set(path + ".z", first.getZ());
        config.set(path + ".facing", Board.facingName(stepX, stepZ));
        config.set(path + ".width", width);
        config.set(path + ".height", height);
        config.set(path + ".glow", glow);
        config.set(path + ".background", getConfig().getString("defaults.background", "#252a33"));
        config.set(path + ".refresh-seconds", 5);
        config.set(path + ".maps", maps);

        var template = getConfig().getMapList("defaults.template");
        // A configured template list is used as is; otherwise starter() builds elements scaled to
        // the size.
        config.set(path + ".elements", getConfig().isList("defaults.template") ? template : starter(width, height));
        config.set(path + ".clicks", List.of());
        if (!write(boardsFile, config)) return new Outcome("failed");
        load();
        return new Outcome("created", "name", name, "size", width + "x" + height);
    }

    /** The elements of a new board without a configured template. */
    private List<Map<String, Object>> starter(int width, int height) {
        int w = width * Geometry.TILE;
        int h = height * Geometry.TILE;
        List<Map<String, Object>> out = new ArrayList<>();
        out.add(new LinkedHashMap<>(Map.of("type", "rect", "x", 0, "y", 0, "width", w, "height", Math.max(18, h / 6), "color", "#e3b04b")));
        out.add(new LinkedHashMap<>(Map.of(
            "type", "text", "x", 0, "y", Math.max(1, h / 48), "size", Math.max(10, h / 9), "align", "center",
            "color", "#252a33", "shadow", false, "text", "<b>" + lang.plain(Bukkit.getConsoleSender(), "board-heading"))));
        if (h >= 128) {
            out.add(new LinkedHashMap<>(Map.of(
                "type", "head", "x", 12, "y", h / 6 + 14, "size", Math.min(64, h / 3))));
        }
        out.add(new LinkedHashMap<>(Map.of(
            "type", "text", "x", h >= 128 ? Math.min(64, h / 3) + 24 : 8, "y", h / 6 + 16, "size", Math.max(10, h / 12),
            "text", lang.plain(Bukkit.getConsoleSender(), "board-greeting") + " <gold>{player}</gold>!<br><gray>{online}/{max} · {time}")));
        return out;
    }

    /**
     * "maps" as the detail prints the map ids; otherwise only their count, width × height.
     */
    void info(CommandSender sender, String[] args) {
        if (off(sender, Feature.BOARDS)) return;
        var runtime = args.length > 1 ? boards.get(args[1].toLowerCase(Locale.ROOT)) : null;
        if (runtime == null) { lang.send(sender, "unknown-board", "name", args.length > 1 ? args[1] : ""); return; }
        Board board = runtime.board;
        lang.send(sender, "info", "name", board.name, "size", board.width + "x" + board.height,
                "pixels", board.pixelWidth() + "×" + board.pixelHeight(),
                "where", board.world + " " + board.x + " " + board.y + " " + board.z + " " + Board.facingName(board.facingX, board.facingZ),
                "elements", Integer.toString(board.elements.size()),
                "pages", Integer.toString(board.pages.size()),
                "clicks", Integer.toString(board.clicks.size()),
                "mode", lang.plain(sender, runtime.perPlayer() ? "info-per-player" : "info-shared"),
                "maps", args.length > 2 && "maps".equalsIgnoreCase(args[2])
                        ? board.maps.toString() : Integer.toString(board.width * board.height));
    }

    /**
     * With no source, or "all:" alone, a player gets a dialog of choices that calls this method
     * again. A source must be gallery, newest or player:<name>, the last two optionally prefixed
     * with all:. At least one of up to 120 selected photos must exist as a PNG file before the
     * board change is offered.
     */
    void photos(CommandSender sender, String rawName, String rawSource) {
        if (photosOff) { lang.send(sender, "feature-off"); return; }
        if (off(sender, Feature.BOARDS)) return;
        String name = rawName == null ? "" : rawName.toLowerCase(Locale.ROOT);
        var runtime = boards.get(name);
        if (runtime == null) { lang.send(sender, "unknown-board", "name", name); return; }

        if ((rawSource == null || "all:".equals(rawSource)) && sender instanceof Player player) {
            String prefix = rawSource == null ? "" : "all:";
            var buttons = new ArrayList<DialogButton>();
            if (prefix.isEmpty()) buttons.add(choice(Component.text("gallery"), () -> photos(player, name, "gallery")));
            buttons.add(choice(Component.text("newest"), () -> photos(player, name, prefix + "newest")));
            buttons.add(choice(lang.component(player, "qol.player"), () -> input(player, "qol.photos",
                "qol.player", player.getName(), 16, value -> photos(player, name, prefix + "player:" + value.strip()),
                () -> photos(player, name, rawSource), this::admin)));
            if (prefix.isEmpty()) buttons.add(choice(lang.component(player, "include-private"),
                () -> photos(player, name, "all:")));
            choices(player, lang.component(player, prefix.isEmpty() ? "qol.photos" : "include-private"), List.of(), buttons,
                this::admin, () -> {});
            return;
        }

        String source = rawSource == null || rawSource.isBlank() ? "gallery" : rawSource.strip();
        String element = "snapshot:" + source;
        if (!source.matches("(?i)(gallery|(all:)?(newest|player:.+))")) {
            lang.send(sender, "photos-usage"); return;
        }

        // The photos folder is looked up next to this plugin's data folder.
        Path photoFolder = getDataFolder().toPath().getParent().resolve("VystormSnapshot/photos");
        if (!Files.isDirectory(photoFolder)) { lang.send(sender, "photo-missing"); return; }
        var album = YamlConfiguration.loadConfiguration(photoFolder.resolve("album.yml").toFile());
        var gallery = YamlConfiguration.loadConfiguration(photoFolder.resolve("gallery.yml").toFile());
        var found = SnapshotPhotos.select(album, gallery, element, 120);
        if (found.stream().noneMatch(id -> Files.isRegularFile(photoFolder.resolve(id + ".png")))) {
            lang.send(sender, "photo-empty", "source", source); return;
        }

        YamlConfiguration config = readBoards();
        if (config == null) { lang.send(sender, "failed"); return; }
        String path = "boards." + runtime.board.name;
        Component warning = lang.component(sender, "qol.replace", "name", name,
            "source", source, "elements", config.getList(path + ".elements", List.of()).size(),
            "pages", config.getList(path + ".pages", List.of()).size());
        confirmBoard(sender, runtime, config, warning,
            file -> { if (!off(sender, Feature.PHOTOS)) replacePhotos(sender, runtime, file, path, element, name, source); });
    }

    /** Applies the change only if the board is unchanged since the question was asked. */
    private void confirmBoard(CommandSender sender, BoardRuntime runtime, YamlConfiguration loaded,
                              Component warning, java.util.function.Consumer<YamlConfiguration> apply) {
        String path = "boards." + runtime.board.name;
        var section = loaded.getConfigurationSection(path);
        if (section == null) { lang.send(sender, "qol.expired"); return; }
        String expected = boardSnapshot(section);
        confirm(sender, warning, () -> {
            if (off(sender, Feature.BOARDS)) return;
            YamlConfiguration config = readBoards();
            if (config == null || boards.get(runtime.board.name.toLowerCase(Locale.ROOT)) != runtime
                || !expected.equals(boardSnapshot(config.getConfigurationSection(path)))) {
                lang.send(sender, "qol.expired");
                return;
            }
            apply.accept(config);
        });
    }

    /** The board's section as YAML text, to compare two reads. */
    static String boardSnapshot(org.bukkit.configuration.ConfigurationSection section) {
        if (section == null) return "";
        YamlConfiguration snapshot = new YamlConfiguration();
        snapshot.set("board", section);
        return snapshot.saveToString();
    }

    /**
     * Replaces all elements with one image covering the whole board and deletes pages and clicks,
     * which could point at elements that no longer exist.
     */
    private void replacePhotos(CommandSender sender, BoardRuntime runtime, YamlConfiguration config,
                               String path, String element, String name, String source) {
        config.set(path + ".elements", List.of(new LinkedHashMap<>(Map.of("type", "image", "file", element,
            "x", 0, "y", 0, "width", runtime.board.pixelWidth(), "height", runtime.board.pixelHeight()))));
        config.set(path + ".pages", null);
        config.set(path + ".clicks", null);
        if (!write(boardsFile, config)) { lang.send(sender, "failed"); return; }
        load();
        lang.send(sender, "photos-set", "name", name, "source", source);
    }

    /**
     * Reads boards.yml now, so the confirmation compares against the file's state at the time of
     * asking.
     */
    void remove(CommandSender sender, String[] args) {
        if (off(sender, Feature.BOARDS)) return;
        if (args.length < 2) { lang.send(sender, "usage-remove"); return; }
        String name = args[1].toLowerCase(Locale.ROOT);
        var runtime = boards.get(name);
        if (runtime == null) { lang.send(sender, "unknown-board", "name", name); return; }
        Board board = runtime.board;
        YamlConfiguration config = readBoards();
        if (config == null) { lang.send(sender, "failed"); return; }
        confirmBoard(sender, runtime, config, lang.component(sender, "qol.remove", "name", name, "world",
                board.world, "x", board.x, "y", board.y, "z", board.z),
            latest -> deleteBoard(sender, board, name, latest));
    }

    /**
     * The file is written first; if that fails, the frames stay in place. Frames are matched by
     * the board tag in a box grown by 0.05 around each tile, and load() then drops the runtime.
     */
    private void deleteBoard(CommandSender sender, Board board, String name, YamlConfiguration config) {
        config.set("boards." + board.name, null);
        if (!write(boardsFile, config)) { lang.send(sender, "failed"); return; }

        World world = Bukkit.getWorld(board.world);
        int removed = 0;
        if (world != null) for (int y = 0; y < board.height; y++) {
            for (int x = 0; x < board.width; x++) {
                int[] at = Geometry.tile(board.x, board.y, board.z, board.facingX, board.facingZ, x, y);
                Block spot = world.getBlockAt(at[0], at[1], at[2]);
                for (Entity found : world.getNearbyEntities(org.bukkit.util.BoundingBox.of(spot).expand(0.05),
                        entity -> entity instanceof ItemFrame)) {
                    if (found.isValid() && board.name.equals(found.getPersistentDataContainer()
                            .get(boardKey, PersistentDataType.STRING))) {
                        found.remove();
                        removed++;
                    }
                }
            }
        }
        load();
        lang.send(sender, "removed", "name", name, "frames", Integer.toString(removed));
    }

    // endregion
}
