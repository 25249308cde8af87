/* Stand-in for Bamboo's API: the part of it that the plugin calls. */
package com.atlassian.bamboo.collections;

import java.util.Map;

/** The parameters of a submitted form. */
public class ActionParametersMap {
    private final Map<String, String> parameters;

    public ActionParametersMap(final Map<String, String> parameters) {
        this.parameters = parameters;
    }

    public String getString(final String key) {
        return parameters.get(key);
    }

    public String getString(final String key, final String defaultValue) {
        return parameters.getOrDefault(key, defaultValue);
    }
}
