/* Stand-in for Bamboo's API: the part of it that the plugin calls. */
package com.atlassian.bamboo.crypto.instance;

public interface SecretEncryptionService {
    String encrypt(String data);

    String decrypt(String data);

    /** Whether the value is in this service's format. */
    boolean isEncrypted(String data);
}
