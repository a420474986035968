/*
 * Empty marker type accepted as the listener argument of WatchNotifier.when.
 */
package galtavo.io.file;

public interface WatchListener
{
	
}
