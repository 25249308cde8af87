/* Stand-in for Bamboo's API: the part of it that the plugin calls. */
package com.atlassian.bamboo.build.logger.interceptors;

import com.atlassian.bamboo.build.BuildOutputLogEntry;
import com.atlassian.bamboo.build.logger.LogInterceptor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Collects the text of every error entry. */
public class ErrorMemorisingInterceptor implements LogInterceptor {
    private final List<String> errors = new CopyOnWriteArrayList<>();

    @Override
    public void intercept(final BuildOutputLogEntry entry) {
    }

    @Override
    public void interceptError(final BuildOutputLogEntry entry) {
        errors.add(entry.getLog());
    }

    public List<String> getErrorStringList() {
        return errors;
    }
}
