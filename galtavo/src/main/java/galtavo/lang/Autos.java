/*
 * Wraps a directory path in an Auto whose close passes it to FileTrait.deleteTree.
 */
package galtavo.lang;

import java.nio.file.Path;

import galtavo.io.FileTrait;

public class Autos {

  // Path

  public static Auto<Path> dir (final Path dir) {
    return new Auto<Path>(dir,FileTrait::deleteTree);
  }

}
