// The stand-in server: one world in memory, plugins from <folder>/plugins, a 20-tick main thread and the console.
package standin.paper;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.server.MapInitializeEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.map.MapView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public final class StandInServer implements Server {
    private static final long TICK_NANOS = 50_000_000L;

    final Path folder;
    final Logger logger = Logger.getLogger("Server");
    final Plugins plugins = new Plugins(this);
    final Scheduler scheduler = new Scheduler(this);
    final Services services = new Services();
    final Scores scores = new Scores();
    final ConsoleSender console = new ConsoleSender();
    final StandInWorld world;
    final Console verbs;
    final List<StandInPlayer> online = new CopyOnWriteArrayList<>();
    /** Every player who joined in this run, in join order: the latest player object, online or not. */
    final List<StandInPlayer> known = new CopyOnWriteArrayList<>();
    final Map<Integer, Maps.View> maps = new ConcurrentHashMap<>();
    final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final LinkedBlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
    private final CountDownLatch stopped = new CountDownLatch(1);
    private final Object tickLock = new Object();
    private final LogHandler logHandler = new LogHandler();
    private Handler[] rootHandlers;
    private Thread mainThread;
    private volatile boolean stopping;
    private volatile long tick;

    private StandInServer(Path folder) {
        this.folder = folder.toAbsolutePath();
        this.world = new StandInWorld(this, "world", this.folder.resolve("world").toFile());
        this.verbs = new Console(this);
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = start(Path.of(args.length > 0 ? args[0] : "."), System.out);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null && !server.stopping; line = in.readLine()) {
                server.run(line);
            }
        }
        server.stop();
        System.exit(0);
    }

    /** Starts a server on the folder: loads and enables its plugins and starts the main thread. */
    public static StandInServer start(Path folder, PrintStream out) {
        StandIn.out(out);
        StandInServer server = new StandInServer(folder);
        server.begin();
        return server;
    }

    private void begin() {
        try {
            Files.createDirectories(folder.resolve("plugins"));
            Files.createDirectories(world.getWorldFolder().toPath());
        } catch (IOException failed) {
            throw new IllegalStateException("Cannot create the server folder " + folder, failed);
        }
        Logger root = Logger.getLogger("");
        rootHandlers = root.getHandlers();
        for (Handler handler : rootHandlers) {
            root.removeHandler(handler);
        }
        root.addHandler(logHandler);
        Bukkit.setServer(this);
        StandIn.panelSurface(player -> !(player instanceof StandInPlayer standIn) || standIn.panel);
        mainThread = new Thread(this::loop, "Server thread");
        mainThread.start();
        call(plugins::loadAll);
    }

    /** Runs one console line on the main thread and returns when it is done; "wait N" returns after N ticks. */
    public void run(String line) {
        String[] words = line.trim().split("\\s+");
        if (stopping) {
            StandIn.print("The server is stopped: " + line);
        } else if (words[0].equalsIgnoreCase("wait")) {
            waitTicks(words.length > 1 ? Long.parseLong(words[1]) : 1);
        } else if (words[0].equalsIgnoreCase("stop")) {
            stop();
        } else if (!line.isBlank()) {
            call(() -> guard("running \"" + line.trim() + "\"", () -> verbs.line(line)));
        }
    }

    /** Disables the plugins in reverse order and stops the threads. */
    public void stop() {
        stopping = true;
        if (Thread.currentThread() == mainThread) {
            return;
        }
        jobs.add(() -> { });
        try {
            stopped.await();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs the job on the main thread and waits for it. */
    void call(Runnable job) {
        if (Thread.currentThread() == mainThread) {
            job.run();
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        jobs.add(() -> {
            try {
                job.run();
            } finally {
                done.countDown();
            }
        });
        try {
            while (!done.await(100, TimeUnit.MILLISECONDS)) {
                if (stopped.getCount() == 0) {
                    return;
                }
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private void waitTicks(long ticks) {
        synchronized (tickLock) {
            long until = tick + ticks;
            while (tick < until && !stopping) {
                try {
                    tickLock.wait(100);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    long currentTick() {
        return tick;
    }

    private void loop() {
        long next = System.nanoTime() + TICK_NANOS;
        while (!stopping) {
            long now = System.nanoTime();
            if (now >= next) {
                next = now - next > 20 * TICK_NANOS ? now + TICK_NANOS : next + TICK_NANOS;
                tick();
                continue;
            }
            try {
                Runnable job = jobs.poll(next - now, TimeUnit.NANOSECONDS);
                if (job != null) {
                    guard("running a job", job);
                }
            } catch (InterruptedException interrupted) {
                break;
            }
        }
        for (Runnable job; (job = jobs.poll()) != null; ) {
            guard("running a job", job);
        }
        guard("stopping", plugins::disableAll);
        scheduler.shutdown();
        StandIn.reset();
        Bukkit.setServer(null);
        Logger root = Logger.getLogger("");
        root.removeHandler(logHandler);
        for (Handler handler : rootHandlers) {
            root.addHandler(handler);
        }
        stopped.countDown();
        synchronized (tickLock) {
            tickLock.notifyAll();
        }
    }

    private void tick() {
        synchronized (tickLock) {
            tick++;
            tickLock.notifyAll();
        }
        world.time++;
        scheduler.runDue(tick);
        for (StandInPlayer player : online) {
            guard("rendering maps", () -> Maps.renderAround(player));
        }
    }

    /** Runs the action and prints what it throws instead of passing it on. */
    static void guard(String doing, Runnable action) {
        try {
            action.run();
        } catch (RuntimeException | LinkageError failure) {
            error("Error while " + doing, failure);
        }
    }

    /** Prints the message and the head of the stack trace. */
    static void error(String message, Throwable failure) {
        StandIn.print("[SEVERE] " + message);
        trace(failure);
    }

    static void trace(Throwable failure) {
        for (Throwable cause = failure; cause != null; cause = cause.getCause() == cause ? null : cause.getCause()) {
            StandIn.print((cause == failure ? "" : "Caused by: ") + cause);
            StackTraceElement[] trace = cause.getStackTrace();
            for (int i = 0; i < Math.min(trace.length, cause == failure ? 6 : 3); i++) {
                StandIn.print("\tat " + trace[i]);
            }
        }
    }

    /** Prints log records as "[LEVEL] [Logger] message", with the head of a stack trace. */
    private static final class LogHandler extends Handler {
        private final java.util.logging.Formatter formatter = new java.util.logging.SimpleFormatter();

        @Override
        public void publish(LogRecord record) {
            String text = "[" + record.getLevel().getName() + "] [" + record.getLoggerName() + "] "
                    + formatter.formatMessage(record);
            StandIn.print(text);
            if (record.getThrown() != null) {
                trace(record.getThrown());
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    }

    // Players

    StandInPlayer online(String name) {
        for (StandInPlayer player : online) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /** The player who joined in this run with this id, or null. */
    StandInPlayer known(UUID id) {
        return known.stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    /** The usercache.json entries (name, uuid) of the server folder. */
    List<OfflineUser> userCache() {
        List<OfflineUser> users = new ArrayList<>();
        Path file = folder.resolve("usercache.json");
        if (!Files.isRegularFile(file)) {
            return users;
        }
        try (Reader reader = Files.newBufferedReader(file)) {
            for (JsonElement entry : JsonParser.parseReader(reader).getAsJsonArray()) {
                UUID id = UUID.fromString(entry.getAsJsonObject().get("uuid").getAsString());
                users.add(new OfflineUser(this, id, entry.getAsJsonObject().get("name").getAsString()));
            }
        } catch (IOException | RuntimeException broken) {
            logger.warning("Cannot read usercache.json: " + broken);
        }
        return users;
    }

    void op(UUID id, boolean op) {
        if (op) {
            ops.add(id);
        } else {
            ops.remove(id);
        }
    }

    File skin(String name) {
        return folder.resolve("skins/" + name + ".png").toFile();
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    /**
     * This is a snapshot taken at the time of the call; CraftBukkit gives a live, unmodifiable
     * view of the online list.
     */
    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online);
    }

    /**
     * The limit is fixed at 20 here; Paper reads it from its server settings.
     */
    @Override
    public int getMaxPlayers() {
        return 20;
    }

    @Override
    public Player getPlayer(UUID id) {
        for (StandInPlayer player : online) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public Player getPlayerExact(String name) {
        return online(name);
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        List<OfflinePlayer> players = new ArrayList<>(known);
        for (OfflineUser user : userCache()) {
            if (known(user.getUniqueId()) == null) {
                players.add(user);
            }
        }
        return players.toArray(new OfflinePlayer[0]);
    }

    /**
     * Only the exact name matches here; CraftBukkit compares world names without regard to case.
     */
    @Override
    public World getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }

    @Override
    public List<World> getWorlds() {
        return List.of(world);
    }

    @Override
    public File getWorldContainer() {
        return folder.toFile();
    }

    @Override
    public synchronized MapView getMap(int id) {
        // A map made in an earlier run is loaded on first use, as the server reads its saved data.
        if (!maps.containsKey(id) && id >= 0 && id < savedMaps()) {
            load(new Maps.View(id, world));
        }
        return maps.get(id);
    }

    @Override
    public synchronized MapView createMap(World world) {
        int id = Math.max(maps.size(), savedMaps());
        try {
            Files.writeString(folder.resolve("world/maps.txt"), Integer.toString(id + 1));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return load(new Maps.View(id, world));
    }

    private int savedMaps() {
        try {
            return Integer.parseInt(Files.readString(folder.resolve("world/maps.txt")).trim());
        } catch (IOException | NumberFormatException none) {
            return 0;
        }
    }

    private Maps.View load(Maps.View view) {
        maps.put(view.getId(), view);
        plugins.callEvent(new MapInitializeEvent(view));
        return view;
    }

    @Override
    public PluginManager getPluginManager() {
        return plugins;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ServicesManager getServicesManager() {
        return services;
    }

    @Override
    public ScoreboardManager getScoreboardManager() {
        return scores;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /**
     * This runs on whatever thread calls it; Spigot and Paper refuse a dispatch from any thread
     * other than the main one.
     */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] words = line.trim().split(" +");
        StandIn.Registered command = words[0].isEmpty() ? null : StandIn.command(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command");
            return false;
        }
        String[] args = java.util.Arrays.copyOfRange(words, 1, words.length);
        // A failing command is printed, reported to the sender and still counts as handled here,
        // whereas Bukkit wraps the failure in a CommandException that reaches the caller.
        try {
            command.command().execute(sender, words[0], args);
        } catch (RuntimeException | LinkageError failure) {
            error("Command /" + line + " of " + command.owner().getName() + " failed", failure);
            sender.sendMessage("That command failed; the server log has the details");
        }
        return true;
    }

    @Override
    public PlayerProfile createPlayerProfile(String name) {
        if (name == null || !name.matches("[A-Za-z0-9_]{1,16}")) {
            throw new IllegalArgumentException("Not a player name (1-16 of A-Z, a-z, 0-9, _): " + name);
        }
        return new Profile(this, null, name);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return new Inventories.Chest(owner, size, title);
    }
}
