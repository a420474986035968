package galtavo.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Random;
import java.util.function.IntFunction;

/**
 * Generate a random file tree.
 */
public class RandomTreeCreator implements TreeCreator {

  /**
   * Names depend only on the index within one directory. They are unique among siblings but repeat
   * across directories.
   */
  public static IntFunction<String> DEFAULT_DIR_NAME = i -> "dir-" + i;
  public static IntFunction<String>   DEFAULT_FILE_NAME = i -> "file-" + i;

  public static FileAttribute<?>[] NO_ATTRS = new FileAttribute<?>[0];


  // - config --------------------------------------------------------------------------

  /** Source of randomness. */
  protected Random rnd = new Random();

  /** Generator of the next directory name for i in [0, #dirs), 0-based. */
  protected IntFunction<String> dirName = DEFAULT_DIR_NAME;
  /** Generator of the next file name for i in [0, #files), 0-based. */
  protected IntFunction<String> fileName = DEFAULT_FILE_NAME;


  /** Attributes for directories to create with. */
  protected FileAttribute<?>[] dirAttrs = NO_ATTRS;
  /** Attributes for files to create with. */
  protected FileAttribute<?>[] fileAttrs = NO_ATTRS;

  /** Average quantity of files per directory. */
  protected int filesPerDir = 10;

  /** Relative random deviation of the quantity of files. */
  protected double fileRandomness = 0;

  /** Factor applied to the quantity of files at each deeper level. */
  protected double fileFading = 1;


  /** Average quantity of subdirectories per directory. */
  protected int dirsPerDir = 4;

  /** Relative random deviation of the quantity of subdirectories. */
  protected double dirRandomness = 0;

  /** Factor applied to the quantity of subdirectories at each deeper level. */
  protected double dirFading = 0.5;
  

  // - ctors & props -------------------------------------------------------------------

  public RandomTreeCreator random(Random rnd) { this.rnd = rnd; return this; }

  public RandomTreeCreator dirName(IntFunction<String> dirName) {
    this.dirName = dirName; return this;
  }
  public RandomTreeCreator fileName(IntFunction<String> fileName) {
    this.fileName = fileName; return this;
  }

  public RandomTreeCreator dirAttrs(FileAttribute<?>[] dirAttrs) {
    this.dirAttrs = dirAttrs; return this;
  }
  public RandomTreeCreator fileAttrs(FileAttribute<?>[] fileAttrs) {
    this.fileAttrs = fileAttrs; return this;
  }

  public RandomTreeCreator dirAttrs(FileAttribute<?> dirAttrs) {
    return dirAttrs(dirAttrs == null ? NO_ATTRS : new FileAttribute<?>[] { dirAttrs });
  }
  public RandomTreeCreator fileAttrs(FileAttribute<?> fileAttrs) {
    return fileAttrs(fileAttrs == null ? NO_ATTRS : new FileAttribute<?>[] { fileAttrs });
  }

  public RandomTreeCreator filesPerDir(int filesPerDir) {
    this.filesPerDir = filesPerDir; return this;
  }
  public RandomTreeCreator fileRandomness(double fileRandomness) {
    this.fileRandomness = fileRandomness; return this;
  }
  public RandomTreeCreator fileFading(double fileFading) {
    this.fileFading = fileFading; return this;
  }

  public RandomTreeCreator dirsPerDir(int dirsPerDir) {
    this.dirsPerDir = dirsPerDir; return this;
  }
  public RandomTreeCreator dirRandomness(double dirRandomness) {
    this.dirRandomness = dirRandomness; return this;
  }
  public RandomTreeCreator dirFading(double dirFading) {
    this.dirFading = dirFading; return this;
  }


  // - fluent creation -----------------------------------------------------------------

  public void create(Path root) throws IOException { create(root, false); }

  public Collection<TypedFile> create(Path root, boolean report) throws IOException {
    // With report false, the result is null rather than an empty collection.
    Collection<TypedFile> result = report ? new ArrayList<>() : null;
    create(result, root);
    return result;
  }

  public void create(Collection<TypedFile> created, Path root) throws IOException {
    // An existing root is accepted. dirAttrs apply only to directories actually created.
    Files.createDirectories(root, dirAttrs);

    // We continue with recursive creation of entities.
    fillDir(created, root, filesPerDir, dirsPerDir);
  }


  /**
   * Recursively create file tree.
   *
   * @param dir the directory to fill with files and subdirectories.
   * @param filesPerDir  average quantity of files per directory.
   * @param dirsPerDir   average quantity of subdirectories per directory.
   *
   * @throws IOException if file creation fails.
   */
  protected void fillDir(
        Collection<TypedFile> coll,
        Path dir,
        double filesPerDir, double dirsPerDir
      )
      throws IOException {
    // Files come before subdirectories. The averages stay unfaded here and are scaled per child in
    // createDir.
    fillWithFiles(coll, dir, filesPerDir);
    fillWithDirs(coll, dir, filesPerDir, dirsPerDir);
  }

  /** Creates a randomly chosen quantity of files in the directory. */
  protected void fillWithFiles(Collection<TypedFile> coll, Path dir, double filesPerDir)
      throws IOException {
    int n = choose(filesPerDir, fileRandomness);
    for (int i = 0; i < n; i++)
      createFile(coll, dir, fileName.apply(i));
  }

  /** Hook used by subclasses to create a (regular) file. */
  protected void createFile(Collection<TypedFile> coll, Path dir, String name)
      throws IOException {
    Path path = dir.resolve(name);
    // Fails if the name exists, e.g. when run again on the same root.
    Files.createFile(path, fileAttrs);
    if (coll != null) coll.add(TypedFile.file(path));
  }

  /** Creates a randomly chosen quantity of subdirectories in the directory. */
  protected void fillWithDirs(
        Collection<TypedFile> coll,
        Path dir,
        double filesPerDir, double dirsPerDir
      )
      throws IOException {
    int n = choose(dirsPerDir, dirRandomness);
    for (int i = 0; i < n; i++)
      createDir(coll, dir, dirName.apply(i), filesPerDir, dirsPerDir);
  }

  /** Hook used by subclasses to create a subdirectory, recursively continuing creation. */
  protected void createDir(
      Collection<TypedFile> coll,
      Path dir,
      String name,
      double filesPerDir, double dirsPerDir)
          throws IOException {
    Path path = dir.resolve(name);
    // Unlike the root, this fails if the directory already exists.
    Files.createDirectory(path, dirAttrs);

    if (coll != null) coll.add(TypedFile.dir(path));

    // We continue recursively to create more entities ...
    fillDir(coll, path, filesPerDir * fileFading, dirsPerDir * dirFading);
  }

  /**
   * Scales avg by a factor in (1 - randomness, 1 + randomness] and truncates toward zero, so avg
   * 10 with randomness 0.2 gives 8 to 12. Randomness above 1 can give negative counts, and those
   * create nothing.
   */
  protected int choose(double avg, double randomness) {
    return (int) (avg * (1 + (1 - 2 * rnd.nextDouble()) * randomness));
  }

}
