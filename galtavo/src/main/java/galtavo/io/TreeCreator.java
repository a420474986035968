package galtavo.io;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;

/**
 * Object capable of creating some form of tree-structured data (cumulate
 * streams, especially) from files and directories.
 * 
 */
// XXX OOO: split (Extractor, Packer)
// XXX SSS: add 'filter=null'
public interface TreeCreator 
	{
	
	//////////////////////////// CREATE-OP(s) ///////////////////////////////
	
	/**
	 * Recursively copies all the content of the passed directory into its 
	 * storage area, creating archive entries with names prefixed with the 
	 * directory's name.
	 */
	public void create(Path dir) throws IOException;
	
	/**
	 * Returns the created entries as TypedFile values, keeping directories and regular files
	 * apart.
	 */
	public Collection<TypedFile> create(Path dir, boolean recursive) throws IOException;
	
	/**
	 * Takes entries in the same TypedFile form together with a directory.
	 */
	public void create(Collection<TypedFile> files, Path dir) throws IOException;
	
	
	}
