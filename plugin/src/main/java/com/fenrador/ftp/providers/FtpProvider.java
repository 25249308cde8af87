/*
 * Implements Provider on top of Apache Commons Net with one FTPClient, or with an FTPSClient using
 * implicit TLS (ftps) or explicit TLS (ftpes), chosen from the URI scheme. Commons Net reports
 * server refusals through reply codes rather than exceptions. So connecting, logging in, storing,
 * retrieving, listing and deleting are each followed by a reply check that turns a negative reply
 * into a ServerException carrying the server's text, while network errors stay IOExceptions.
 * Listing and removal take paths relative to the URI path and join them to it with
 * PathUtils.concat.
 */
package com.fenrador.ftp.providers;

import com.fenrador.ftp.PathUtils;
import com.fenrador.ftp.ServerException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * provider decorator class for FTP client
 * 
 * it also provides filter matching for downloaded files
 */
public class FtpProvider implements Provider {

  /**
   * Control-connection keep-alive interval in seconds, passed to setControlKeepAliveTimeout.
   */
  private static final int KEEP_ALIVE_TIMEOUT = 300;

  private final URI          uri;
  private final String       username;
  private final String       password;
  private final FTPClient    client;

  public static boolean isSupportedUri(URI uri) {
    String scheme = uri.getScheme();
    // The match ignores case; Engine uses it to pick the provider.
    return scheme.equalsIgnoreCase("ftp") || scheme.equalsIgnoreCase("ftps") || scheme.equalsIgnoreCase("ftpes");
  }

  public FtpProvider(URI uri, String username, String password) throws URISyntaxException {
    String scheme = uri.getScheme();
    if (scheme.equalsIgnoreCase("ftp"))
      this.client = new FTPClient();
    else if (scheme.equalsIgnoreCase("ftps"))
      this.client = new FTPSClient(true);
    else if (scheme.equalsIgnoreCase("ftpes"))
      this.client = new FTPSClient(false);
    else
      throw new URISyntaxException(uri.toString(), "Unsupported protocol, use ftp, ftps or ftpes");
    if (client instanceof FTPSClient) {
      // no trust manager of its own: the JVM's trust store checks the chain, and the host name must match the certificate
      ((FTPSClient) client).setTrustManager(null);
      ((FTPSClient) client).setEndpointCheckingEnabled(true);
    }

    this.uri      = uri;
    this.username = username;
    this.password = password;
  }

  @Override
  public boolean isConnected() {
    return client.isConnected();
  }

  @Override
  public void connect() throws ServerException, IOException {
    client.setControlEncoding("UTF-8");
    // URI.getPort() is -1 when the URL has no port, and in that case the client's default port is
    // used.
    if (uri.getPort() > 0)
      client.connect(uri.getHost(), uri.getPort());
    else
      client.connect(uri.getHost());
    // The greeting reply is checked before login, so a refusing server fails with its own message.
    if (!FTPReply.isPositiveCompletion(client.getReplyCode()))
      throw new ServerException(client.getReplyString() + " [while connecting to " + uri.toString() + "]");
    // The boolean that login returns is not used; the reply-code check below decides success.
    client.login(username, password);
    if (!FTPReply.isPositiveCompletion(client.getReplyCode()))
      throw new ServerException(client.getReplyString() + " [while connecting to " + uri.toString() + "]");
    // Passive mode, binary type and keep-alive are set on every connect, so they apply again after
    // each reconnect made by the retry logic.
    client.enterLocalPassiveMode();
    client.setFileType(FTP.BINARY_FILE_TYPE);
    client.setControlKeepAliveTimeout(KEEP_ALIVE_TIMEOUT);

    if (client instanceof FTPSClient) {
      FTPSClient secureClient = (FTPSClient) client;
      // PBSZ 0 followed by PROT P asks the server to protect the data channel as well; the FTPS
      // standard requires PBSZ before PROT.
      secureClient.execPBSZ(0);
      secureClient.execPROT("P");
    }
  }

  @Override
  public void disconnect() {
    // Returns at once when not connected, so Engine can call it more than once.
    if (!client.isConnected()) return;
    // Errors from logout and disconnect are swallowed because this runs in finally blocks and in
    // doWithRetry, where throwing would hide the original failure.
    try {
      client.logout();
    } catch (IOException ignore) { }
    try {
      client.disconnect();
    } catch (IOException ignore) { }
  }

  @Override
  public void storeFile(InputStream src, String dst) throws ServerException, IOException {
    // A refusal shows up only in the reply code; the ServerException raised for it is not retried
    // by Engine.doWithRetry, which retries only IOException.
    client.storeFile(dst, src);
    if (!FTPReply.isPositiveCompletion(client.getReplyCode()))
      throw new ServerException(client.getReplyString() + " [while storing file " + dst + "]");
  }

  @Override
  public void retrieveFile(String src, OutputStream dst) throws ServerException, IOException {
    client.retrieveFile(src, dst);
    if (!FTPReply.isPositiveCompletion(client.getReplyCode()))
      throw new ServerException(client.getReplyString() + " [while retrieving file " + src + "]");
  }

  @Override
  public boolean changeDirectory(String path) throws ServerException, IOException {
    // Returns false when the server refuses, and Engine.makeRemoteDirTree takes that to mean the
    // directory must be created.
    return client.changeWorkingDirectory(path);
  }

  @Override
  public void makeDirectory(String path) throws ServerException, IOException {
    // The reply is ignored, so trying to create a directory that already exists does not stop
    // makeRemoteDirTree.
    client.makeDirectory(path);
  }

  @Override
  public void listFilesRecursive(String path, String [] includes, String [] excludes, List<String> files) throws ServerException, IOException {
    // Example: URI path "/srv" and path "" give "/srv/". An entry "a" there becomes the relative
    // path "/a", which filterPath strips to "a" for matching and Engine later joins back as
    // "/srv/a".
    String absoluteDirPath = PathUtils.concat(uri.getPath(), path);
    FTPFile [] ftpFiles = client.listFiles(absoluteDirPath);
    if (!FTPReply.isPositiveCompletion(client.getReplyCode()))
      throw new ServerException(client.getReplyString() + " [while listing directory " + absoluteDirPath + "]");

    for (FTPFile ftpFile : ftpFiles) {
      if (ftpFile.getName().equals(".") || ftpFile.getName().equals(".."))
        continue;

      String relativeFileOrDirPath = PathUtils.concat(path, ftpFile.getName());
      // Directories are always descended into; only plain files are matched against the patterns,
      // and entries that are neither are skipped.
      if (ftpFile.isDirectory())
        listFilesRecursive(relativeFileOrDirPath, includes, excludes, files);
      else if (ftpFile.isFile() && PathUtils.filterPath(relativeFileOrDirPath, includes, excludes))
        files.add(relativeFileOrDirPath);
    }
  }

  @Override
  public void removeDirectoryRecursive(String path) throws ServerException, IOException {
    // Works depth first: files are deleted, subdirectories are emptied and removed by the
    // recursive call, and then this directory itself is removed.
    String absoluteDirPath = PathUtils.concat(uri.getPath(), path);
    FTPFile [] ftpFiles = client.listFiles(absoluteDirPath);
    if (!FTPReply.isPositiveCompletion(client.getReplyCode()))
      throw new ServerException(client.getReplyString() + " [while listing directory " + absoluteDirPath + "]");

    for (FTPFile ftpFile : ftpFiles) {
      if (ftpFile.getName().equals(".") || ftpFile.getName().equals(".."))
        continue;

      String relativeFileOrDirPath = PathUtils.concat(path, ftpFile.getName());
      if (ftpFile.isDirectory())
        removeDirectoryRecursive(relativeFileOrDirPath);
      else {
        String absoluteFilePath = PathUtils.concat(uri.getPath(), relativeFileOrDirPath);
        client.deleteFile(absoluteFilePath);
        if (!FTPReply.isPositiveCompletion(client.getReplyCode()))
          throw new ServerException(client.getReplyString() + " [while deleting file " + absoluteFilePath + "]");
      }
    }

    // The root (empty path) is emptied but kept.
    if (path.isEmpty())
      return;

    client.removeDirectory(absoluteDirPath);
    if (!FTPReply.isPositiveCompletion(client.getReplyCode()))
      throw new ServerException(client.getReplyString() + " [while deleting directory " + absoluteDirPath + "]");
  }

}
