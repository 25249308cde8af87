/* Stand-in for Bamboo's API: the part of it that the plugin calls. */
package com.atlassian.bamboo.process;

import java.util.Map;

public interface EnvironmentVariableAccessor {
    /** Turns assignments such as 'A=1 B="x y"' into a map; null or blank gives an empty one. */
    Map<String, String> splitEnvironmentAssignments(String assignments, boolean escaped);
}
