package com.fenrador.ftp;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * utility class to test private key
 */
public class SshKeyValidator {

  public static boolean validate(String privkey, String passphrase) {
    try {
      File keyFile = File.createTempFile("ftpTask-", ".tmp");
      try {
        FileUtils.writeStringToFile(keyFile, privkey);
        // adding the key as an identity does not check its passphrase, decrypting it does
        KeyPair keyPair = KeyPair.load(new JSch(), keyFile.getAbsolutePath());
        if (keyPair.isEncrypted() && !keyPair.decrypt(passphrase))
          return false;
      } finally {
        FileUtils.deleteQuietly(keyFile);
      }
      return true;
    } catch (JSchException|IOException e) {
      return false;
    }
  }
}
