/*
 * Helpers for file names, paths and extensions, unchecked opening and whole-file reading,
 * comparing and copying basic file attributes, and recursive deletion. Attribute reads return null
 * on failure, and the comparison methods accept those nulls. The three deleters are visitors
 * passed to Files.walkFileTree. TreeDeleter stops at the first failure. ForestDeleter keeps the
 * start entry and removes what lies inside it. StubbornTreeDeleter goes on past failures and can
 * collect them so they are thrown once the walk ends.
 */
package galtavo.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Iterator;
import java.util.List;
import java.util.NavigableSet;

import galtavo.lang.ExceptionCollector;
import galtavo.lang.Function1;
import galtavo.lang.ObjectTrait;
import galtavo.util.Iterators;

@SuppressWarnings("boxing")
public class FileTrait {

  /**
   * Strips every leading dot: ".txt" and "..txt" both give "txt", and "txt" is returned unchanged.
   */
  public static String pureExt(String ext) {
    int i, l = ext.length();
    for (i = 0; i < l && ext.charAt(i) == '.'; i++);
    return i == 0 ? ext : ext.substring(i);
  }

  /**
   * Takes the text after the last dot, or null when there is none: "a.tar.gz" gives "gz", and "a."
   * gives the empty string.
   */
  public static String ext(String name) {
    int dot = name.lastIndexOf('.');
    return dot < 0 ? null : name.substring(dot + 1);
  }

  public static String ext(File name) {
    return ext(name.getName());
  }

  public static String ext(Path name) {
    return ext(name.getFileName().toString());
  }

  /**
   * Cuts ext characters off the end, so the count must include the dot: drop("a.txt", 4) gives
   * "a". A count above the name's length throws StringIndexOutOfBoundsException.
   */
  public static String drop(String name, int ext) {
    return name.substring(0, name.length() - ext);
  }

  public static File drop(File name, int ext) {
    return new File(name.getParentFile(), drop(name.getName(), ext));
  }

  public static Path drop(Path name, int ext) {
    return name.resolveSibling(drop(name.getFileName().toString(), ext));
  }

  /**
   * Appends ext as given, adding no dot: "d/b.txt" with ".gz" becomes "d/b.txt.gz" in the same
   * directory.
   */
  public static Path withExt(Path path, String ext) {
    Path name = Paths.get(path.getFileName().toString() + ext);
    return path.resolveSibling(name);
  }


  /**
   * Each call of the returned function gives p relative to the captured base.
   */
  public static Function1<Path, Path> relativize(final Path base) {
    return new Function1<Path, Path>() {
      public Path eval(Path p) { return base.relativize(p); }
    };
  }

  /**
   * Entries from path onwards are checked while their text still begins with path's text. The
   * result is true when one equals path or lies beneath it, and Path.startsWith compares whole
   * name elements.
   */
  public static boolean someOn(NavigableSet<Path> entries, Path path) {
    String prefix = path.toString();
    // The tail set starts at path itself, inclusive, so an exact match is found first.
    for (Path entry : entries.tailSet(path, true)) {
      if (entry.startsWith(path)) return true;
      // Relies on the set's order: an entry such as "a/b-x" shares the text prefix with "a/b"
      // without being beneath it, so the loop goes on past it. The first entry whose text does not
      // start with the prefix ends the search.
      if (!entry.toString().startsWith(prefix)) return false;
    }
    return false;
  }

  /** Unchecked "open" file for {@link InputStream}. */
  public static InputStream ucopen(File file) throws UncheckedIOException {
    try {
      return new FileInputStream(file);
    } catch (IOException e) {
      throw new UncheckedIOException("While opening " + file + ": " + e.getMessage(), e);
    }
  }

  /** Unchecked "open" file for {@link InputStream}. */
  public static InputStream ucopen(Path path) throws UncheckedIOException {
    return ucopen(path.toFile());
  }

  /**
   * Each eval opens a new stream, which the caller must close; lazilyOpen maps it over the files.
   */
  public static Function1<File, InputStream> OPENFILE = new Function1<File, InputStream>() {
    public InputStream eval(File file) { return FileTrait.ucopen(file); }
  };
  public static Function1<Path, InputStream> OPENPATH = new Function1<Path, InputStream>() {
    public InputStream eval(Path file) { return FileTrait.ucopen(file); }
  };

  /** Lazily open the given files. */
  public static Iterator<InputStream> lazilyOpen(Iterator<File> files) {
    return Iterators.map(OPENFILE, files);
  }

  public static String allAsString(String filename) throws IOException {
    return allAsString(new File(filename));
  }

  public static String allAsString(Path filename) throws IOException {
    return allAsString(filename.toFile());
  }

  public static String allAsString(File filename) throws IOException {
    // Estimate the file's size for a reasonable buffer.
    int initSize = 1024;
    // A missing or empty file reports length 0, and a length above Integer.MAX_VALUE cannot be a
    // buffer size, so both keep the 1024 default.
    long totalSize = filename.length();
    if (0 < totalSize && totalSize <= Integer.MAX_VALUE)
      initSize = (int) totalSize;

    // FileReader decodes with the default charset, and the finally block closes it even when
    // reading fails.
    FileReader in = new FileReader(filename);
    try { return StreamTrait.allAsString(initSize, in); }
    finally { in.close(); }
  }

  // - interesting file attributes -----------------------------------------------------

  /** Reads the basic attributes, or returns null if they cannot be read. */
  public static BasicFileAttributes basicAttributes(Path path) {
    // Links are followed, since no NOFOLLOW_LINKS option is passed.
    try { return Files.readAttributes(path, BasicFileAttributes.class); }
    catch (IOException e) { return null; }
  }

  public static BasicFileAttributeView basicAttributeView(Path path) {
    // Files.getFileAttributeView returns null when the file system offers no basic view, which
    // both setTimes overloads check for.
    return Files.getFileAttributeView(path, BasicFileAttributeView.class);
  }

  public static TimeAttrs timeAttrs(Path path) {
    return TimeAttrs.of(basicAttributes(path));
  }

  /**
   * The source's attributes must be readable. Otherwise attrs is null and the next overload fails
   * with a NullPointerException when it reads the times.
   */
  public static void setTimes(Path trg, Path src) throws IOException {
    setTimes(trg, basicAttributes(src));
  }

  public static void setTimes(Path trg, BasicFileAttributes attrs) throws IOException {
    BasicFileAttributeView tview = basicAttributeView(trg);
    // Without a view, the call silently does nothing.
    if (tview != null)
      tview.setTimes(attrs.lastModifiedTime(), attrs.lastAccessTime(), attrs.creationTime());
  }

  public static void setTimes(Path trg, TimeAttrs attrs) throws IOException {
    BasicFileAttributeView tview = basicAttributeView(trg);
    if (tview != null)
      tview.setTimes(attrs.lastModified(), attrs.lastAccess(), attrs.creation());
  }

  /**
   * Two nulls are equal. Otherwise every field checked by notModifiedNonNull must match, and so
   * must the last access time.
   */
  public static boolean equals(BasicFileAttributes a1, BasicFileAttributes a2) {
    return
      a1 == null
        ? a2 == null
        : a2 != null && 
          notModifiedNonNull(a1, a2) &&
          ObjectTrait.equals(a1.lastAccessTime(), a2.lastAccessTime());
  }

  public static boolean notModified(BasicFileAttributes a1, BasicFileAttributes a2) {
    return a1 == null ? a2 == null : a2 != null && notModifiedNonNull(a1, a2);
  }

  /**
   * The last access time is left out, so merely reading a file does not count as a modification.
   */
  public static boolean notModifiedNonNull(BasicFileAttributes a1, BasicFileAttributes a2) {
    return
      ObjectTrait.equals(a1.fileKey(),              a2.fileKey()             ) &&
      ObjectTrait.equals(a1.lastModifiedTime(),     a2.lastModifiedTime()    ) &&
      ObjectTrait.equals(a1.creationTime(),         a2.creationTime()        ) &&
      a1.size()          == a2.size()                                         &&
      a1.isRegularFile() == a2.isRegularFile()                                &&
      a1.isDirectory()   == a2.isDirectory()                                  &&
      a1.isSymbolicLink() == a2.isSymbolicLink()                              &&
      a1.isOther()       == a2.isOther()                                     ;
  }

  public static boolean modified(BasicFileAttributes a1, BasicFileAttributes a2) {
    return !notModified(a1, a2);
  }

  /**
   * The file key is labelled inode. The kind takes the first true test in the order file, dir,
   * link, other.
   */
  public static String toString(BasicFileAttributes attr) {
    return
      attr == null
        ? "null"
        : "BasicFileAttributes[" +
          "inode: "         + attr.fileKey() +
          ", creation: "    + attr.creationTime() +
          ", last modified: "       + attr.lastModifiedTime() +
          ", last access: " + attr.lastAccessTime() +
          ", size: "        + attr.size() +
          ", kind: "        +
            (
              attr.isRegularFile()
                ? "file"
                : attr.isDirectory()
                  ? "dir"
                  : attr.isSymbolicLink()
                    ? "link"
                    : attr.isOther()
                      ? "other"
                      : "unknown"
            ) +
        "]"
    ;
  }

  // - unified deletion ----------------------------------------------------------------

  public static class TreeDeleter extends SimpleFileVisitor<Path> {
    /**
     * Holds no state, so one shared instance serves every deleteTree call.
     */
    public static final TreeDeleter THE = new TreeDeleter();

    @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) 
    throws IOException {
      // walkFileTree does not follow links by default, so a symbolic link is deleted itself and
      // its target is kept.
      Files.delete(file);
      return FileVisitResult.CONTINUE;
    }

    @Override public FileVisitResult postVisitDirectory(Path dir, IOException e) 
    throws IOException {
      // An error while listing the directory is rethrown, which ends the walk. The inherited
      // visitFileFailed also rethrows, so the first failure of any kind stops deletion.
      if (e != null) throw e;
      // A directory is deleted only after the walk has visited its contents, since a non-empty
      // directory cannot be deleted.
      Files.delete(dir);
      return FileVisitResult.CONTINUE;
    }

  }

  public static class ForestDeleter extends TreeDeleter {
    /**
     * Depth of the directory being walked: the start directory is level 1. Because of this state,
     * deleteForest makes a new instance for each walk.
     */
    protected int level = 0;

    @Override public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
      level++;
      return FileVisitResult.CONTINUE;
    }

    @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) 
    throws IOException {
      // Level 0 only occurs when the start path is not a directory, and such a path is kept.
      if (0 < level) Files.delete(file);
      return FileVisitResult.CONTINUE;
    }

    @Override public FileVisitResult postVisitDirectory(Path dir, IOException e) 
    throws IOException {
      // When post-visiting the start directory, the level drops back to 0, so that directory is
      // not deleted.
      level--;
      if (e != null) throw e;
      if (0 < level) Files.delete(dir);
      return FileVisitResult.CONTINUE;
    }

  }

  public static class StubbornTreeDeleter implements FileVisitor<Path> {
    /**
     * Shared instance without a collector, so every failure is dropped.
     */
    public static final StubbornTreeDeleter THE = new StubbornTreeDeleter(false);
    protected final ExceptionCollector<IOException, CollectedIOException> collector;


  // - ctors & props -----------------------------------------------------------

    public StubbornTreeDeleter(boolean collectErrors) {
      // Collects only when asked to; with a null collector, collect and raise do nothing.
      this.collector = 
        collectErrors
          ? CollectedIOException.collector()
          : null
      ;
    }

    /**
     * Null rather than an empty list when errors are not collected.
     */
    public List<IOException> errors() { return collector == null ? null : collector.errors(); }


  // - core --------------------------------------------------------------------

    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
      try { Files.delete(file); }
      catch (IOException e) { collect(e); }
      return FileVisitResult.CONTINUE;
    }

    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
      return FileVisitResult.CONTINUE;
    }

    public FileVisitResult postVisitDirectory(Path dir, IOException pendingError) {
      // The listing error is recorded, and deletion is still tried. If entries remain, that
      // attempt fails too and is recorded as well.
      collect(pendingError);
      try { Files.delete(dir); }
      catch (IOException e) { collect(e); }
      return FileVisitResult.CONTINUE;
    }

    public FileVisitResult visitFileFailed(Path file, IOException e) {
      collect(e);
      return FileVisitResult.CONTINUE;
    }

    protected void collect(IOException e) {
      // Null is skipped because postVisitDirectory passes along its possibly null pendingError.
      if (e != null && collector != null)
        collector.add(e);
    }

    public void raise() throws CollectedIOException {
      if (collector != null)
        CollectedIOException.raise(collector);
    }
  }

  /**
   * Stops at the first failure and leaves whatever was not yet deleted in place.
   */
  public static void deleteTree(Path path) throws IOException {
    Files.walkFileTree(path, TreeDeleter.THE);
  }

  /**
   * Empties the directory at path but keeps the directory itself.
   */
  public static void deleteForest(Path path) throws IOException {
    Files.walkFileTree(path, new ForestDeleter());
  }

  /**
   * Every entry that can be deleted is deleted, and failures are silently dropped.
   */
  public static void deleteTreeUtmost(Path path) throws IOException {
    Files.walkFileTree(path, StubbornTreeDeleter.THE);
  }

  public static void deleteTreeUtmost(Path path, boolean collectErrors) throws IOException {
    if (!collectErrors)
      deleteTreeUtmost(path);
    else {
      StubbornTreeDeleter del = new StubbornTreeDeleter(true);
      Files.walkFileTree(path, del);
      // Collected errors are handed over only after the whole walk has finished.
      del.raise();
    }
  }

}
