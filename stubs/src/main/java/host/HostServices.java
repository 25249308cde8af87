/*
 * Stand-in for Bamboo's side of the plugin: the services that Bamboo hands to plugins, as the
 * host registers them before the plugin's Spring context starts.
 */
package host;

import com.atlassian.bamboo.build.test.TestCollationService;
import com.atlassian.bamboo.build.test.TestCollectionResult;
import com.atlassian.bamboo.credentials.CredentialsAccessor;
import com.atlassian.bamboo.crypto.instance.SecretEncryptionService;
import com.atlassian.bamboo.process.EnvironmentVariableAccessor;
import com.atlassian.bamboo.process.ProcessService;
import com.atlassian.bamboo.security.EncryptionService;
import com.atlassian.bamboo.utils.i18n.I18nBean;
import com.atlassian.bamboo.utils.i18n.I18nBeanFactory;
import com.atlassian.bamboo.v2.build.CurrentBuildResult;
import com.atlassian.bamboo.v2.build.agent.capability.CapabilitySet;
import com.atlassian.bamboo.v2.build.agent.capability.CapabilitySetManager;
import com.atlassian.bamboo.variable.CustomVariableContext;
import com.atlassian.bamboo.variable.VariableDefinitionFactory;
import com.atlassian.bamboo.variable.VariableDefinitionManager;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class HostServices {
    private static final Pattern ASSIGNMENT = Pattern.compile("([^\\s=]+)=(?:\"([^\"]*)\"|'([^']*)'|(\\S*))");
    private static final String SECRET_PREFIX = "{secret}";

    private HostServices() {
    }

    static Map<Class<?>, Object> create(final Properties i18n, final CapabilitySetManager capabilitySetManager) {
        final Map<Class<?>, Object> services = new LinkedHashMap<>();
        services.put(TestCollationService.class, (TestCollationService) (taskContext, provider) -> {
            final TestCollectionResult result = provider.getTestCollectionResult();
            final CurrentBuildResult buildResult = taskContext.getBuildContext().getBuildResult();
            synchronized (buildResult) {
                buildResult.getSuccessfulTestResults().addAll(result.getSuccessfulTestResults());
                buildResult.getFailedTestResults().addAll(result.getFailedTestResults());
                buildResult.getSkippedTestResults().addAll(result.getSkippedTestResults());
            }
        });
        services.put(EnvironmentVariableAccessor.class, (EnvironmentVariableAccessor) HostServices::splitEnvironmentAssignments);
        final I18nBean i18nBean = key -> i18n.getProperty(key, key);
        services.put(I18nBeanFactory.class, (I18nBeanFactory) () -> i18nBean);
        // The old format: plain Base64. The secret format: a marker, then Base64 of the reversed text.
        services.put(EncryptionService.class, new EncryptionService() {
            // Neither this service nor the secret one below uses a key or cipher, unlike Bamboo's,
            // which encrypt; a value made on one host decodes on any other.
            public String encrypt(final String data) {
                return Base64.getEncoder().encodeToString(data.getBytes(StandardCharsets.UTF_8));
            }

            public String decrypt(final String data) {
                return new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8);
            }
        });
        services.put(SecretEncryptionService.class, new SecretEncryptionService() {
            public String encrypt(final String data) {
                return SECRET_PREFIX + Base64.getEncoder().encodeToString(
                        new StringBuilder(data).reverse().toString().getBytes(StandardCharsets.UTF_8));
            }

            public String decrypt(final String data) {
                if (!isEncrypted(data)) {
                    throw new IllegalArgumentException("Not in the secret format");
                }
                final byte[] bytes = Base64.getDecoder().decode(data.substring(SECRET_PREFIX.length()));
                return new StringBuilder(new String(bytes, StandardCharsets.UTF_8)).reverse().toString();
            }

            public boolean isEncrypted(final String data) {
                return data != null && data.startsWith(SECRET_PREFIX);
            }
        });
        services.put(CapabilitySetManager.class, capabilitySetManager);
        // These objects have no methods because their stub interfaces declare none, unlike
        // Bamboo's, which have many; here they only satisfy the plugin's imports.
        services.put(CredentialsAccessor.class, new CredentialsAccessor() { });
        services.put(ProcessService.class, new ProcessService() { });
        services.put(CustomVariableContext.class, new CustomVariableContext() { });
        services.put(VariableDefinitionFactory.class, new VariableDefinitionFactory() { });
        services.put(VariableDefinitionManager.class, new VariableDefinitionManager() { });
        return services;
    }

    /** The server's shared local capability set, kept in memory. */
    static CapabilitySetManager capabilitySetManager() {
        return new CapabilitySetManager() {
            private CapabilitySet saved = new CapabilitySet();

            public CapabilitySet getSharedLocalCapabilitySet() {
                return saved;
            }

            public void saveCapabilitySet(final CapabilitySet capabilitySet) {
                saved = capabilitySet;
            }
        };
    }

    static Map<String, String> splitEnvironmentAssignments(final String assignments, final boolean escaped) {
        final Map<String, String> environment = new LinkedHashMap<>();
        final Matcher matcher = ASSIGNMENT.matcher(assignments == null ? "" : assignments);
        while (matcher.find()) {
            final String value = matcher.group(2) != null ? matcher.group(2) : matcher.group(3) != null ? matcher.group(3) : matcher.group(4);
            environment.put(matcher.group(1), value);
        }
        return environment;
    }
}
