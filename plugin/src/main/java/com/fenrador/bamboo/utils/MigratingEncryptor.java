/*
 * Encrypts with SecretEncryptionService and decrypts values from either encryption service, so
 * both formats keep reading back.
 */
package com.fenrador.bamboo.utils;

import com.atlassian.bamboo.crypto.instance.SecretEncryptionService;
import com.atlassian.bamboo.security.EncryptionService;

public class MigratingEncryptor {

    private final SecretEncryptionService secretEncryptionService;
    private final EncryptionService encryptionService;

    public MigratingEncryptor(SecretEncryptionService secretEncryptionService, EncryptionService encryptionService) {
        this.secretEncryptionService = secretEncryptionService;
        this.encryptionService = encryptionService;
    }

    /**
     * New values are always written in the secret service's format.
     */
    public String encrypt(String data) {
        return secretEncryptionService.encrypt(data);
    }

    public String decrypt(String data) {
        // Data the secret service does not recognise as its own goes to encryptionService.
        return secretEncryptionService.isEncrypted(data) ? secretEncryptionService.decrypt(data) : encryptionService.decrypt(data);
    }
}
