/*
 * Watches single files through a java.nio WatchService by registering each file's parent directory
 * once, as a SameDir that maps file names to per-file Key objects. Directory events go to the Key
 * named by their context, or to every Key of that directory when the context is null. A Key
 * collects its events and joins the signalled queue at most once until it is reset. poll and take
 * drain that queue first; otherwise they pull directory keys from the underlying service and
 * process them until a file key is queued.
 */
package galtavo.io.file;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.Watchable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DirectFileWatchService implements FileWatchService
{
	protected final WatchService watcher;
	
	/**
	 * Maps a normalized absolute directory to its SameDir; a directory whose registration failed
	 * is never stored.
	 */
	protected final Map<Path, SameDir> registered;
	
	
	/**
	 * Keys with pending events, in the order they were signalled; a Key's signalled flag keeps it
	 * from being added twice.
	 */
	protected final LinkedList<Key> signalled;
	
	
	/**
	 * Once set, watch throws ClosedWatchServiceException and process ignores incoming directory
	 * keys.
	 */
	protected boolean closed;
	
	
	public DirectFileWatchService()
		throws IOException
	{
		this(FileSystems.getDefault());
	}
	
	public DirectFileWatchService(FileSystem fs)
		throws IOException
	{
		this(fs.newWatchService());
	}
	
	public DirectFileWatchService(WatchService watcher)
	{
		this.watcher= watcher;
		registered= new HashMap<>();
		signalled= new LinkedList<>();
		closed= false;
	}
	
	
	protected synchronized int watchedDirsCount()
	{
		return registered.size();
	}
	
	protected synchronized int watchedFilesCount()
	{
		int n= 0;
		for (SameDir sdir : registered.values()) {
			n += sdir.watchedFilesCount();
		}
		return n;
	}
	
	
	@Override
	public synchronized FileWatchKey watch(Path path)
	{
		checkNotClosed();
		
		// Normalizing lets different spellings of one directory share a single SameDir and
		// registration.
		Path full= path.toAbsolutePath().normalize();
		Path dir= full.getParent();
		
		SameDir sdir= registered.get(dir);
		// If registration fails, the SameDir is not stored, and watch0 returns a key that is
		// already invalid and carries one ENTRY_DELETE event.
		if (sdir == null) {
			sdir= new SameDir(dir);
			if (sdir.isValid0()) {
				registered.put(dir, sdir);
			}
		}
		
		
		return sdir.watch0(path);
	}
	
	protected void removeSDir0(SameDir sdir)
	{
		// The two-argument remove drops the entry only while it still maps to this same SameDir.
		registered.remove(sdir.dir, sdir);
	}
	
	
	@Override
	public synchronized void close()
		throws IOException
	{
		closed= true;
		watcher.close();
		signalled.clear();
		// Each SameDir leaves the map through the iterator before its keys are invalidated, so
		// their own removeSDir0 calls find nothing to remove and leave the iteration intact.
		for (Iterator<SameDir> it= registered.values().iterator() ; it.hasNext() ; ) {
			SameDir sdir= it.next();
			it.remove();
			sdir.close0();
		}
	}
	
	
	@Override
	public FileWatchKey poll()
		throws ClosedWatchServiceException
	{
		Key key= null;
		// A processed directory key may queue no file key (its events name unwatched files), so
		// the loop retries until a key is queued or nothing is ready, and then returns null.
		OUT: while (true) {
			key= pollSignalled();
			if (key != null) {
				break OUT;
			}
			
			WatchKey dkey= watcher.poll();
			if (dkey == null) {
				break OUT;
			}
			process(dkey);
		}
		return key;
	}
	
	@Override
	public FileWatchKey poll(long timeout, TimeUnit unit)
		throws InterruptedException, ClosedWatchServiceException
	{
		return (timeout <= 0L)
			? poll()
			:
			pospoll(timeout, unit);
	}
	
	protected FileWatchKey pospoll(long timeout, TimeUnit unit)
		throws InterruptedException, ClosedWatchServiceException
	{
		long nanoTimeout= unit.toNanos(timeout);
		long init= System.nanoTime();
		
		Key key= null;
		OUT: while (true) {
			key= pollSignalled();
			if (key != null) {
				break OUT;
			}
			
			// Each wait uses only the time left, e.g. a 100 ms timeout with 30 ms already elapsed
			// waits 70 ms.
			long maxWait= maxWait(init, nanoTimeout);
			
			WatchKey dkey= watcher.poll(maxWait, TimeUnit.NANOSECONDS);
			if (dkey == null) {
				break OUT;
			}
			process(dkey);
		}
		return key;
	}
	
	protected long maxWait(long init, long timeout)
	{
		long now= System.nanoTime();
		if (now < init) {
			return 0L;
		}
		
		long delta= now - init;
		if (delta < 0L) {
			return 0;
		}
		return timeout - delta;
	}
	
	
	@Override
	public FileWatchKey take()
		throws InterruptedException, ClosedWatchServiceException
	{
		Key key= null;
		OUT: while (true) {
			key= pollSignalled();
			if (key != null) {
				break OUT;
			}
			
			// Blocks until some directory key arrives, and keeps looping until one of them queues
			// a file key.
			WatchKey dkey= watcher.take();
			process(dkey);
		}
		return key;
	}
	
	protected synchronized Key pollSignalled()
	{
		return signalled.pollFirst();
	}
	
	protected synchronized void process(WatchKey dkey)
	{
		if (closed) {
			return;
		}
		
		Watchable dir= dkey.watchable();
		SameDir sdir= registered.get(dir);
		
		// A directory key without a SameDir, or not the current key of its SameDir, is cancelled
		// so it stops delivering events.
		if (sdir == null  ||  sdir.dkey != dkey) {
			dkey.cancel();
			return;
		}
		
		sdir.process0(dkey);
	}
	
	
	protected void checkNotClosed()
	{
		if (closed) {
			raiseClosed();
		}
	}
	protected void raiseClosed()
	{
		throw new ClosedWatchServiceException();
	}
	
	
	protected synchronized boolean resetKey(Key key)
	{
		return key.reset0();
	}
	
	protected synchronized void cancelKey(Key key)
	{
		key.cancel0();
	}
	
	/**
	 * Every caller in this class already holds the service monitor.
	 */
	protected void addToSignalled0(Key key)
	{
		signalled.add(key);
	}
	

	@Override
	public synchronized String toString()
	{
		return "DirectFileWatchService[closed: " + closed + ", registered: " + registered + "]";
	}
	
	
	/**
	 * OVERFLOW is delivered without being registered; its context is null, so it is broadcast to
	 * every watched file of the directory.
	 */
	protected static final WatchEvent.Kind[] ALL_KINDS= {
		StandardWatchEventKinds.ENTRY_CREATE
		, StandardWatchEventKinds.ENTRY_DELETE
		, StandardWatchEventKinds.ENTRY_MODIFY
	};
	
	protected class SameDir
	{
		protected final Path dir;
		
		protected WatchKey dkey;
		protected Exception error;
		
		
		protected final Map<Path, Key> file2key;
		
		
		public SameDir(Path dir)
		{
			this.dir= dir;
			
			
			file2key= new HashMap<>();
			
			
			// A failed registration is kept in error with dkey null, which makes isValid0 false.
			try {
				dkey= dir.register(
					watcher,
					DirectFileWatchService.ALL_KINDS
				);
				error= null;
			} catch (Exception e) {
				dkey= null;
				error= e;
			}
		}
		
		
		public int watchedFilesCount()
		{
			return file2key.size();
		}
		
		
		public Key watch0(Path path)
		{
			Path file= path.getFileName();
			
			// Keys are looked up by file name only, so watching the same file again returns the
			// existing Key.
			Key key= file2key.get(file);
			
			if (key == null) {
				key= new Key(this, path);
				file2key.put(file, key);
				
				boolean valid= isValid0();
				
				// A missing file, or a directory that could not be watched, is reported at once as
				// one ENTRY_DELETE event, which also queues the key.
				if (!valid  ||  !Files.exists(path)) {
					key.add0(StandardWatchEventKinds.ENTRY_DELETE, 1);
				}
				
				if (!valid) {
					key.invalid0();
				}
			}
			
			return key;
		}
		
		public boolean isValid0()
		{
			return (dkey != null)  &&  dkey.isValid();
		}
		
		public void process0(WatchKey dkey)
		{
			for (WatchEvent<?> event : dkey.pollEvents()) {
				processEvent0(event);
			}
			
			// When the directory key cannot be reset, every file key is invalidated; removing the
			// last one cancels the directory key and unregisters this SameDir.
			if (!dkey.reset()) {
				broadcastInvalid0();
			}
		}
		
		protected void processEvent0(WatchEvent<?> event)
		{
			Object ctxt= event.context();
			if (ctxt != null) {
				sendEvent0(event);
			}
			else {
				broadcastEvent0(event);
			}
		}
		protected void sendEvent0(WatchEvent<?> event)
		{
			// Events for names with no Key in this directory are dropped.
			Key key= file2key.get(event.context());
			if (key != null) {
				key.add0(event.kind(), event.count());
			}
		}
		protected void broadcastEvent0(WatchEvent<?> event)
		{
			for (Key key : file2key.values()) {
				key.add0(event.kind(), event.count());
			}
		}
		protected void broadcastInvalid0()
		{
			// Removing through the iterator first means the remove0 call made by invalid0 does not
			// change the map during iteration.
			for (Iterator<Key> it= file2key.values().iterator() ; it.hasNext() ; ) {
				Key key= it.next();
				it.remove();
				key.invalid0();
			}
		}
		
		public void remove0(Key key)
		{
			file2key.remove(key.filename(), key);
			// With no files left, the directory registration is dropped, so a later watch of this
			// directory registers it again.
			if (file2key.isEmpty()) {
				cancel0();
				removeSDir0(this);
			}
		}
		
		protected void cancel0()
		{
			if (dkey != null) {
				dkey.cancel();
				dkey= null;
			}
		}
		
		public void close0()
		{
			broadcastInvalid0();
		}
		
		protected boolean resetKey(Key key)
		{
			return DirectFileWatchService.this.resetKey(key);
		}
		protected void cancelKey(Key key)
		{
			DirectFileWatchService.this.cancelKey(key);
		}
		protected void addToSignalled0(Key key)
		{
			DirectFileWatchService.this.addToSignalled0(key);
		}
		
		
		@Override
		public String toString()
		{
			return "SameDir[dir: " + dir + ", error: " + error + ", files: " + file2key + "]";
		}
	}
	
	
	protected static class Key implements FileWatchKey
	{
		protected final SameDir sdir;
		
		
		protected final Path file;
		
		
		protected boolean valid;
		
		/**
		 * Null when nothing is pending; pollEvents hands the list to the caller and clears the
		 * field.
		 */
		protected List<Event> events;
		
		
		/**
		 * True while the key is queued or its events are with the caller, until reset clears it.
		 */
		protected boolean signalled;

		
		public Key(SameDir sdir, Path file)
		{
			this.sdir= sdir;
			this.file= file;
			valid= true;
			events= null;
			signalled= false;
		}
		
		
		@Override
		public Path file()
		{
			return file;
		}
		protected Path filename()
		{
			return file.getFileName();
		}
		
		@Override
		public synchronized boolean isValid()
		{
			return valid;
		}
		
		@Override
		public synchronized List<? extends FileWatchEvent> pollEvents()
		{
			List<Event> result;
			if (events == null) {
				result= Collections.emptyList();
			} else {
				result= events;
				events= null;
			}
			return result;
		}
		
		@Override
		public boolean reset()
		{
			return sdir.resetKey(this);
		}
		/**
		 * Events that arrive after pollEvents do not re-queue the key, because it is still
		 * signalled; reset queues it again for them.
		 */
		protected synchronized boolean reset0()
		{
			signalled= false;
			if (!valid) {
				sdir.remove0(this);
			} else if (events != null) {
				signalled0();
			}
			return valid;
		}
		
		@Override
		public void cancel()
		{
			sdir.cancelKey(this);
		}
		protected synchronized void cancel0()
		{
			invalid0();
		}
		
		protected synchronized void invalid0()
		{
			valid= false;
			sdir.remove0(this);
		}
		
		protected synchronized void add0(WatchEvent.Kind<?> kind, int count)
		{
			// Consecutive events of one kind merge, e.g. MODIFY#1 then MODIFY#2 give MODIFY#3,
			// while MODIFY then DELETE stay as two entries. A merge needs no signalling because a
			// valid key with a pending list is already signalled.
			if (events != null) {
				Event event= events.get(events.size() -1);
				if (event.kind() == kind) {
					event.inc(count);
					return;
				}
			} else {
				events= new ArrayList<>();
			}
			
			events.add(new Event(kind, count));
			signalled0();
		}
		
		protected void signalled0()
		{
			if (signalled) {
				return;
			}
			signalled= true;
			sdir.addToSignalled0(this);
		}
		
		
		@Override
		public synchronized String toString()
		{
			return "FileWatchKey[file: " + file + ", valid: " + valid + ", signalled: " + signalled + ", events: " + events + "]";
		}
	}
	
	
	protected static class Event implements FileWatchEvent
	{
		protected final WatchEvent.Kind<?> kind;
		
		protected int count;
		
		
		public Event(WatchEvent.Kind<?> kind, int count)
		{
			this.kind= kind;
			this.count= count;
		}
		
		
		@Override
		public WatchEvent.Kind<?> kind()
		{
			return this.kind;
		}
		
		@Override
		public int count()
		{
			return count;
		}
		
		protected void inc(int n)
		{
			count += n;
		}
		
		
		@Override
		public String toString()
		{
			return "FileWatchEvent[" + kind + "#" + count + "]";
		}
	}
}
