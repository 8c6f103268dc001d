// Stand-in for the Paper API: org.bukkit.plugin.ServicesManager, implemented by the stand-in server.
package org.bukkit.plugin;

import java.util.Collection;
import java.util.List;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    void unregisterAll(Plugin plugin);

    void unregister(Class<?> service, Object provider);

    void unregister(Object provider);

    /** The provider with the highest priority, or null. */
    <T> T load(Class<T> service);

    /** The registration with the highest priority, or null. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);

    List<RegisteredServiceProvider<?>> getRegistrations(Plugin plugin);

    /** The registrations of the service, highest priority first. */
    <T> Collection<RegisteredServiceProvider<T>> getRegistrations(Class<T> service);

    /** The services that have a provider. */
    Collection<Class<?>> getKnownServices();

    <T> boolean isProvidedFor(Class<T> service);
}
