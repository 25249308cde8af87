/* Stand-in for Bamboo's API: the part of it that the plugin calls. */
package com.atlassian.bamboo.process;

/** A host service that the plugin imports; it calls none of its members. */
public interface ProcessService {
}
