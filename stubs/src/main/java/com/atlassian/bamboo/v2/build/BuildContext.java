/* Stand-in for Bamboo's API: the part of it that the plugin calls. */
package com.atlassian.bamboo.v2.build;

public interface BuildContext {
    CurrentBuildResult getBuildResult();
}
