/* Stand-in for Bamboo's API: the part of it that the plugin calls. */
package com.atlassian.bamboo.task;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.utils.error.ErrorCollection;

import java.util.HashMap;
import java.util.Map;

/** Base of a task's settings screens; it saves no keys and finds no errors of its own. */
public abstract class AbstractTaskConfigurator {
    public Map<String, String> generateTaskConfigMap(final ActionParametersMap params, final TaskDefinition previousTaskDefinition) {
        return new HashMap<>();
    }

    public void validate(final ActionParametersMap params, final ErrorCollection errorCollection) {
    }

    public void populateContextForCreate(final Map<String, Object> context) {
    }

    public void populateContextForEdit(final Map<String, Object> context, final TaskDefinition taskDefinition) {
    }
}
