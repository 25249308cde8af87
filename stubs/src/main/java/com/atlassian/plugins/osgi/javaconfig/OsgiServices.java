/* Stand-in for the Atlassian library that Bamboo ships: the part of it that the plugin calls. */
package com.atlassian.plugins.osgi.javaconfig;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Imports the services that the host registered. A mandatory import of a missing service fails;
 * an optional one gives a proxy that waits up to its timeout for the service on each call.
 */
public final class OsgiServices {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    private OsgiServices() {
    }

    /** The host's side: what it offers to plugins. */
    public static void registerServices(final Map<Class<?>, Object> services) {
        SERVICES.clear();
        SERVICES.putAll(services);
    }

    public static <T> T importOsgiService(final Class<T> type) {
        final Object service = SERVICES.get(type);
        if (service == null) {
            throw new IllegalStateException("Mandatory service not available: " + type.getName());
        }
        return type.cast(service);
    }

    public static <T> T importOsgiService(final Class<T> type, final ImportOptions options) {
        if (!options.isOptional()) {
            return importOsgiService(type);
        }
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "Optional import of " + type.getName();
            }
            final long deadline = System.nanoTime() + options.getTimeout().toNanos();
            Object service = SERVICES.get(type);
            while (service == null && System.nanoTime() < deadline) {
                Thread.sleep(50);
                service = SERVICES.get(type);
            }
            if (service == null) {
                throw new IllegalStateException("Optional service not available: " + type.getName());
            }
            try {
                return method.invoke(service, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }));
    }
}
