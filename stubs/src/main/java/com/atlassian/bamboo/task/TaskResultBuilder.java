/* Stand-in for Bamboo's API: the part of it that the plugin calls. */
package com.atlassian.bamboo.task;

public class TaskResultBuilder {
    private final TaskContext taskContext;
    private TaskState state = TaskState.SUCCESS;

    private TaskResultBuilder(final TaskContext taskContext) {
        this.taskContext = taskContext;
    }

    public static TaskResultBuilder newBuilder(final TaskContext taskContext) {
        return new TaskResultBuilder(taskContext);
    }

    public TaskResultBuilder failed() {
        state = TaskState.FAILED;
        return this;
    }

    /** Fails when the task's build result holds failed tests. */
    public TaskResultBuilder checkTestFailures() {
        if (!taskContext.getBuildContext().getBuildResult().getFailedTestResults().isEmpty()) {
            state = TaskState.FAILED;
        }
        return this;
    }

    public TaskResult build() {
        return new TaskResult(state);
    }
}
