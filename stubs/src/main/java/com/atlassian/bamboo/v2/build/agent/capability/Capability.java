/* Stand-in for Bamboo's API: the part of it that the plugin calls. */
package com.atlassian.bamboo.v2.build.agent.capability;

public interface Capability {
    String getKey();

    String getValue();
}
