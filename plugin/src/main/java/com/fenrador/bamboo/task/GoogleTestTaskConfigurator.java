/*
 * Connects the task's settings screens to its stored configuration. Form parameters and stored
 * definitions both go through GoogleTestTaskData, which writes the config map and fills the create
 * or edit screen context. Validation runs the base checks, then the task data's field checks, then
 * a license check whose message is added as a general error. The configurator also declares that
 * the task always produces test results.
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

public class GoogleTestTaskConfigurator extends AbstractTaskConfigurator implements TaskTestResultsSupport
{
    private final I18nBean i18nBean;
    private final LicenseChecker licenseChecker;

    public GoogleTestTaskConfigurator(I18nBeanFactory i18nBeanFactory)
    {
        this.i18nBean = i18nBeanFactory.getI18nBean();
        // Built once per configurator and queried again on each validate, so a license problem
        // shows up at validation time, not at construction.
        this.licenseChecker = new LicenseChecker(this.getClass(), "Fenrador Software - GoogleTest Task");
    }

    @Override
    public Map<String, String> generateTaskConfigMap(final ActionParametersMap params,
                                                     @Nullable final TaskDefinition previousTaskDefinition)
    {
        // The base map is built first, and the task data's fields are then written over it.
        final Map<String, String> config = super.generateTaskConfigMap(params, previousTaskDefinition);
        populateTaskConfigMapWithActionParameters(config, params);
        return config;
    }

    public void populateContextForCreate(final Map<String, Object> context)
    {
        // The create screen gets default values rather than values from any definition.
        GoogleTestTaskData.populateTaskConfigMapDefaut(context);
    }

    public void populateContextForEdit(final Map<String, Object> context, final TaskDefinition taskDefinition)
    {
        populateContextWithTaskDefinition(context, taskDefinition);
    }

    @Override
    public void validate(final ActionParametersMap params, final ErrorCollection errorCollection)
    {
        // Field errors and the license error go into the same collection, so both are reported
        // together.
        super.validate(params, errorCollection);
        GoogleTestTaskData taskData = new GoogleTestTaskData(params);
        taskData.validate(errorCollection, i18nBean);

        final String error = licenseChecker.getLicenseError();

        // A null result from the checker means there is no license problem to report.
        if (null != error)
        {
            errorCollection.addErrorMessage(error);
        }
    }

    private void populateContextWithTaskDefinition(final Map<String, Object> context, final TaskDefinition taskDefinition)
    {
        GoogleTestTaskData taskData = new GoogleTestTaskData(taskDefinition.getConfiguration());
        taskData.populateTaskConfigMap(context);
    }

    private void populateTaskConfigMapWithActionParameters(final Map<String, String> config, final ActionParametersMap params)
    {
        GoogleTestTaskData taskData = new GoogleTestTaskData(params);
        taskData.populateTaskConfigMap(config);
    }

    @Override
    public boolean taskProducesTestResults(final TaskDefinition taskDefinition)
    {
        return true;
    }
}
