package com.fenrador.ftp.providers;

import com.fenrador.ftp.ServerException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public interface Provider {

  /**
   * is connected to remote address?
   */
  public boolean isConnected();

  /**
   * connect and login to remote server
   */
  public void connect() throws ServerException, IOException;

  /**
   * disconnect from remote server
   */
  public void disconnect();

  /**
   * upload file
   *
   * @param src data stream to upload
   * @param dst remote destination file path
   */
  public void storeFile(InputStream src, String dst) throws ServerException, IOException;

  /**
   * download file
   *
   * @param src remote source file path
   * @param dst data stream to write downloaded data
   */
  public void retrieveFile(String src, OutputStream dst) throws ServerException, IOException;

  /**
   * change remote current working directory
   */
  public boolean changeDirectory(String path) throws ServerException, IOException;

  /**
   * create remote directory
   *
   * @param path remote directory path to create
   */
  public void makeDirectory(String path) throws ServerException, IOException;

  /**
   * recursively find all files in subtree of specified remote directory
   * and return them relative to specified directory
   *
   * @param path remote directory to list files
   * @param includes include filter patterns for file names
   * @param excludes exclude filter patterns for file names
   * @param files output list of files
   */
  public void listFilesRecursive(String path, String [] includes, String [] excludes, List<String> files) throws ServerException, IOException;

  /**
   * recursively remove whole tree of directory
   */
  public void removeDirectoryRecursive(String path) throws ServerException, IOException;

}
