/*
 * Watches individual files and hands out a FileWatchKey for each file with pending events, either
 * immediately, within a timeout, or by blocking.
 */
package galtavo.io.file;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

public interface FileWatchService
{
	
	public FileWatchKey watch(Path path);
	
	
	public void close()
		throws IOException;
	
	
	public FileWatchKey poll()
		throws ClosedWatchServiceException;
	
	public FileWatchKey poll(long timeout, TimeUnit unit)
		throws InterruptedException, ClosedWatchServiceException;
	
	
	public FileWatchKey take()
		throws InterruptedException, ClosedWatchServiceException;
}
