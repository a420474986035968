/*
 * One accumulated file event: its java.nio kind and repeat count.
 */
package galtavo.io.file;

import java.nio.file.WatchEvent;

public interface FileWatchEvent
{
	
	public WatchEvent.Kind<?> kind();
	
	public int count();
}
