/* Stand-in for the Atlassian library that Bamboo ships: the part of it that the plugin calls. */
package com.atlassian.utils.process;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/** Runs a command, keeps its standard output and ends it when it prints nothing for too long. */
public class ExternalProcess {
    private final List<String> command;
    private final File workingDirectory;
    private final long idleTimeoutMs;
    private final Map<String, String> environment;
    private final StringProcessHandler handler;

    ExternalProcess(final List<String> command, final File workingDirectory, final long idleTimeoutMs,
                    final Map<String, String> environment, final StringProcessHandler handler) {
        this.command = command;
        this.workingDirectory = workingDirectory;
        this.idleTimeoutMs = idleTimeoutMs;
        this.environment = environment;
        this.handler = handler;
    }

    public StringProcessHandler getHandler() {
        return handler;
    }

    public void execute() {
        // Standard error is passed straight through to this JVM's own stream and never kept,
        // whereas the library's StringProcessHandler also collects the error stream; here only
        // standard output reaches the handler.
        final ProcessBuilder builder = new ProcessBuilder(command).directory(workingDirectory)
                .redirectError(ProcessBuilder.Redirect.INHERIT);
        if (environment != null) {
            builder.environment().putAll(environment);
        }
        final Process process;
        try {
            process = builder.start();
        } catch (IOException e) {
            handler.complete(null, null, new ProcessException(e));
            return;
        }
        final StringBuilder output = new StringBuilder();
        final AtomicLong lastOutput = new AtomicLong(System.currentTimeMillis());
        final Thread reader = new Thread(() -> {
            try (Reader in = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)) {
                final char[] buffer = new char[8192];
                for (int n; (n = in.read(buffer)) >= 0; lastOutput.set(System.currentTimeMillis())) {
                    synchronized (output) {
                        output.append(buffer, 0, n);
                    }
                }
            } catch (IOException ignored) {
                // the process was ended
            }
        });
        reader.start();
        ProcessException exception = null;
        try {
            while (!process.waitFor(100, TimeUnit.MILLISECONDS)) {
                if (System.currentTimeMillis() - lastOutput.get() > idleTimeoutMs) {
                    exception = new ProcessTimeoutException("No output for " + idleTimeoutMs + " ms: " + command.get(0));
                    kill(process).waitFor();
                }
            }
            reader.join();
        } catch (InterruptedException e) {
            kill(process);
            Thread.currentThread().interrupt();
            exception = new ProcessException(e);
        }
        synchronized (output) {
            handler.complete(output.toString(), exception == null ? process.exitValue() : null, exception);
        }
    }

    /** Ends the process and what it started, which may hold its output open. */
    private static Process kill(final Process process) {
        process.descendants().forEach(ProcessHandle::destroyForcibly);
        return process.destroyForcibly();
    }
}
