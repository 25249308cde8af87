/*
 * Implements Provider with JSch: connect opens an SSH session, authenticated by a private key or a
 * password, and an SFTP channel on it, and the other operations use that channel. The session and
 * the channel are the only changing state. disconnect closes and nulls them, so isConnected turns
 * false and Engine reconnects before its next step. An SftpException becomes a ServerException,
 * which Engine does not retry, except where changeDirectory turns it into false. A connection
 * failure with an I/O cause is rethrown as an IOException, which Engine retries.
 */
package com.fenrador.ftp.providers;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.fenrador.ftp.PathUtils;
import com.fenrador.ftp.ServerException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Vector;

import org.apache.commons.io.FileUtils;

/**
 * provider decorator class for SFTP client (Java SSH session connected to SFTP subsystem)
 * 
 * it also provides filter matching for downloaded files
 */
public class SftpProvider implements Provider {

  /**
   * Milliseconds between SSH keep-alive messages, i.e. 5 minutes.
   */
  private static final int KEEP_ALIVE_TIMEOUT = 300_000;
  /**
   * Socket timeout in milliseconds (30 s) given to the session.
   */
  private static final int SOCKET_TIMEOUT     = 30_000;

  private final URI       uri;
  private final String    username;
  private final String    password;
  private final String    key;
  /**
   * Null until connect, and null again after disconnect.
   */
  private       Session   session;
  private       ChannelSftp sftpChannel;

  public static boolean isSupportedUri(URI uri) {
    return uri.getScheme().equalsIgnoreCase("sftp");
  }

  public SftpProvider(URI uri, String username, String password, String key) throws URISyntaxException {
    if (!uri.getScheme().equalsIgnoreCase("sftp"))
      throw new URISyntaxException(uri.toString(), "Unsupported protocol, use sftp");

    this.uri      = uri;
    this.username = username;
    this.password = password;
    this.key      = key;
  }

  @Override
  public boolean isConnected() {
    // The channel is null before the first connect and after disconnect, so the null check comes
    // first.
    return sftpChannel != null && sftpChannel.isConnected();
  }

  @Override
  public void connect() throws ServerException, IOException {
    JSch jsch = new JSch();
    File keyFile = null;
    try {
      // A URI without a port gives -1, and then the JSch default port is used.
      if (uri.getPort() > 0)
        session = jsch.getSession(username, uri.getHost(), uri.getPort());
      else
        session = jsch.getSession(username, uri.getHost());

      // With a key, the password field serves as the key's passphrase and no session password is
      // set; without a key, the password authenticates the user. addIdentity is given a file path
      // here, so the key is written to a temporary file first.
      if (key != null) {
        keyFile = File.createTempFile("ftpTask-", ".tmp");
        FileUtils.writeStringToFile(keyFile, key);
        jsch.addIdentity(keyFile.getAbsolutePath(), password);
      } else {
        session.setPassword(password);
      }

      // only a host whose key the user's known_hosts holds
      jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");
      session.setConfig("StrictHostKeyChecking", "yes");
      session.setServerAliveInterval(KEEP_ALIVE_TIMEOUT);
      session.setTimeout(SOCKET_TIMEOUT);
      session.connect();

      Channel channel = session.openChannel("sftp");
      channel.connect();
      // Assigned last, so isConnected stays false if any earlier step throws.
      sftpChannel = (ChannelSftp) channel;

    } catch (JSchException e) {
      // A JSchException caused by an IOException is unwrapped so that Engine.doWithRetry retries
      // it; any other JSchException becomes a ServerException and ends the transfer.
      if (e.getCause() instanceof IOException)
        throw (IOException) e.getCause();
      else
        throw new ServerException(e.getMessage() + " [while connecting to " + uri.toString() + "]");
    } finally {
      // The temporary key file is deleted whether connect succeeds or fails.
      if (keyFile != null)
        FileUtils.deleteQuietly(keyFile);
    }
  }

  @Override
  public void disconnect() {
    if (sftpChannel != null) {
      // exit ends the SFTP subsystem before the channel and then the session are closed; nulling
      // both makes a second call do nothing.
      sftpChannel.exit();
      sftpChannel.disconnect();
      sftpChannel = null;
    }
    if (session != null) {
      session.disconnect();
      session = null;
    }
  }

  @Override
  public void storeFile(InputStream src, String dst) throws ServerException, IOException {
    try {
      // OVERWRITE replaces a remote file of the same name.
      sftpChannel.put(src, dst, ChannelSftp.OVERWRITE);
    } catch (SftpException e) {
      throw new ServerException(e.getMessage() + " [while storing file " + dst + "]");
    }
  }

  @Override
  public void retrieveFile(String src, OutputStream dst) throws ServerException, IOException {
    try {
      sftpChannel.get(src, dst);
    } catch (SftpException e) {
      throw new ServerException(e.getMessage() + " [while retrieving file " + src + "]");
    }
  }

  @Override
  public boolean changeDirectory(String path) throws ServerException, IOException {
    try {
      sftpChannel.cd(path);
      return true;
    } catch (SftpException e) {
      // A missing target, a denied one or a general failure gives false, and makeRemoteDirTree
      // answers that by creating the prefixes; any other error is thrown.
      if (ChannelSftp.SSH_FX_PERMISSION_DENIED == e.id || ChannelSftp.SSH_FX_FAILURE == e.id || ChannelSftp.SSH_FX_NO_SUCH_FILE == e.id)
        return false;
      throw new ServerException(e.getMessage() + " [while changing directory to " + path + "]");
    }
  }

  @Override
  public void makeDirectory(String path) throws ServerException, IOException {
    // A directory that already exists is detected by changing into it and is skipped, so
    // makeRemoteDirTree can pass existing prefixes without mkdir being called for them.
    if (changeDirectory(path))
      return;
    try {
      sftpChannel.mkdir(path);
    } catch (SftpException e) {
      throw new ServerException(e.getMessage() + " [while creating directory " + path + "]");
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public void listFilesRecursive(String path, String [] includes, String [] excludes, List<String> files) throws ServerException, IOException {
    String absoluteDirPath = PathUtils.concat(uri.getPath(), path);
    Vector<LsEntry> ftpFiles;

    try {
      ftpFiles = sftpChannel.ls(absoluteDirPath);
    } catch (SftpException e) {
      throw new ServerException(e.getMessage() + " [while listing directory " + absoluteDirPath + "]");
    }

    for (LsEntry ftpFile : ftpFiles) {
      if (ftpFile.getFilename().equals(".") || ftpFile.getFilename().equals(".."))
        continue;

      String relativeFileOrDirPath = PathUtils.concat(path, ftpFile.getFilename());
      // Directories are descended into and links are skipped; every other entry is matched against
      // the patterns.
      if (ftpFile.getAttrs().isDir())
        listFilesRecursive(relativeFileOrDirPath, includes, excludes, files);
      else if (!ftpFile.getAttrs().isLink() && PathUtils.filterPath(relativeFileOrDirPath, includes, excludes))
        files.add(relativeFileOrDirPath);
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public void removeDirectoryRecursive(String path) throws ServerException, IOException {
    String absoluteDirPath = PathUtils.concat(uri.getPath(), path);
    Vector<LsEntry> ftpFiles;

    try {
      ftpFiles = sftpChannel.ls(absoluteDirPath);
    } catch (SftpException e) {
      throw new ServerException(e.getMessage() + " [while listing directory " + absoluteDirPath + "]");
    }

    for (LsEntry ftpFile : ftpFiles) {
      if (ftpFile.getFilename().equals(".") || ftpFile.getFilename().equals(".."))
        continue;

      String relativeFileOrDirPath = PathUtils.concat(path, ftpFile.getFilename());
      if (ftpFile.getAttrs().isDir()) {
        removeDirectoryRecursive(relativeFileOrDirPath);
      } else {
        String absoluteFilePath = PathUtils.concat(uri.getPath(), relativeFileOrDirPath);
        try {
          sftpChannel.rm(absoluteFilePath);
        } catch (SftpException e) {
          throw new ServerException(e.getMessage() + " [while deleting file " + absoluteFilePath + "]");
        }
      }
    }

    // The root (empty path) is only emptied, not removed.
    if (path.isEmpty())
      return;

    try {
      sftpChannel.rmdir(absoluteDirPath);
    } catch (SftpException e) {
      throw new ServerException(e.getMessage() + " [while deleting directory " + absoluteDirPath + "]");
    }
  }

}
