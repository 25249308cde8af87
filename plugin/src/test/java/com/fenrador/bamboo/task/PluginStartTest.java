/*
 * Starts the plugin on BambooHost and checks what its Spring context yields: both task types and
 * configurators, the PowerShell capability trigger, a start that survives a missing optional
 * service, and a MigratingEncryptor that handles new and old ciphertext.
 */
package com.fenrador.bamboo.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.bamboo.crypto.instance.SecretEncryptionService;
import com.atlassian.bamboo.security.EncryptionService;
import com.atlassian.bamboo.v2.build.agent.capability.Capability;
import com.fenrador.bamboo.utils.MigratingEncryptor;

import host.BambooHost;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class PluginStartTest {

    @Test
    void contextStartsWithHostServicesAndYieldsBothTasks() throws Exception {
        BambooHost host = new BambooHost();
        // Task keys come in this order, googletest first.
        assertEquals(Arrays.asList("googletest", "boosttest"), host.taskKeys());
        assertInstanceOf(GoogleTestTask.class, host.createTask("googletest"));
        assertInstanceOf(BoostTestTask.class, host.createTask("boosttest"));
        assertInstanceOf(GoogleTestTaskConfigurator.class, host.createConfigurator("googletest"));
        assertInstanceOf(BoostTestTaskConfigurator.class, host.createConfigurator("boosttest"));
        // The trigger bean exists, so the not-remote-agent condition holds in this host.
        assertTrue(host.context.containsBean("powerShellCapabilityTrigger"));
        host.context.close();
    }

    @Test
    void optionalServiceTheHostLacksDoesNotStopTheStartButAMandatoryOneDoes() throws Exception {
        // The classes passed to BambooHost are services it leaves out; EncryptionService is
        // imported as optional, so the context starts and the bean fails with
        // IllegalStateException only when called.
        BambooHost host = new BambooHost(EncryptionService.class);
        assertInstanceOf(GoogleTestTask.class, host.createTask("googletest"));
        EncryptionService missing = host.context.getBean(EncryptionService.class);
        assertThrows(IllegalStateException.class, () -> missing.decrypt("x"));
        host.context.close();

        // EnvironmentVariableAccessor is a mandatory import, so leaving it out stops the start
        // with an exception.
        assertThrows(RuntimeException.class, () -> new BambooHost(EncryptionService.class, SecretEncryptionService.class,
            com.atlassian.bamboo.process.EnvironmentVariableAccessor.class));
    }

    @Test
    void capabilityTriggerRegistersPowerShellFoundOnPath() throws Exception {
        // pwsh goes into the first PATH directory, which the trigger searches first.
        File fakeBin = new File(System.getenv("PATH").split(File.pathSeparator)[0]);
        File pwsh = new File(fakeBin, "pwsh");
        fakeBin.mkdirs();
        Files.writeString(pwsh.toPath(), "#!/bin/sh\n");
        assertTrue(pwsh.setExecutable(true));
        try {
            BambooHost host = new BambooHost();
            List<String> capabilities = host.capabilitySetManager.getSharedLocalCapabilitySet().getCapabilities().stream()
                .map(Capability::toString).collect(Collectors.toList());
            // The capability renders as key=path, with the absolute path of the created file.
            assertEquals(List.of(PowerShellCapabilityTrigger.CAPABILITY_KEY + "=" + pwsh.getAbsolutePath()), capabilities);
            host.context.close();
        } finally {
            pwsh.delete();
        }
        // After the delete, a new host finds no PowerShell and leaves the set empty; this needs a
        // PATH without any pwsh or powershell.
        BambooHost host = new BambooHost();
        assertTrue(host.capabilitySetManager.getSharedLocalCapabilitySet().getCapabilities().isEmpty());
        host.context.close();
    }

    @Test
    void migratingEncryptorWritesTheSecretFormatAndReadsBoth() throws Exception {
        BambooHost host = new BambooHost();
        SecretEncryptionService secret = host.context.getBean(SecretEncryptionService.class);
        EncryptionService old = host.context.getBean(EncryptionService.class);
        MigratingEncryptor encryptor = new MigratingEncryptor(secret, old);

        // encrypt writes the SecretEncryptionService format, while decrypt still reads text made
        // by the old EncryptionService.
        String written = encryptor.encrypt("p4ss");
        assertTrue(secret.isEncrypted(written));
        assertNotEquals("p4ss", written);
        assertEquals("p4ss", encryptor.decrypt(written));
        assertEquals("legacy", encryptor.decrypt(old.encrypt("legacy")));
        host.context.close();
    }
}
