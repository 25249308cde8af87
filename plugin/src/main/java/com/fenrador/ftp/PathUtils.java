package com.fenrador.ftp;

import org.apache.commons.io.FilenameUtils;
import org.apache.tools.ant.types.selectors.SelectorUtils;

/**
 * class with remote paths utility methods
 */
public class PathUtils {

  /**
   * remove slash from end of string if present
   */
  public static String removeLastSlash(String path) {
    return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
  }

  /**
   * remove slash from beginning of string if present
   */
  public static String removeFirstSlash(String path) {
    return path.startsWith("/") ? path.substring(1) : path;
  }

  /**
   * append second path to first path
   */
  public static String concat(String base, String path) {
    return removeLastSlash(base) + "/" + removeFirstSlash(path);
  }

  /**
   * does given path matches include patterns and not matches exclude patterns?
   * the path is taken as relative, as the patterns are for upload
   */
  public static boolean filterPath(String path, String [] includes, String [] excludes) {
    path = FilenameUtils.separatorsToSystem(removeFirstSlash(path));
    return matchPath(path, includes) && !matchPath(path, excludes);
  }

  /**
   * does given path matches for any pattern in array?
   */
  private static boolean matchPath(String path, String [] patterns) {
    for (String pattern : patterns) {
      if (SelectorUtils.matchPath(pattern, path))
        return true;
    }
    return false;
  }

}
