// The stand-in server's services manager: providers that plugins register for each other, by priority.
package standin.paper;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

final class Services implements ServicesManager {
    private final List<RegisteredServiceProvider<?>> providers = new CopyOnWriteArrayList<>();

    /**
     * No ServiceRegisterEvent is fired here, unlike Bukkit, which fires one for each registration.
     */
    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        providers.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
    }

    public void unregisterAll(Plugin plugin) {
        providers.removeIf(registered -> registered.getPlugin() == plugin);
    }

    @Override
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return getRegistrations(service).stream().findFirst().orElse(null);
    }

    @SuppressWarnings("unchecked")
    public <T> Collection<RegisteredServiceProvider<T>> getRegistrations(Class<T> service) {
        return providers.stream().filter(registered -> registered.getService() == service).sorted()
                .map(registered -> (RegisteredServiceProvider<T>) registered).toList();
    }

    @Override
    public Collection<Class<?>> getKnownServices() {
        Collection<Class<?>> services = new LinkedHashSet<>();
        providers.forEach(registered -> services.add(registered.getService()));
        return services;
    }
}
