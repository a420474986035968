/*
 * Runs a background task on an executor against a java.nio WatchService, creating a new service or
 * executor when null is passed for it. The constructor submits step once; step blocks in take
 * until a key arrives or the service is closed, and swallows any exception. stop shuts down the
 * executor and closes the service, which ends a blocked take.
 */
package galtavo.io.file;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.WatchEvent;
import java.nio.file.WatchService;
import java.nio.file.Watchable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WatchNotifier
{
	protected boolean stopRequested;
	
	
	protected final WatchService watcher;
	
	protected final ExecutorService exer;
	
	protected final Runnable step;
	
	
	public WatchNotifier()
		throws IOException
	{
		this(null, null);
	}
	
	public WatchNotifier(WatchService watcher)
		throws IOException
	{
		this(watcher, null);
	}
	
	public WatchNotifier(WatchService watcher, ExecutorService exer)
		throws IOException
	{
		this.watcher= (watcher != null)  ?  watcher  :  FileSystems.getDefault().newWatchService();
		this.exer= (exer != null)  ?  exer  :  Executors.newSingleThreadExecutor();
		step= new Runnable() {
			public void run() {
				WatchNotifier.this.step();
			}
		};
		this.exer.execute(step);
	}
	
	
	public synchronized void stop()
	{
		stopRequested= true;
		
		
		exer.shutdown();
		try {
			watcher.close();
		} catch (IOException e) {
		}
	}
	
	
	public synchronized Ticket when(WatchListener listener, Watchable wable, WatchEvent.Kind<?>... events)
	{
		return null;
	}
	
	
	public static class Ticket
	{
		
	}
	
	
	protected void step()
	{
		try {
			watcher.take();
		} catch (Exception e) {
		}
	}
}
