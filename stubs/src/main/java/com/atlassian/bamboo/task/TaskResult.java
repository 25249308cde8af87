/* Stand-in for Bamboo's API: the part of it that the plugin calls. */
package com.atlassian.bamboo.task;

public class TaskResult {
    private final TaskState taskState;

    TaskResult(final TaskState taskState) {
        this.taskState = taskState;
    }

    public TaskState getTaskState() {
        return taskState;
    }
}
