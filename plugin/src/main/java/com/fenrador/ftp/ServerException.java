package com.fenrador.ftp;

/**
 * exception for remote server errors, constructor automatically trims whitespaces from message
 */
public class ServerException extends Exception {

  public ServerException(String message) {
    super(message.trim());
  }

}
