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

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        providers.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
    }

    @Override
    public void unregisterAll(Plugin plugin) {
        providers.removeIf(registered -> registered.getPlugin() == plugin);
    }

    @Override
    public void unregister(Class<?> service, Object provider) {
        providers.removeIf(registered -> registered.getService() == service && registered.getProvider() == provider);
    }

    @Override
    public void unregister(Object provider) {
        providers.removeIf(registered -> registered.getProvider() == provider);
    }

    @Override
    public <T> T load(Class<T> service) {
        RegisteredServiceProvider<T> registered = getRegistration(service);
        return registered == null ? null : registered.getProvider();
    }

    @Override
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return getRegistrations(service).stream().findFirst().orElse(null);
    }

    @Override
    public List<RegisteredServiceProvider<?>> getRegistrations(Plugin plugin) {
        return providers.stream().filter(registered -> registered.getPlugin() == plugin).toList();
    }

    @Override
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

    @Override
    public <T> boolean isProvidedFor(Class<T> service) {
        return getRegistration(service) != null;
    }
}
