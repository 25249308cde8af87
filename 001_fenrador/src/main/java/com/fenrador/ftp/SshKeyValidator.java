package com.fenrador.ftp;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;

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
        new JSch().addIdentity(keyFile.getAbsolutePath(), passphrase);
      } finally {
        FileUtils.deleteQuietly(keyFile);
      }
      return true;
    } catch (JSchException|IOException e) {
      return false;
    }
  }
}
