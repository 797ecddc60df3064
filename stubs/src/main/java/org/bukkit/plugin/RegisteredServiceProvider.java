/* Stand-in for the Paper/Bukkit API, written for this project: not Paper. */
package org.bukkit.plugin;

/** One registration of a service: the provider and the plug-in that registered it. */
public record RegisteredServiceProvider<T>(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
    public T getProvider() {
        return provider;
    }
}
