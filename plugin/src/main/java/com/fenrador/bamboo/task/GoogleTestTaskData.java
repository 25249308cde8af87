/*
 * Holds the settings of a Google Test task as raw strings, read either from the parameters a
 * configuration form submits or from a saved task configuration map. The boolean flags and the
 * timeout stay as strings and are parsed only when their getters are called, so a bad timeout
 * surfaces as a NumberFormatException from getTimeout. validate records each error under the same
 * key the value is stored under. populateTaskConfigMap writes every value back under those keys,
 * so a map it fills can be read again by the Map constructor.
 */
package com.fenrador.bamboo.task;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.atlassian.bamboo.utils.i18n.I18nBean;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class GoogleTestTaskData {

	// Keys for properties.getString(...) in Task Execution
	private static final String EXECUTABLES_KEY = "googletestExecutables";
	private static final String SUBDIRECTORY_KEY = "googletestSubdirectory";
	private static final String ENVIRONMENT_KEY = "googletestEnvironment";
	private static final String OUTPUTS_KEY = "googletestOutputFiles";
	private static final String PICKOUTDATEDFILES_KEY = "googletestPickOutdatedFiles";
	private static final String PARSEONLY_KEY = "googletestParseOnly";
	private static final String USE_TASK_NAME_KEY = "googletestUseTaskName";
	private static final String USE_FILE_NAME_KEY = "googletestUseFileName";

	private static final String TIMEOUT_KEY = "googletestTimeout";

	// Keys for validation messages in Task Configuration
	private static final String EXECUTABLES_ERROR_I18N = "googletest.executables.error";
	private static final String OUTPUTS_ERROR_I18N = "googletest.outputFiles.error";
	private static final String NUMBER_ERROR_I18N = "googletest.number.error";
	private static final String ZERO_ERROR_I18N = "googletest.zero.error";
	private static final String TIMEOUT_DEFAULT = "10";

	private final String executables;
	private final String subdirectory;
	private final String environment;
	private final String outputs;
	private final String pickupOutdatedFiles;
	private final String parseOnly;
	private final String useTaskName;
	private final String useFileName;
	private final String timeout;

	/**
	 * The two-argument getString supplies the default of "10" when no timeout was submitted.
	 */
	public GoogleTestTaskData(ActionParametersMap params) {
		executables = params.getString(EXECUTABLES_KEY);
		subdirectory = params.getString(SUBDIRECTORY_KEY);
		environment = params.getString(ENVIRONMENT_KEY);
		outputs = params.getString(OUTPUTS_KEY);
		pickupOutdatedFiles = params.getString(PICKOUTDATEDFILES_KEY);
		parseOnly = params.getString(PARSEONLY_KEY);
		useTaskName = params.getString(USE_TASK_NAME_KEY);
		useFileName = params.getString(USE_FILE_NAME_KEY);
		timeout = params.getString(TIMEOUT_KEY, TIMEOUT_DEFAULT);
	}

	public GoogleTestTaskData(Map<String, String> config) {
		executables = config.get(EXECUTABLES_KEY);
		subdirectory = config.get(SUBDIRECTORY_KEY);
		environment = config.get(ENVIRONMENT_KEY);
		outputs = config.get(OUTPUTS_KEY);
		pickupOutdatedFiles = config.get(PICKOUTDATEDFILES_KEY);
		parseOnly = config.get(PARSEONLY_KEY);
		useTaskName = config.get(USE_TASK_NAME_KEY);
		useFileName = config.get(USE_FILE_NAME_KEY);
		// A key that is present but mapped to null leaves the timeout null rather than the
		// default; populateTaskConfigMap later turns a null or empty timeout back into "10".
		timeout = config.containsKey(TIMEOUT_KEY) ? config.get(TIMEOUT_KEY) : TIMEOUT_DEFAULT;
	}

	// Getters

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

	/**
	 * Boolean.parseBoolean returns true only for "true" in any letter case, so null, empty or "on"
	 * all give false.
	 */
	public boolean getPickupOutdatedFiles() {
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

	/**
	 * Throws NumberFormatException for null, non-numeric, negative or out-of-int-range text; for
	 * example "30" gives 30 and "-5" throws.
	 */
	public long getTimeout() {
		return parseUnsignedInt(timeout);
	}

	/**
	 * Only the fields the chosen mode uses are checked: parse-only mode needs output files,
	 * otherwise executables and a positive timeout are needed. A timeout of "0" adds the zero
	 * error, while "abc" or "-1" adds the number error.
	 */
	public void validate(ErrorCollection ec, I18nBean textProvider) {
		if (getParseOnly()) {
			if (StringUtils.isEmpty(outputs)) {
				ec.addError(OUTPUTS_KEY, textProvider.getText(OUTPUTS_ERROR_I18N));
			}
		} else {
			if (StringUtils.isEmpty(executables)) {
				ec.addError(EXECUTABLES_KEY, textProvider.getText(EXECUTABLES_ERROR_I18N));
			}
			try {
				if (getTimeout() == 0) {
					ec.addError(TIMEOUT_KEY, textProvider.getText(ZERO_ERROR_I18N));
				}
			} catch (NumberFormatException nfe) {
				ec.addError(TIMEOUT_KEY, textProvider.getText(NUMBER_ERROR_I18N));
			}
		}
	}

	public void populateTaskConfigMap(Map<String, ? super String> config) {
		config.put(EXECUTABLES_KEY, executables);
		config.put(SUBDIRECTORY_KEY, subdirectory);
		config.put(ENVIRONMENT_KEY, environment);
		config.put(OUTPUTS_KEY, outputs);
		config.put(PICKOUTDATEDFILES_KEY, pickupOutdatedFiles);
		config.put(PARSEONLY_KEY, parseOnly);
		config.put(USE_TASK_NAME_KEY, useTaskName);
		config.put(USE_FILE_NAME_KEY, useFileName);
		// An empty or null timeout is stored as the default, so every map written here carries a
		// non-empty timeout.
		config.put(TIMEOUT_KEY, StringUtils.isEmpty(timeout) ? TIMEOUT_DEFAULT : timeout);
	}

	/**
	 * Seeds a new task's configuration with only the default timeout.
	 */
	public static void populateTaskConfigMapDefaut(Map<String, ? super String> config) {
		config.put(TIMEOUT_KEY, TIMEOUT_DEFAULT);
	}

	private static int parseUnsignedInt(String s) {
		// Integer.parseInt accepts a leading sign, so "-1" parses and is rejected below, while
		// "+7" passes as 7.
		int i = Integer.parseInt(s);
		if (i < 0) {
			throw new NumberFormatException("Invalid postitive number string");
		}
		return i;
	}

}
