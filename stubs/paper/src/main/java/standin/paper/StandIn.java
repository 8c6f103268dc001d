// Stand-in server hooks, not part of the Paper API: the registries through which the stand-in plugins
// (Vystorm Core and the others under stubs/) reach the stand-in server's commands, console verbs and clicks.
package standin.paper;

import java.io.PrintStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class StandIn {
    /** A command the server runs for console lines, players' commands and dispatchCommand. */
    public interface Command {
        void execute(CommandSender sender, String label, String[] args);

        default List<String> complete(CommandSender sender, String label, String[] args) {
            return List.of();
        }
    }

    public record Registered(Plugin owner, String name, List<String> aliases, Command command) {
    }

    private static final Map<String, Registered> COMMANDS = new ConcurrentHashMap<>();
    private static final Map<String, BiConsumer<Player, String[]>> VERBS = new ConcurrentHashMap<>();
    private static final List<BiPredicate<Player, Boolean>> CLICKS = new CopyOnWriteArrayList<>();
    private static volatile Predicate<Player> panelSurface = player -> true;
    private static volatile PrintStream out = System.out;

    private StandIn() {
    }

    /** Registers a command under its name and aliases; a later registration of a label replaces it. */
    public static void registerCommand(Plugin owner, String name, List<String> aliases, Command command) {
        Registered registered = new Registered(owner, name, List.copyOf(aliases), command);
        COMMANDS.put(name.toLowerCase(Locale.ROOT), registered);
        aliases.forEach(alias -> COMMANDS.put(alias.toLowerCase(Locale.ROOT), registered));
    }

    /** The command registered under this label, or null. */
    public static Registered command(String label) {
        return COMMANDS.get(label.toLowerCase(Locale.ROOT));
    }

    public static void unregisterCommands(Plugin owner) {
        COMMANDS.values().removeIf(registered -> registered.owner() == owner);
    }

    /** A console verb acting for an online player: "VERB NAME args…" calls the handler with the player and args. */
    public static void verb(String name, BiConsumer<Player, String[]> handler) {
        VERBS.put(name.toLowerCase(Locale.ROOT), handler);
    }

    public static BiConsumer<Player, String[]> verb(String name) {
        return VERBS.get(name.toLowerCase(Locale.ROOT));
    }

    /** A hook asked first on "use" (left false) and "hit" (left true); true means it took the click. */
    public static void clickHook(BiPredicate<Player, Boolean> hook) {
        CLICKS.add(hook);
    }

    public static boolean click(Player player, boolean left) {
        for (BiPredicate<Player, Boolean> hook : CLICKS) {
            if (hook.test(player, left)) {
                return true;
            }
        }
        return false;
    }

    /** Set by the server: false for players who joined with "nopanel". */
    public static void panelSurface(Predicate<Player> test) {
        panelSurface = test;
    }

    public static boolean panelSurface(Player player) {
        return panelSurface.test(player);
    }

    /** Where the server's console output goes. */
    public static void out(PrintStream stream) {
        out = stream;
    }

    public static void print(String line) {
        out.println(line);
    }

    /** Forgets every registration; the server calls it when it stops. */
    public static void reset() {
        COMMANDS.clear();
        VERBS.clear();
        CLICKS.clear();
        panelSurface = player -> true;
    }
}
