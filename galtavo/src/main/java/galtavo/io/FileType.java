/*
 * Kinds of file entries, with FILE, DIR and LINK as shorter aliases.
 */
package galtavo.io;

public enum FileType {
  REGULAR,
  DIRECTORY,
  SYMBOLIC_LINK,
  OTHER;

  public static final FileType
    FILE = REGULAR,
    DIR  = DIRECTORY,
    LINK = SYMBOLIC_LINK
  ;

  
}
