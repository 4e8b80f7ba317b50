package com.syvatro.staug.library.operation;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.model.Folio;
import com.syvatro.staug.signal.Signal;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Lets one folio download run at a time. The download that starts last goes on top of a stack and
 * pauses the one it displaces; when the top download is removed, the one below it is resumed if
 * this manager had paused it.
 */
public class StackDownloadManager implements DownloadManager
{

	private final Deque<BaseFolioDownload<?>> _stack = new ArrayDeque<BaseFolioDownload<?>>();

	/**
	 * The downloads this manager paused, and so may resume.
	 */
	private final Set<BaseFolioDownload<?>> _pausedByManager = new HashSet<BaseFolioDownload<?>>();

	/**
	 * The application is what the module hands over; the stack needs nothing from it.
	 */
	public StackDownloadManager( MainApplication application_p )
	{
	}

	/**
	 * Called by every download when it starts or restarts its work.
	 */
	@Override
	public void monitor( BaseFolioDownload<?> download_p )
	{
		BaseFolioDownload<?> displaced;
		synchronized( this )
		{
			// A restarting download is taken out first, so it sits in the stack only once and is
			// no longer counted as paused by this manager.
			_stack.remove( download_p );
			_pausedByManager.remove( download_p );
			displaced = _stack.peek();
			_stack.push( download_p );
			// An inactive download below is not paused, and so it is never resumed by this manager
			// later.
			if( displaced != null && displaced.isActive() )
			{
				_pausedByManager.add( displaced );
			}
			else
			{
				displaced = null;
			}
		}
		download_p.getRemovedSignal().add( _removedHandler );

		// pause and resume run outside the lock, so a download that reacts to them can call back
		// into this manager.
		if( displaced != null )
		{
			DpsLog.d( DpsLogCategory.DOWNLOAD, "%s pauses %s", download_p, displaced );
			displaced.trackPausedByAnotherDownload();
			displaced.pause();
		}
	}

	/**
	 * Forgets the downloads of the archived folio.
	 */
	@Override
	public void informOfArchive( Folio folio_p )
	{
		List<BaseFolioDownload<?>> dropped = new ArrayList<BaseFolioDownload<?>>();
		synchronized( this )
		{
			Iterator<BaseFolioDownload<?>> iterator = _stack.iterator();
			while( iterator.hasNext() )
			{
				BaseFolioDownload<?> download = iterator.next();
				// Matched by local storage id rather than identity, so downloads that hold another
				// Folio instance of the same folio are dropped too.
				if( folio_p.getLocalStorageId().equals( download.getFolio().getLocalStorageId() ) )
				{
					iterator.remove();
					_pausedByManager.remove( download );
					dropped.add( download );
				}
			}
		}
		// Dropped downloads are neither paused nor resumed here; they are only detached.
		for( BaseFolioDownload<?> download : dropped )
		{
			download.getRemovedSignal().remove( _removedHandler );
		}
	}

	/**
	 * A removed download leaves the stack. When it was on top, the next one resumes if this manager
	 * had paused it.
	 */
	private final Signal.Handler<Operation<FolioDownloadProgress>> _removedHandler = new Signal.Handler<Operation<FolioDownloadProgress>>()
	{
		@Override
		public void onDispatch( Operation<FolioDownloadProgress> operation_p )
		{
			// Detached first, so a second removal dispatch from the same download does nothing.
			operation_p.getRemovedSignal().remove( this );
			BaseFolioDownload<?> next = null;
			synchronized( StackDownloadManager.this )
			{
				boolean wasOnTop = _stack.peek() == operation_p;
				_stack.remove( operation_p );
				_pausedByManager.remove( operation_p );
				// Only the download right below a removed top one is resumed, and only if this
				// manager paused it. An empty stack gives null, which the set never holds.
				if( wasOnTop && _pausedByManager.remove( _stack.peek() ) )
				{
					next = _stack.peek();
				}
			}
			if( next != null )
			{
				DpsLog.d( DpsLogCategory.DOWNLOAD, "%s resumes after %s", next, operation_p );
				next.resume();
			}
		}
	};
}
