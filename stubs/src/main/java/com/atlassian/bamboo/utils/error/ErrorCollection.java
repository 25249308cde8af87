/* Stand-in for Bamboo's API: the part of it that the plugin calls. */
package com.atlassian.bamboo.utils.error;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Field errors and general errors of a submitted form. */
public class ErrorCollection {
    private final Map<String, String> fieldErrors = new LinkedHashMap<>();
    private final List<String> errorMessages = new ArrayList<>();

    public void addError(final String field, final String message) {
        fieldErrors.put(field, message);
    }

    public void addErrorMessage(final String message) {
        errorMessages.add(message);
    }

    public Map<String, String> getFieldErrors() {
        return fieldErrors;
    }

    public List<String> getErrorMessages() {
        return errorMessages;
    }
}
