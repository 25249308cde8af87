/* Stand-in for Bamboo's API: the part of it that the plugin calls. */
package com.atlassian.bamboo.v2.build.agent.capability;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** Capabilities by key; adding one with a key already present replaces it. */
public class CapabilitySet {
    private final Map<String, Capability> capabilities = new LinkedHashMap<>();

    public void addCapability(final Capability capability) {
        capabilities.put(capability.getKey(), capability);
    }

    public Collection<Capability> getCapabilities() {
        return capabilities.values();
    }
}
