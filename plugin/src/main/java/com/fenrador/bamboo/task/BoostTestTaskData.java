/*
 * Holds one snapshot of the task's settings as raw strings and writes them back out under the same
 * keys. The snapshot is built either from submitted form parameters or from a stored configuration
 * map. Booleans and the timeout stay unparsed until a getter reads them, so a malformed value
 * surfaces at read or validation time rather than at construction. The timeout falls back to "10"
 * both when it is absent and when it is written out empty.
 */
package com.fenrador.bamboo.task;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.atlassian.bamboo.utils.i18n.I18nBean;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class BoostTestTaskData {

    // Configuration keys for the valued manipulated by this task
    private static final String EXECUTABLES_KEY           = "boosttestExecutables";
    /**
     * These keys are shared by the form parameters, the stored configuration and the edit context,
     * so renaming one detaches previously saved values.
     */
    private static final String SUBDIRECTORY_KEY          = "boosttestSubdirectory";
    private static final String ENVIRONMENT_KEY           = "boosttestEnvironment";
    private static final String OUTPUTS_KEY               = "boosttestOutputFiles";
    private static final String PICKOUTDATEDFILES_KEY     = "boosttestPickOutdatedFiles";
    private static final String PARSEONLY_KEY             = "boosttestParseOnly";
    private static final String USE_TASK_NAME_KEY         = "boosttestUseTaskName";
    private static final String USE_FILE_NAME_KEY         = "boosttestUseFileName";
    private static final String TIMEOUT_KEY               = "boosttestTimeout";

    // I18n keys for error messages
    private static final String EXECUTABLES_ERROR_I18N = "boosttest.executables.error";
    private static final String OUTPUTS_ERROR_I18N     = "boosttest.outputFiles.error";
    private static final String NUMBER_ERROR_I18N      = "boosttest.number.error";
    private static final String ZERO_ERROR_I18N        = "boosttest.zero.error";

    private static final String TIMEOUT_DEFAULT        = "10";

    // Actual configuration values
    private final String executables;
    private final String subdirectory;
    private final String environment;
    private final String outputs;
    private final String pickupOutdatedFiles;
    private final String parseOnly;
    private final String useTaskName;
    private final String useFileName;
    private final String timeout;

    public BoostTestTaskData(final ActionParametersMap params) {
        // Extracting values from the params
        executables        = params.getString(EXECUTABLES_KEY);
        subdirectory       = params.getString(SUBDIRECTORY_KEY);
        environment        = params.getString(ENVIRONMENT_KEY);
        outputs            = params.getString(OUTPUTS_KEY);
        pickupOutdatedFiles= params.getString(PICKOUTDATEDFILES_KEY);
        parseOnly          = params.getString(PARSEONLY_KEY);
        useTaskName        = params.getString(USE_TASK_NAME_KEY);
        useFileName        = params.getString(USE_FILE_NAME_KEY);
        // The two-argument lookup fills in "10" when the parameter is missing.
        timeout            = params.getString(TIMEOUT_KEY, TIMEOUT_DEFAULT);
    }

    public BoostTestTaskData(final Map<String, String> configurationMap) {
        // Extracting values from the configuration map
        executables        = configurationMap.get(EXECUTABLES_KEY);
        subdirectory       = configurationMap.get(SUBDIRECTORY_KEY);
        environment        = configurationMap.get(ENVIRONMENT_KEY);
        outputs            = configurationMap.get(OUTPUTS_KEY);
        pickupOutdatedFiles= configurationMap.get(PICKOUTDATEDFILES_KEY);
        parseOnly          = configurationMap.get(PARSEONLY_KEY);
        useTaskName        = configurationMap.get(USE_TASK_NAME_KEY);
        useFileName        = configurationMap.get(USE_FILE_NAME_KEY);
        // Only a missing key gets the default. A key stored with a null value yields a null
        // timeout, which getTimeout rejects and populateTaskConfigMap replaces with "10".
        timeout            = configurationMap.containsKey(TIMEOUT_KEY) ?
                                configurationMap.get(TIMEOUT_KEY) : TIMEOUT_DEFAULT;
    }

    public String getExecutables() {
        return executables;
    }

    public String getSubdirectory() {
        return subdirectory;
    }

    public String getEnvironment() {
        return environment;
    }

    public String getOutputs() {
        return outputs;
    }

    public boolean getPickupOutdatedFiles() {
        // Only "true", ignoring case, gives true; null, empty or any other text gives false.
        return Boolean.parseBoolean(pickupOutdatedFiles);
    }

    public boolean getParseOnly() {
        return Boolean.parseBoolean(parseOnly);
    }

    public boolean getUseTaskName() {
        return Boolean.parseBoolean(useTaskName);
    }

    public boolean getUseFileName() {
        return Boolean.parseBoolean(useFileName);
    }

    public long getTimeout() {
        // Parses as an int and widens to long. For example "10" gives 10, while "-1", "abc", null
        // or anything above 2147483647 throws NumberFormatException.
        return parseUnsignedInt(timeout);
    }

    public void validate(ErrorCollection errorCollection, I18nBean i18nBean) {
        // In parse-only mode only the output files are required, and executables and timeout are
        // not checked. Otherwise executables are required and the timeout must be a positive
        // integer.
        if (getParseOnly())
        {
            if (StringUtils.isEmpty(outputs))
                errorCollection.addError(OUTPUTS_KEY, i18nBean.getText(OUTPUTS_ERROR_I18N));
        } else {
            if (StringUtils.isEmpty(executables))
                errorCollection.addError(EXECUTABLES_KEY, i18nBean.getText(EXECUTABLES_ERROR_I18N));

            try {
                // "0" parses cleanly, so it needs this separate check to be rejected.
                if (0 == getTimeout())
                    errorCollection.addError(TIMEOUT_KEY, i18nBean.getText(ZERO_ERROR_I18N));
            } catch (NumberFormatException e) {
                // Covers text that is not a number, null, negative values and values too large for
                // an int.
                errorCollection.addError(TIMEOUT_KEY, i18nBean.getText(NUMBER_ERROR_I18N));
            }
        }
    }

    /**
     * The lower-bounded wildcard lets the same method fill both a String-valued configuration map
     * and an Object-valued form context.
     */
    public void populateTaskConfigMap(final Map<String, ? super String> config)
    {
        config.put(EXECUTABLES_KEY,        executables);
        config.put(SUBDIRECTORY_KEY,       subdirectory);
        config.put(ENVIRONMENT_KEY,        environment);
        config.put(OUTPUTS_KEY,            outputs);
        config.put(PICKOUTDATEDFILES_KEY,  pickupOutdatedFiles);
        config.put(PARSEONLY_KEY,          parseOnly);
        config.put(USE_TASK_NAME_KEY,      useTaskName);
        config.put(USE_FILE_NAME_KEY,      useFileName);
        // A null or empty timeout is stored as "10", so a saved configuration always carries a
        // non-empty timeout.
        config.put(TIMEOUT_KEY,            StringUtils.isEmpty(timeout) ? TIMEOUT_DEFAULT : timeout);
    }

    /**
     * Seeds only the timeout; the create form relies on this to show a default value.
     */
    public static void populateTaskConfigMapDefaut(final Map<String, ? super String> map) {
        map.put(TIMEOUT_KEY, TIMEOUT_DEFAULT);
    }

    private static int parseUnsignedInt(final String s)
    {
        // parseInt also accepts a leading sign, so "+5" gives 5 and "-5" reaches the check below.
        final int number = Integer.parseInt(s);
        if (number < 0)
            throw new NumberFormatException("Invalid postitive number string");
        return number;
    }
}
