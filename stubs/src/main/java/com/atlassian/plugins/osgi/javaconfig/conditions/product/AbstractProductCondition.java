/* Stand-in for the Atlassian library that Bamboo ships: the part of it that the plugin calls. */
package com.atlassian.plugins.osgi.javaconfig.conditions.product;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.util.ClassUtils;

/** Matches where the named class can be loaded. */
public abstract class AbstractProductCondition implements Condition {
    private final String className;

    protected AbstractProductCondition(final String className) {
        this.className = className;
    }

    @Override
    public boolean matches(final ConditionContext context, final AnnotatedTypeMetadata metadata) {
        return ClassUtils.isPresent(className, context.getClassLoader());
    }
}
