/* Stand-in for the Atlassian library that Bamboo ships: the part of it that the plugin calls. */
package com.atlassian.utils.process;

import java.io.File;
import java.util.List;
import java.util.Map;

public class ExternalProcessBuilder {
    private List<String> command;
    private File workingDirectory;
    private long idleTimeoutMs;
    private Map<String, String> environment;
    private StringProcessHandler handler;

    /** The command, the folder it runs in, and how long it may print nothing before it is ended. */
    public ExternalProcessBuilder command(final List<String> command, final File workingDirectory, final long idleTimeoutMs) {
        this.command = command;
        this.workingDirectory = workingDirectory;
        this.idleTimeoutMs = idleTimeoutMs;
        return this;
    }

    /** Extra variables on top of the inherited environment; null adds none. */
    public ExternalProcessBuilder env(final Map<String, String> environment) {
        this.environment = environment;
        return this;
    }

    public ExternalProcessBuilder handler(final StringProcessHandler handler) {
        this.handler = handler;
        return this;
    }

    public ExternalProcess build() {
        return new ExternalProcess(command, workingDirectory, idleTimeoutMs, environment, handler);
    }
}
