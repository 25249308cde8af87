/* Stand-in for the Atlassian library that Bamboo ships: the part of it that the plugin calls. */
package com.atlassian.utils.process;

public class ProcessException extends Exception {
    public ProcessException(final String message) {
        super(message);
    }

    public ProcessException(final Throwable cause) {
        super(cause);
    }
}
