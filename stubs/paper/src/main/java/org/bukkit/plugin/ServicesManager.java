// Stand-in for the Paper API: org.bukkit.plugin.ServicesManager, implemented by the stand-in server.
package org.bukkit.plugin;

import java.util.Collection;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    /** The registration with the highest priority, or null. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);

    /** The services that have a provider. */
    Collection<Class<?>> getKnownServices();
}
