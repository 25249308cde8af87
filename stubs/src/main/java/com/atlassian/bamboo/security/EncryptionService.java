/* Stand-in for Bamboo's API: the part of it that the plugin calls. */
package com.atlassian.bamboo.security;

public interface EncryptionService {
    String encrypt(String data);

    String decrypt(String data);
}
