/* Stand-in for Bamboo's API: the part of it that the plugin calls. */
package com.atlassian.bamboo.v2.build.agent.capability;

public interface CapabilitySetManager {
    /** The capabilities that the server shares with its local agents. */
    CapabilitySet getSharedLocalCapabilitySet();

    void saveCapabilitySet(CapabilitySet capabilitySet);
}
