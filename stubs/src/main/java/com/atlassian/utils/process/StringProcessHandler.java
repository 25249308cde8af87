/* Stand-in for the Atlassian library that Bamboo ships: the part of it that the plugin calls. */
package com.atlassian.utils.process;

/** Keeps a process's output and what went wrong with it. */
public class StringProcessHandler {
    private boolean throwOnNonZeroExit = true;
    private String output;
    private ProcessException exception;

    public void setThrowOnNonZeroExit(final boolean throwOnNonZeroExit) {
        this.throwOnNonZeroExit = throwOnNonZeroExit;
    }

    public String getOutput() {
        return output;
    }

    public ProcessException getException() {
        return exception;
    }

    void complete(final String output, final Integer exitCode, final ProcessException exception) {
        this.output = output;
        this.exception = exception;
        if (exception == null && exitCode != null && exitCode != 0 && throwOnNonZeroExit) {
            this.exception = new ProcessException("Process exited with code " + exitCode);
        }
    }
}
