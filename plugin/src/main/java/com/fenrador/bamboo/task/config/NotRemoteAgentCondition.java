/*
 * Condition for the PowerShell trigger bean, keyed on the VariableDefinitionManager class name
 * given to its superclass.
 */
package com.fenrador.bamboo.task.config;

import com.atlassian.plugins.osgi.javaconfig.conditions.product.AbstractProductCondition;

public class NotRemoteAgentCondition extends AbstractProductCondition {

    public NotRemoteAgentCondition() {
        super("com.atlassian.bamboo.variable.VariableDefinitionManager");
    }
}
