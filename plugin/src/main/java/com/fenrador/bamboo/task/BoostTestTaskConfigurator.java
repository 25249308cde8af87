/*
 * Connects the Boost::Test task's settings form to Bamboo. Every step (create, edit, save and
 * validate) routes the values through BoostTestTaskData, which owns the key names and the timeout
 * default. On save the base class's map is built first and the task's own keys are written into
 * it. On edit the stored configuration is copied back into the form context. Validation adds field
 * errors and then a form-wide license error, and the task reports that it produces test results.
 */
package com.fenrador.bamboo.task;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.task.AbstractTaskConfigurator;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.task.TaskTestResultsSupport;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.atlassian.bamboo.utils.i18n.I18nBean;
import com.atlassian.bamboo.utils.i18n.I18nBeanFactory;
import com.fenrador.bamboo.utils.LicenseChecker;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class BoostTestTaskConfigurator extends AbstractTaskConfigurator
        implements TaskTestResultsSupport {

    private final I18nBean i18nBean;
    private final LicenseChecker licenseChecker;

    public BoostTestTaskConfigurator(I18nBeanFactory i18nBeanFactory) {
        // The bundle is fetched once here and reused for every validation message.
        this.i18nBean = i18nBeanFactory.getI18nBean();
        // One checker per configurator, queried again on each validation rather than once at
        // construction.
        licenseChecker = new LicenseChecker(getClass(), "Fenrador Software - Boost::Test Task");
    }

    @Override
    public Map<String, String> generateTaskConfigMap(final ActionParametersMap params, @Nullable final TaskDefinition previousTaskDefinition) {
        // The base class's entries come first; the task's keys are then written into the same map,
        // replacing any entry of the same name.
        final Map<String, String> config = super.generateTaskConfigMap(params, previousTaskDefinition);
        populateTaskConfigMapWithActionParameters(config, params);
        return config;
    }

    @Override
    public void populateContextForCreate(final Map<String, Object> context) {
        // A new task starts with only the timeout preset to "10"; every other field is absent from
        // the context.
        BoostTestTaskData.populateTaskConfigMapDefaut(context);
    }

    @Override
    public void populateContextForEdit(final Map<String, Object> context, final TaskDefinition taskDefinition) {
        populateContextWithTaskDefinition(context, taskDefinition);
    }

    @Override
    public void validate(final ActionParametersMap params, final ErrorCollection errorCollection) {
        super.validate(params, errorCollection);

        final BoostTestTaskData taskData = new BoostTestTaskData(params);
        taskData.validate(errorCollection, i18nBean);

        // The license error is added as a general message, not tied to a field, and it is added
        // even when field errors were already recorded.
        final String error = licenseChecker.getLicenseError();
        if (null != error)
            errorCollection.addErrorMessage(error);
    }

    private void populateContextWithTaskDefinition(final Map<String, Object> context, final TaskDefinition taskDefinition) {
        BoostTestTaskData taskData = new BoostTestTaskData(taskDefinition.getConfiguration());
        taskData.populateTaskConfigMap(context);
    }

    private void populateTaskConfigMapWithActionParameters(final Map<String, String> config, final ActionParametersMap params) {
        BoostTestTaskData taskData = new BoostTestTaskData(params);
        taskData.populateTaskConfigMap(config);
    }

    @Override
    public boolean taskProducesTestResults(final TaskDefinition taskDefinition) {
        // Letting Bamboo know Boost::Test task produces test results.
        return true;
    }
}
