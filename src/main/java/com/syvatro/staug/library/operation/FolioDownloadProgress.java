package com.syvatro.staug.library.operation;

/**
 * Progress of a whole folio download or update: the byte counts of {@link DownloadProgress}, the
 * bytes of the sections requested so far and the phase the download is in. Instances are not
 * changed once published; {@link #cloneForUpdate} makes the next one.
 */
public class FolioDownloadProgress extends DownloadProgress
{

	/**
	 * Phases of a folio download. Callers compare ordinals with DOWNLOADING: the phases before it
	 * run the pre-download checks, the phases after it finish the download. Keep this order.
	 */
	public enum State
	{
		QUOTA_PENDING,
		METADATA,
		DOWNLOADING,
		NONCE,
		COMPLETED
	}

	/**
	 * Zero until a cloneForUpdate call supplies a value.
	 */
	private long _totalRequestedBytes = 0L;
	/**
	 * Every progress starts in the first phase.
	 */
	private State _state = State.QUOTA_PENDING;

	public FolioDownloadProgress( long totalBytes_p )
	{
		super( totalBytes_p );
	}

	public State getState()
	{
		return _state;
	}

	public long getTotalRequestedBytes()
	{
		return _totalRequestedBytes;
	}

	/**
	 * Returns a copy in which each non-null argument replaces this object's value.
	 */
	public FolioDownloadProgress cloneForUpdate( Long totalBytes_p, Long totalRequestedBytes_p,
			Long bytesDownloaded_p, Long bytesExtracted_p, Long bytesValidated_p, State state_p )
	{
		// The total is copied from this object first, so a null totalBytes_p keeps it.
		FolioDownloadProgress progress = new FolioDownloadProgress( getTotalBytes() );
		override( progress, totalBytes_p, bytesDownloaded_p, bytesExtracted_p, bytesValidated_p );
		progress._totalRequestedBytes = (null == totalRequestedBytes_p) ? _totalRequestedBytes
				: totalRequestedBytes_p;
		// Nothing here stops the phase from moving back to an earlier one.
		progress._state = (null == state_p) ? _state : state_p;
		return progress;
	}

	@Override
	public String toString()
	{
		return "[FolioDownloadProgress " + _state + " " + getBytesDownloaded() + "/" + getTotalBytes()
				+ " requested " + _totalRequestedBytes + "]";
	}
}
