/*
 * Exposes Bamboo host services to the plugin's Spring context as beans by importing each one from
 * OSGi. Five imports are marked optional with a two-second wait: the two encryption services, the
 * capability set manager and both variable-definition services. The rest use the default import
 * options. The PowerShell capability trigger is built from the imported capability set manager,
 * and only when NotRemoteAgentCondition matches.
 */
package com.fenrador.bamboo.task.config;

import com.atlassian.bamboo.build.test.TestCollationService;
import com.atlassian.bamboo.credentials.CredentialsAccessor;
import com.atlassian.bamboo.crypto.instance.SecretEncryptionService;
import com.atlassian.bamboo.process.EnvironmentVariableAccessor;
import com.atlassian.bamboo.process.ProcessService;
import com.atlassian.bamboo.security.EncryptionService;
import com.atlassian.bamboo.utils.i18n.I18nBeanFactory;
import com.atlassian.bamboo.v2.build.agent.capability.CapabilitySetManager;
import com.atlassian.bamboo.variable.CustomVariableContext;
import com.atlassian.bamboo.variable.VariableDefinitionFactory;
import com.atlassian.bamboo.variable.VariableDefinitionManager;
import com.atlassian.plugins.osgi.javaconfig.ImportOptions;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.fenrador.bamboo.task.PowerShellCapabilityTrigger;

import java.time.Duration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MyJavaConfig {
    /**
     * Bounds how long each optional import below waits for its host service.
     */
    private static final Duration OPTIONAL_TIMEOUT = Duration.ofSeconds(2);

    /**
     * Imports the OsgiService optionally from the host context.
     */
    @Bean
    public SecretEncryptionService secretEncryptionService() {
        return OsgiServices.importOsgiService(
            SecretEncryptionService.class, ImportOptions.defaultOptions().optional().withTimeout(OPTIONAL_TIMEOUT));
    }

    /**
     * No options are given, so this import uses the library defaults rather than the optional,
     * time-bounded settings.
     */
    @Bean
    public EnvironmentVariableAccessor environmentVariableAccessor() { return OsgiServices.importOsgiService(EnvironmentVariableAccessor.class); }

    @Bean
    public ProcessService processService() { return OsgiServices.importOsgiService(ProcessService.class); }

    @Bean
    public EncryptionService encryptionService() {
        // Imported with the same optional settings as the secret service above; MigratingEncryptor
        // takes both types.
        return OsgiServices.importOsgiService(
            EncryptionService.class, ImportOptions.defaultOptions().optional().withTimeout(OPTIONAL_TIMEOUT));
    }

    @Bean
    public I18nBeanFactory i18nBeanFactory() {
        return OsgiServices.importOsgiService(I18nBeanFactory.class);
    }

    @Bean
    public CapabilitySetManager capabilitySetManager() {
        // Optional import; this is the bean Spring injects into powerShellCapabilityTrigger below.
        return OsgiServices.importOsgiService(CapabilitySetManager.class, ImportOptions.defaultOptions().optional().withTimeout(OPTIONAL_TIMEOUT));
    }

    @Bean
    public CredentialsAccessor credentialsAccessor() { return OsgiServices.importOsgiService(CredentialsAccessor.class); }

    @Bean
    public TestCollationService testCollationService() { return OsgiServices.importOsgiService(TestCollationService.class); }

    @Bean
    public CustomVariableContext customVariableContext() { return OsgiServices.importOsgiService(CustomVariableContext.class); }

    @Bean
    public VariableDefinitionFactory variableDefinitionFactory() {
        // Optional like the VariableDefinitionManager import, whose class name
        // NotRemoteAgentCondition checks.
        return OsgiServices.importOsgiService(VariableDefinitionFactory.class, ImportOptions.defaultOptions().optional().withTimeout(OPTIONAL_TIMEOUT));
    }

    @Bean
    public VariableDefinitionManager variableDefinitionManager() {
        return OsgiServices.importOsgiService(VariableDefinitionManager.class, ImportOptions.defaultOptions().optional().withTimeout(OPTIONAL_TIMEOUT));
    }


    /**
     * When the condition does not match, the context has no PowerShellCapabilityTrigger bean.
     */
    @Conditional(NotRemoteAgentCondition.class)
    @Bean
    public PowerShellCapabilityTrigger powerShellCapabilityTrigger(CapabilitySetManager capabilitySetManager) {
        return new PowerShellCapabilityTrigger(capabilitySetManager);
    }
}
