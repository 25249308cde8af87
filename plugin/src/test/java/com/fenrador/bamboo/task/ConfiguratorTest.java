/*
 * Runs the same configurator checks for both task keys: the create context, field validation with
 * its messages, the licence error message, and a save-then-edit round trip.
 */
package com.fenrador.bamboo.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.task.AbstractTaskConfigurator;
import com.atlassian.bamboo.utils.error.ErrorCollection;

import host.BambooHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class ConfiguratorTest {

    private static ErrorCollection validate(AbstractTaskConfigurator configurator, Map<String, String> form) {
        ErrorCollection errors = new ErrorCollection();
        configurator.validate(new ActionParametersMap(form), errors);
        return errors;
    }

    @ParameterizedTest
    @CsvSource({"googletest, GoogleTest Task", "boosttest, Boost::Test Task"})
    void validateReportsFieldErrorsFromTheI18nFileAndTheLicenceMessage(String key, String product) throws Exception {
        BambooHost host = new BambooHost();
        AbstractTaskConfigurator configurator = host.createConfigurator(key);

        Map<String, Object> create = new HashMap<>();
        configurator.populateContextForCreate(create);
        // A new task starts with the timeout 10 and nothing else.
        assertEquals(Map.of(key + "Timeout", "10"), create);

        // Timeout 0 and no executables give two field errors; the licence message is a general
        // error, not a field error.
        ErrorCollection errors = validate(configurator, Map.of(key + "Timeout", "0"));
        assertEquals(Map.of(key + "Executables", "Please specify the test executables",
            key + "Timeout", "The timeout must not be zero"), errors.getFieldErrors());
        assertEquals(List.of("Fenrador Software - " + product + ": no valid license"), errors.getErrorMessages());

        errors = validate(configurator, Map.of(key + "Executables", "**/*_test", key + "Timeout", "-3"));
        assertEquals(Map.of(key + "Timeout", "The timeout must be a positive whole number"), errors.getFieldErrors());

        // With ParseOnly set, the executables are no longer required but the output files are; the
        // single remaining message is the licence one.
        errors = validate(configurator, Map.of(key + "ParseOnly", "true", key + "Timeout", "x"));
        assertEquals(Map.of(key + "OutputFiles", "Please specify the output files to parse"), errors.getFieldErrors());
        assertEquals(1, errors.getErrorMessages().size());

        Map<String, String> form = new HashMap<>(Map.of(key + "Executables", "**/*_test", key + "Timeout", ""));
        // An empty timeout is saved as 10; the previous task definition is null, as for a new
        // task.
        Map<String, String> saved = configurator.generateTaskConfigMap(new ActionParametersMap(form), null);
        assertEquals("10", saved.get(key + "Timeout"));
        Map<String, Object> edit = new HashMap<>();
        // The edit context gets exactly the saved map, so editing shows every saved value
        // unchanged.
        configurator.populateContextForEdit(edit, () -> saved);
        assertEquals(saved, edit);
        host.context.close();
    }
}
