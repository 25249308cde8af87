/*
 * Drives one transfer between a local work directory and the remote directory named by the URL
 * path, through a Provider chosen from the URL scheme. uploadFiles can first empty the remote
 * directory, then scans workDir with Ant patterns and sends each file; downloadFiles lists the
 * remote files matching the same patterns and fetches each one. Every remote step runs inside
 * doWithRetry, which disconnects the provider after an IOException, so each step begins by
 * reconnecting when isConnected is false. Both public methods disconnect the provider in a finally
 * block.
 */
package com.fenrador.ftp;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.fenrador.ftp.providers.FtpProvider;
import com.fenrador.ftp.providers.Provider;
import com.fenrador.ftp.providers.SftpProvider;

import io.mikael.urlbuilder.UrlBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.tools.ant.DirectoryScanner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Engine {

  private static final Logger LOG = LoggerFactory.getLogger(Engine.class);
  /**
   * Roughly how many progress lines logProgress writes for a transfer of 8 or more files.
   */
  private static final int PROGRESS_POINTS = 8;

  private final BuildLogger  buildLogger;
  private final URI          uri;
  private final String [] includes;
  private final String [] excludes;
  private final File         workDir;
  private final int          retryCount;
  /**
   * Pause between attempts in seconds; doWithRetry multiplies it by 1000 for Thread.sleep.
   */
  private final int          retryDelay;
  private final Provider     provider;

  public Engine(BuildLogger buildLogger, String url, String username, String password, String key, String includePattern, String excludePattern, File workDir, int retryCount, int retryDelay) throws URISyntaxException {
    this.buildLogger = buildLogger;
    this.uri         = UrlBuilder.fromString(url).toUriWithException();
    // An empty include pattern means every file ("**"); otherwise it is a comma-separated list.
    // Separators are turned into the local form because both DirectoryScanner and
    // PathUtils.filterPath match against system-separator paths.
    this.includes    = includePattern.isEmpty() ? new String [] { "**" } : FilenameUtils.separatorsToSystem(includePattern).split(",");
    this.excludes    = FilenameUtils.separatorsToSystem(excludePattern).split(",");
    this.workDir     = workDir;
    this.retryCount  = retryCount;
    this.retryDelay  = retryDelay;

    // FTP-family schemes are tried first, and a scheme that neither provider accepts is rejected
    // here, before any connection is opened.
    if (FtpProvider.isSupportedUri(uri))
      this.provider = new FtpProvider(uri, username, password);
    else if (SftpProvider.isSupportedUri(uri))
      this.provider = new SftpProvider(uri, username, password, key);
    else
      throw new URISyntaxException(url, "Unsupported protocol, use ftp, ftps, ftpes or sftp");
  }

  public void uploadFiles(boolean cleanup) throws ServerException, IOException, InterruptedException {
    try {
      if (cleanup) {
        // cleanup destination before upload
        LOG.info(buildLogger.addBuildLogEntry("Cleaning up remote directory before upload"));
        doWithRetry(new EngineOperation() {
          public void execute() throws ServerException, IOException {
            removeDirectory();
          }
        });
      }

      // query files to upload
      LOG.info(buildLogger.addBuildLogEntry("Discovering files to upload"));
      // Relative paths under workDir, e.g. "css/site.css", which uploadFile appends to both
      // workDir and the URL path.
      final String [] files = findLocalFiles();

      // do upload
      LOG.info(buildLogger.addBuildLogEntry("Uploading " + files.length + " files to " + uri));
      int current = 0;
      for (final String file : files) {
        doWithRetry(new EngineOperation() {
          public void execute() throws ServerException, IOException {
            uploadFile(file);
          }
        });
        logProgress(++current, files.length);
      }
    } finally {
      // Runs on success and on failure, so the connection that the steps opened on demand is
      // closed either way.
      provider.disconnect();
    }
  }

  public void downloadFiles() throws ServerException, IOException, InterruptedException {
    try {
      final List<String> files = new ArrayList<>();

      // query files to download
      LOG.info(buildLogger.addBuildLogEntry("Discovering files to download"));
      doWithRetry(new EngineOperation() {
        public void execute() throws ServerException, IOException {
          findRemoteFiles(files);
        }
      });

      // do download
      LOG.info(buildLogger.addBuildLogEntry("Downloading " + files.size() + " files from " + uri));
      int current = 0;
      for (final String file : files) {
        doWithRetry(new EngineOperation() {
          public void execute() throws ServerException, IOException {
            downloadFile(file);
          }
        });
        logProgress(++current, files.size());
      }
    } finally {
      provider.disconnect();
    }
  }

  /**
   * Retries only IOException; a ServerException, meaning the server refused the request, passes
   * straight out. With retryCount 2 the operation runs at most 3 times. Before each retry the
   * provider is disconnected, so the next attempt reconnects through its isConnected check.
   */
  private void doWithRetry(EngineOperation operation) throws ServerException, IOException, InterruptedException {
    int retry = 0;

    while (true) {
      try {
        operation.execute();
        break;
      } catch (IOException ex) {
        if (retry < retryCount) {
          provider.disconnect();
          LOG.info(buildLogger.addBuildLogEntry("Waiting before a retry attempt..."));
          Thread.sleep(retryDelay * 1000);
          retry++;
        }
        else throw ex;
      }
    }
  }

  private void uploadFile(String file) throws ServerException, IOException {
    // After a connect or reconnect, the remote root from the URL path is created if it is missing,
    // because every file path is built under it.
    if (!provider.isConnected()) {
      provider.connect();
      makeRemoteDirTree("", uri.getPath());
    }
    File localPath = new File(workDir, FilenameUtils.separatorsToSystem(file));
    String unixFile = FilenameUtils.separatorsToUnix(file);
    String remotePath = PathUtils.concat(uri.getPath(), unixFile);

    // Creates the file's parent folders under the root. For "a/b/c.txt" getFullPath gives "a/b/";
    // for a top-level file it gives "" and nothing is created.
    makeRemoteDirTree(uri.getPath(), FilenameUtils.getFullPath(unixFile));

    FileInputStream localStream = new FileInputStream(localPath);
    try {
      provider.storeFile(localStream, remotePath);
    } finally {
      localStream.close();
    }
  }

  private void downloadFile(String file) throws ServerException, IOException {
    if (!provider.isConnected())
      provider.connect();

    File localPath = new File(workDir, FilenameUtils.separatorsToSystem(file));
    String remotePath = PathUtils.concat(uri.getPath(), FilenameUtils.separatorsToUnix(file));

    // The local parent folders must exist before FileOutputStream can create the file.
    localPath.getParentFile().mkdirs();

    FileOutputStream localStream = new FileOutputStream(localPath);
    try {
      provider.retrieveFile(remotePath, localStream);
    } finally {
      localStream.close();
    }
  }

  private void removeDirectory() throws ServerException, IOException {
    if (!provider.isConnected()) {
      provider.connect();
      makeRemoteDirTree("", uri.getPath());
    }
    // Empties the root but keeps it, because the providers skip removing the directory when the
    // path is empty.
    provider.removeDirectoryRecursive("");
  }

  /**
   * Probes the full path first, and only when that fails creates each prefix in turn. Example:
   * base "/srv/site" and path "a/b/" become "a/b"; if "/srv/site/a/b" is not reachable,
   * makeDirectory gets "/srv/site/a" and then "/srv/site/a/b". With base "" and path "/srv", the
   * leading empty segment is skipped and "/srv" is created. This relies on makeDirectory
   * tolerating prefixes that already exist.
   */
  private void makeRemoteDirTree(String base, String path) throws ServerException, IOException {
    base = PathUtils.removeLastSlash(base);
    path = PathUtils.removeLastSlash(path);

    if (path.isEmpty())
      return;

    if (provider.changeDirectory(PathUtils.concat(base, path)))
      return;

    String [] dirs = path.split("/");
    StringBuilder remotePath = new StringBuilder(base);

    for (String dir : dirs) {
      if (dir.isEmpty()) continue;
      remotePath.append("/").append(dir);
      provider.makeDirectory(remotePath.toString());
    }
  }

  private String [] findLocalFiles() {
    DirectoryScanner scanner = new DirectoryScanner();
    scanner.setIncludes(includes);
    scanner.setExcludes(excludes);
    scanner.setBasedir(workDir);
    scanner.scan();
    return scanner.getIncludedFiles();
  }

  private void findRemoteFiles(List<String> files) throws ServerException, IOException {
    // Cleared first because a retry after a failure partway through the listing would otherwise
    // add the files already found a second time.
    files.clear();
    if (!provider.isConnected())
      provider.connect();
    provider.listFilesRecursive("", includes, excludes, files);
  }

  private void logProgress(int current, int total) {
    // Logs every file when there are fewer than 8; otherwise it logs every (total / 8)th file.
    // Example: total 20 gives a step of 2, so lines appear at 2, 4, ..., 20, and the first one
    // reads 10%. total is at least 1 here, since the loops call this once per file.
    if ((total < PROGRESS_POINTS) || (0 == (current % (total / PROGRESS_POINTS))))
      LOG.info(buildLogger.addBuildLogEntry("Progress: " + (current * 100 / total) + "% (" + current + " from " + total + ")"));
  }

}
