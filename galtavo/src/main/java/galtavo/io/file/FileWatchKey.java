/*
 * Handle for one watched file: poll its pending events, then reset it to receive more.
 */
package galtavo.io.file;

import java.nio.file.Path;
import java.util.List;

public interface FileWatchKey
{
	
	public Path file();
	
	public boolean isValid();
	
	public List<? extends FileWatchEvent> pollEvents();
	
	public boolean reset();
	
	
	public void cancel();
}
