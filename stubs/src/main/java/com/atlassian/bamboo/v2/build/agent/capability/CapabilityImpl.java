/* Stand-in for Bamboo's API: the part of it that the plugin calls. */
package com.atlassian.bamboo.v2.build.agent.capability;

public class CapabilityImpl implements Capability {
    private final String key;
    private final String value;

    public CapabilityImpl(final String key, final String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
