/* Stand-in for the Atlassian library that Bamboo ships: the part of it that the plugin calls. */
package com.atlassian.utils.process;

public class ProcessTimeoutException extends ProcessException {
    public ProcessTimeoutException(final String message) {
        super(message);
    }
}
