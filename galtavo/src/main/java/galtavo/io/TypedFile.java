package galtavo.io;

import java.nio.file.Path;
import java.util.Objects;

/**
 * File and directory in a custom tree.
 * 
 * <p>Custom trees are logically disconnected structures: directories have a 
 * base folder that, in the cumulated storage, is named as the directory itself
 * (typically, an ending '/' is added to this name, for example in a tar file).
 * Pathes are then the full names of the files and directories in a certain
 * point of storage.</p>
 * 
 */
public class TypedFile {
	
	//////////////////////////////// ATTRIBUTES ////////////////////////////////
	
	// Type
	protected final FileType type;
	
	// Path
	protected final Path path;
	
	//////////////////////////////// LIFECYCLE /////////////////////////////////
	
	public TypedFile(FileType type, Path path) {
		this.type=type;
		this.path=path; }
		
	public static TypedFile file(Path path) { return new TypedFile(FileType.REGULAR, path); }
	public static TypedFile dir(Path path) { return new TypedFile(FileType.DIRECTORY, path); }
	
	//////////////////////////////// ACCESS-OP(s) //////////////////////////////
	
	/**
	 * Associated path.
	 */
	public Path path() { return path; }
	
	/**
	 * Type.
	 */
	public FileType type() { return type; }
	
	//////////////////////////////// COMP-OP(s) ////////////////////////////////

	@Override
	public boolean equals(Object oth) { return oth instanceof TypedFile && equals((TypedFile)oth); }
	
	/**
	 * Type is compared with ==. Paths are compared with Objects.equals, so a null path is allowed.
	 */
	public boolean equals(TypedFile oth) { return oth!=null && type==oth.type && Objects.equals(path, oth.path); }

	/**
	 * Hashes the path only. Equal objects share it, while a file and a directory with the same
	 * path collide but stay unequal.
	 */
	@Override
	public int hashCode() { return Objects.hashCode(path); }

	//////////////////////////////// ACCESS-OP(s) //////////////////////////////
	
	@Override
	public String toString() { return type+":"+path; }

	}
