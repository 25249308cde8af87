/* Stand-in for the Atlassian plugin licensing API (UPM): interfaces only, as the host's licence service is never there. */
package com.atlassian.upm.api.util;

public interface Option<T> {
    boolean isDefined();

    T get();
}
