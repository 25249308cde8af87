package com.fenrador.ftp;

import java.io.IOException;

public interface EngineOperation {
  /**
   * method to execute inside retry try-catch block
   */
  public void execute() throws ServerException, IOException;
}
