/* Stand-in for Bamboo's API: the part of it that the plugin calls. */
package com.atlassian.bamboo.task;

public interface TaskType {
    TaskResult execute(TaskContext taskContext) throws TaskException;
}
