/* Stand-in for Bamboo's API: the part of it that the plugin calls. */
package com.atlassian.bamboo.task;

public class TaskException extends Exception {
    public TaskException(final String message) {
        super(message);
    }
}
