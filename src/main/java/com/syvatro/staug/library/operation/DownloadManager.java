package com.syvatro.staug.library.operation;

import com.syvatro.staug.model.Folio;

public interface DownloadManager
{

	/**
	 * Accepts a folio download with any type argument so that it can be watched.
	 */
	public void monitor( BaseFolioDownload<?> download_p );

	/**
	 * Called from the {@code FolioArchive} operation so that the
	 * {@code DownloadManager} can clean up after a Folio that is being
	 * archived.
	 */
	public void informOfArchive( Folio folio_p );
}
