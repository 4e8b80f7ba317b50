/*
 * Holds four byte counters for a download: the total, plus bytes downloaded, validated and
 * extracted. All four take part in equals and hashCode. Outside code can read every counter. Only
 * the total is set at construction, the downloaded count has a protected setter, and all four can
 * be copied into another instance through override.
 */
package com.syvatro.staug.library.operation;

public class DownloadProgress
{

	private long _totalBytes = 0L;
	private long _bytesDownloaded = 0L;
	/**
	 * The validated and extracted counters start at zero and change only when override writes them
	 * into another instance.
	 */
	private long _bytesValidated = 0L;
	private long _bytesExtracted = 0L;

	public DownloadProgress( long totalBytes_p )
	{
		_totalBytes = totalBytes_p;
	}

	protected void setBytesDownloaded( long bytesDownloaded_p )
	{
		_bytesDownloaded = bytesDownloaded_p;
	}

	public long getTotalBytes()
	{
		return _totalBytes;
	}

	public long getBytesDownloaded()
	{
		return _bytesDownloaded;
	}

	public long getBytesValidated()
	{
		return _bytesValidated;
	}

	public long getBytesExtracted()
	{
		return _bytesExtracted;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Each long is folded into an int as its high 32 bits XOR its low 32 bits, which matches
		// Long.hashCode. A value of 5 folds to 5, and a value of 2^32 folds to 1.
		result = prime * result
				+ (int)(_bytesDownloaded ^ (_bytesDownloaded >>> 32));
		result = prime * result
				+ (int)(_bytesExtracted ^ (_bytesExtracted >>> 32));
		result = prime * result
				+ (int)(_bytesValidated ^ (_bytesValidated >>> 32));
		result = prime * result + (int)(_totalBytes ^ (_totalBytes >>> 32));
		return result;
	}

	@Override
	public boolean equals( Object obj )
	{
		if( this == obj )
			return true;
		if( obj == null )
			return false;
		// Comparing runtime classes means a subclass instance is never equal to a plain
		// DownloadProgress, even when all counters match.
		if( getClass() != obj.getClass() )
			return false;
		DownloadProgress other = (DownloadProgress)obj;
		if( _bytesDownloaded != other._bytesDownloaded )
			return false;
		if( _bytesExtracted != other._bytesExtracted )
			return false;
		if( _bytesValidated != other._bytesValidated )
			return false;
		if( _totalBytes != other._totalBytes )
			return false;
		return true;
	}

	/**
	 * Writes into newProgress_p, taking each non-null argument and falling back to this object's
	 * counter where the argument is null. For example, override(p, null, 100L, null, null) gives p
	 * this object's total, validated and extracted counts and a downloaded count of 100. The
	 * parameters list extracted before validated, unlike the field order, but each value is
	 * assigned to the field of the same name.
	 */
	protected void override( DownloadProgress newProgress_p,
			Long totalBytes_p, Long bytesDownloaded_p, Long bytesExtracted_p,
			Long bytesValidated_p )
	{
		newProgress_p._totalBytes = (null == totalBytes_p) ? _totalBytes
				: totalBytes_p;
		newProgress_p._bytesDownloaded = (null == bytesDownloaded_p) ? _bytesDownloaded
				: bytesDownloaded_p;
		newProgress_p._bytesValidated = (null == bytesValidated_p) ? _bytesValidated
				: bytesValidated_p;
		newProgress_p._bytesExtracted = (null == bytesExtracted_p) ? _bytesExtracted
				: bytesExtracted_p;
	}
}
