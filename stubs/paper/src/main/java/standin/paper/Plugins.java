// The stand-in server's plugin manager: loads <folder>/plugins/*.jar, enables and disables them, and runs events.
package standin.paper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

final class Plugins implements PluginManager {
    private record Handler(Class<? extends Event> type, Listener listener, EventPriority priority,
            EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
    }

    private final StandInServer server;
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Loader> loaders = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    Plugins(StandInServer server) {
        this.server = server;
    }

    /** Loads every plugin jar in dependency order, then enables them in that order. */
    void loadAll() {
        File[] jars = server.folder.resolve("plugins").toFile().listFiles((dir, name) -> name.endsWith(".jar"));
        Map<String, File> files = new LinkedHashMap<>();
        Map<String, PluginDescriptionFile> found = new LinkedHashMap<>();
        Arrays.sort(jars);
        for (File jar : jars) {
            try (JarFile file = new JarFile(jar)) {
                if (file.getEntry("plugin.yml") == null) {
                    throw new IOException("no plugin.yml in the jar");
                }
                try (InputStream in = file.getInputStream(file.getEntry("plugin.yml"))) {
                    PluginDescriptionFile description = new PluginDescriptionFile(in);
                    if (found.putIfAbsent(description.getName(), description) != null) {
                        throw new IOException("another jar already has a plugin named " + description.getName());
                    }
                    files.put(description.getName(), jar);
                }
            } catch (Exception failure) {
                StandInServer.error("Could not load 'plugins/" + jar.getName() + "'", failure);
            }
        }
        List<PluginDescriptionFile> pending = new ArrayList<>(found.values());
        while (!pending.isEmpty()) {
            PluginDescriptionFile next = pending.stream().filter(description -> ready(description, pending))
                    .findFirst().orElse(pending.getFirst());
            pending.remove(next);
            String missing = next.getDepend().stream().filter(name -> getPlugin(name) == null).findFirst().orElse(null);
            if (missing != null) {
                StandIn.print("[SEVERE] Could not load 'plugins/" + files.get(next.getName()).getName()
                        + "': Unknown dependency " + missing);
                continue;
            }
            load(next, files.get(next.getName()));
        }
        plugins.forEach(this::enablePlugin);
    }

    private static boolean ready(PluginDescriptionFile description, List<PluginDescriptionFile> pending) {
        Set<String> waiting = new LinkedHashSet<>(description.getDepend());
        waiting.addAll(description.getSoftDepend());
        return pending.stream().noneMatch(other -> waiting.contains(other.getName()));
    }

    private void load(PluginDescriptionFile description, File jar) {
        try {
            Loader loader = new Loader(jar.toURI().toURL());
            loaders.add(loader);
            Class<?> main = Class.forName(description.getMain(), true, loader);
            JavaPlugin plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
            plugin.init(server, description, server.folder.resolve("plugins/" + description.getName()).toFile(),
                    jar, loader);
            plugins.add(plugin);
            plugin.getLogger().info("Loading " + description.getFullName());
            plugin.onLoad();
        } catch (Exception | LinkageError failure) {
            StandInServer.error("Could not load 'plugins/" + jar.getName() + "'", failure);
        }
    }

    /** Disables the plugins in reverse order and closes their class loaders. */
    void disableAll() {
        for (int i = plugins.size() - 1; i >= 0; i--) {
            disablePlugin(plugins.get(i));
        }
        for (Loader loader : loaders) {
            try {
                loader.close();
            } catch (IOException ignored) {
                // the jar stays open until the process ends
            }
        }
        plugins.forEach(JavaPlugin::forget);
    }

    /** The default of a permission node declared in a plugin.yml, or null. */
    PermissionDefault permissionDefault(String node) {
        for (JavaPlugin plugin : plugins) {
            PermissionDefault value = plugin.getDescription().getPermissionDefault(node);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.stream().filter(plugin -> plugin.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (RuntimeException | LinkageError failure) {
            StandInServer.error(plugin.getDescription().getFullName() + " failed to enable", failure);
            disablePlugin(plugin);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (RuntimeException | LinkageError failure) {
            StandInServer.error(plugin.getDescription().getFullName() + " failed to disable", failure);
        }
        server.scheduler.cancelTasks(plugin);
        server.services.unregisterAll(plugin);
        handlers.removeIf(handler -> handler.plugin() == plugin);
        StandIn.unregisterCommands(plugin);
    }

    /**
     * Any event runs on the calling thread here. Paper throws IllegalStateException when an
     * asynchronous event is called on the main thread, or a synchronous one off it.
     */
    public void callEvent(Event event) {
        // Handlers match by isInstance, so a handler for a supertype gets every subtype, even one
        // with its own HandlerList that Paper would keep apart. Registering for a class without
        // getHandlerList also works here, where Paper rejects it.
        List<Handler> matching = handlers.stream().filter(handler -> handler.type().isInstance(event))
                .sorted(Comparator.comparing(Handler::priority)).toList();
        for (Handler handler : matching) {
            if (!handler.plugin().isEnabled() || handler.ignoreCancelled()
                    && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                handler.executor().execute(handler.listener(), event);
            } catch (EventException | RuntimeException | LinkageError failure) {
                StandInServer.error(handler.plugin().getDescription().getFullName() + " failed to handle "
                        + event.getEventName(),
                        failure instanceof EventException && failure.getCause() != null ? failure.getCause() : failure);
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // the listener's own methods and those of its superclasses, each signature once
        Set<String> seen = new HashSet<>();
        for (Class<?> type = listener.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                EventHandler marked = method.getAnnotation(EventHandler.class);
                Class<?>[] takes = method.getParameterTypes();
                // A method marked @EventHandler with the wrong parameters is skipped silently
                // here. Paper logs an error naming the invalid signature.
                if (marked == null || method.isBridge() || takes.length != 1 || !Event.class.isAssignableFrom(takes[0])
                        || !seen.add(method.getName() + takes[0].getName())) {
                    continue;
                }
                method.setAccessible(true);
                registerEvent(takes[0].asSubclass(Event.class), listener, marked.priority(), (target, event) -> {
                    try {
                        method.invoke(target, event);
                    } catch (ReflectiveOperationException failure) {
                        throw new EventException(failure instanceof InvocationTargetException ? failure.getCause()
                                : failure);
                    }
                }, plugin, marked.ignoreCancelled());
            }
        }
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
            EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException(plugin.getName() + " is disabled and cannot listen to events");
        }
        handlers.add(new Handler(event, listener, priority, executor, plugin, ignoreCancelled));
    }

    /**
     * A plugin's class loader: its own jar first, then the other plugins' jars, then the server's class path.
     */
    private final class Loader extends URLClassLoader {
        static {
            registerAsParallelCapable();
        }

        Loader(URL jar) {
            super(new URL[] {jar}, Plugins.class.getClassLoader());
        }

        /**
         * Paper's plugin loaders ask the server's class path first. Here a class in a plugin jar
         * shadows a server class of the same name, except java.* classes.
         */
        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            Class<?> found = own(name);
            for (int i = 0; found == null && i < loaders.size(); i++) {
                found = loaders.get(i) == this ? null : loaders.get(i).own(name);
            }
            if (found == null) {
                return super.loadClass(name, resolve);
            }
            if (resolve) {
                resolveClass(found);
            }
            return found;
        }

        /** The class from this loader's jar, or null. */
        Class<?> own(String name) {
            if (name.startsWith("java.")) {
                return null;
            }
            synchronized (getClassLoadingLock(name)) {
                Class<?> found = findLoadedClass(name);
                if (found != null && found.getClassLoader() == this) {
                    return found;
                }
                try {
                    return found == null ? findClass(name) : null;
                } catch (ClassNotFoundException missing) {
                    return null;
                }
            }
        }

        /**
         * This falls back to the server's class path when the jar lacks the resource. Paper's
         * plugin class loader looks only in the plugin's own jar.
         */
        @Override
        public URL getResource(String name) {
            URL url = findResource(name);
            return url != null ? url : super.getResource(name);
        }
    }
}
