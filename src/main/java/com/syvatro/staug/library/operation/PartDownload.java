/*
 * Downloads one folio part and installs it. For most folios it fetches a zip over HTTP into the
 * part's temp file, checks the file against an MD5 sum and unpacks it into the part's root
 * directory. For instant-viewable folios it fetches only a manifest and its thumbnails, and falls
 * back to the zip path when the server reports the article is not instant viewable. doWork chooses
 * the path, and the zip path runs download, validate and extract in that order, each reading the
 * temp file the step before it wrote. A shared Progress tracks downloaded, validated and extracted
 * bytes and reaches the UI through a throttled updateProgress, while the byte-count and
 * range-support fields let a paused download reconnect from the last written byte.
 */
package com.syvatro.staug.library.operation;

import android.net.Uri;

import com.syvatro.staug.ViewerExceptionCode;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.distribution.DistributionService;
import com.syvatro.staug.foliomodel.Tile;
import com.syvatro.staug.foliomodel.parser.FolioXmlReader;
import com.syvatro.staug.folioview.cache.ArticleCacheUtilities;
import com.syvatro.staug.folioview.controller.NavigationController;
import com.syvatro.staug.instantviewing.ContentProviderLocationReponse;
import com.syvatro.staug.instantviewing.InstantViewingUtils;
import com.syvatro.staug.library.operation.exceptions.DistributionException;
import com.syvatro.staug.library.operation.exceptions.PartDownloadException;
import com.syvatro.staug.model.Content;
import com.syvatro.staug.model.FolioPart;
import com.syvatro.staug.model.vo.ArticleDescriptor;
import com.syvatro.staug.persistence.PostConstruct;
import com.syvatro.staug.utils.FileUtils;
import com.syvatro.staug.utils.HttpUtils;
import com.syvatro.staug.utils.concurrent.BackgroundExecutor;
import com.syvatro.staug.utils.factories.StreamFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.Formatter;
import java.util.concurrent.CancellationException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;

/**
 * Operation for downloading the entire {@link FolioPart}.
 */
public class PartDownload extends Operation<PartDownload.Progress> implements
		PostConstruct {

	/**
	 * Byte counters for one part, measured against a total. isFinal becomes true only once the
	 * extracted count equals the total, for example total 1000 and extracted 1000.
	 */
	public static class Progress {
		protected long _totalBytes; // set on construction
		protected long _bytesDownloaded = 0;
		protected long _bytesValidated = 0;
		protected long _bytesExtracted = 0;

		protected Content<?> _content;

		/**
		 * The total is taken from the content's download size, so it is -1 whenever that size is
		 * -1.
		 */
		public Progress(Content<?> content) {
			_totalBytes = content.getDownloadSize();
			_content = content;
		}

		/**
		 * Lets a subclass set a total that differs from the content's download size.
		 */
		protected Progress(long bytes, Content<?> content) {
			_totalBytes = bytes;
			_content = content;
		}

		public Content<?> getContent() {
			return _content;
		}

		public long getTotalBytes() {
			return _totalBytes;
		}

		public long getBytesDownloaded() {
			return _bytesDownloaded;
		}

		public long getBytesValidated() {
			return _bytesValidated;
		}

		public long getBytesExtracted() {
			return _bytesExtracted;
		}

		public boolean isFinal() {
			return _totalBytes == _bytesExtracted;
		}

		/**
		 * A null argument leaves that counter unchanged, so each phase touches only its own
		 * counter. For example, update(500L, null, null) sets downloaded to 500 and keeps
		 * validated and extracted. It returns this so the result can be passed straight to
		 * updateProgress.
		 */
		public Progress update(Long downloaded, Long validated, Long extracted) {
			_bytesDownloaded = downloaded != null ? downloaded
					: _bytesDownloaded;
			_bytesValidated = validated != null ? validated : _bytesValidated;
			_bytesExtracted = extracted != null ? extracted : _bytesExtracted;

			return this;
		}

		@Override
		public Progress clone() {
			// Rebuilds through the public constructor, so the total is read again from the
			// content's download size rather than copied from this instance.
			Progress progress = new Progress(_content);
			progress._bytesDownloaded = _bytesDownloaded;
			progress._bytesValidated = _bytesValidated;
			progress._bytesExtracted = _bytesExtracted;

			return progress;
		}
	}

	protected FolioPart<?> _part = null;

	/**
	 * Starts true so the first request asks for a range from _bytesDownloaded. establishConnection
	 * then resets it from each response code.
	 */
	private boolean _serverSupportsRange = true;
	/**
	 * Length reported by the last connection. 0 means no connection has been made yet, and
	 * doProgressiveDownload treats that as a reason to download.
	 */
	private long _contentLength = 0;
	/**
	 * Bytes written to the temp file so far. It is also the range offset used on every connect and
	 * reconnect.
	 */
	private long _bytesDownloaded = 0;
	/**
	 * -1 makes the first progress update pass the throttle.
	 */
	private long _lastProgressTime = -1;

	@Inject
	DistributionService _distributionService;

	@Inject
	StreamFactory _streamFactory;

	@Inject
	FileUtils _fileUtils;

	@Inject
	BackgroundExecutor _executor;

	@Inject
	ArticleCacheUtilities _articleCacheUtilities;

	@Inject
	NavigationController _navigationController;

	@Inject
	InstantViewingUtils _instantViewingUtils;

	@Inject
	FolioXmlReader _folioXmlReader;

	public PartDownload(FolioPart<?> part) {
		super(true);
		_part = part;

		_isCancelable = true;
		_isPausable = true;
		_isDeterminate = true;
		_isFailureTerminal = true;
	}

	@Override
	public void postConstruct() {
		super.postConstruct();
		// Runs after injection, so the owner is set once the injected fields are available.
		setOwner(_part);
	}

	@Override
	protected void updateProgress(Progress progress) {
		// Throttle progress updates to at most one every 250 ms; the final
		// update is always passed on.
		long now = System.currentTimeMillis();
		// The comparison is strict. With updates at 0, 100 and 300 ms, the 100 ms one is dropped
		// because 100 is not above 250, and the 300 ms one passes.
		if (progress.isFinal() || now - _lastProgressTime > 250) {
			_lastProgressTime = now;
			super.updateProgress(progress);
		}
	}

	/**
	 * @return the part this operation is downloading.
	 */
	public FolioPart<?> getPart() {
		return _part;
	}

	@Override
	public void doWork() throws Throwable {
		if (_part == null) {
			throw new IllegalStateException(
					"setPart was never called for PartDownload");
		}

		DpsLog.v(DpsLogCategory.DOWNLOAD, "%s Size: %s bytes", _part.getId(),
				_part.getDownloadSize());

		// The new version is set while downloading/extracting; cleanUp
		// resets it again.
		_part.setInstalledVersion(_key, _part.getCurrentServerVersion());

		// A failed persist is only logged and the download goes on, so the version set above may
		// exist only in memory.
		try {
			_part.persist();
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e,
					"Unable to persist part.");
		}

		// Instant viewing is a folio-level setting. The part named HTMLResources is switched back
		// to the zip path below.
		boolean folioInstantViewable = getPart().getFolio()
				.isInstantViewable();

		// HTMLResources are always downloaded progressively.
		if(folioInstantViewable) {
			if(_part.getId().contentEquals("HTMLResources")) {
				DpsLog.d(DpsLogCategory.INSTANTVIEWING, "HTMLResources. "
						+ "Progressive download HTMLResources");
				folioInstantViewable = false;
			}
		}

		// Only a false return leads to the fallback. Exceptions from doInstantViewing propagate
		// out of doWork.
		if (folioInstantViewable) {
			// if the article is not instant viewable,
			// we need to fall back to progressive download for that article
			if (!doInstantViewing()) {
				DpsLog.e(DpsLogCategory.INSTANTVIEWING,
						"Article cannot instant view," +
								" falling back to progressive. Article = %s",
						_part.getServerId());

				doProgressiveDownload();
			}
		} else {
			doProgressiveDownload();
		}

	}

	private void doProgressiveDownload() throws Throwable {
		long start = System.currentTimeMillis();

		{
			// An existing temp file means an earlier run was interrupted. Its length becomes the
			// offset to resume from.
			if (_part.getTempFile(_key).exists()) {
				_bytesDownloaded = (int) _part.getTempFile(_key).length();
			}

			// The download is skipped only when the temp file already holds the full size.
			// Example: if _contentLength is 0, the temp file has 4000 bytes and the download size
			// is 4000, the code goes straight to validation. A download size of -1 always
			// downloads.
			if (_contentLength == 0 || _bytesDownloaded < _contentLength) {
				if (_part.getDownloadSize() == -1
						|| _bytesDownloaded < _part.getDownloadSize()) {
					try {
						download();
					} catch (DistributionException de) {
						// HTTP 416 (range not satisfiable) is returned when the requested offset
						// is at or past the end, meaning the temp file is already complete. It is
						// swallowed so validate decides whether the file is good.
						if (de.getResponseCode() != 416) {
							throw de;
						}
					}
				}
			}
		}

		DpsLog.v(DpsLogCategory.DOWNLOAD, "%s Down: %sms", _part.getId(),
				System.currentTimeMillis() - start);
		start = System.currentTimeMillis();

		{
			try {
				// If no MD5 implementation exists, the problem is logged as a warning and
				// extraction proceeds without a check.
				validate();
			} catch (NoSuchAlgorithmException e) {
				DpsLog.w(DpsLogCategory.DOWNLOAD, e);
			}
		}

		DpsLog.v(DpsLogCategory.DOWNLOAD, "%s Val: %sms", _part.getId(),
				System.currentTimeMillis() - start);
		start = System.currentTimeMillis();

		{
			extract();
		}

		DpsLog.v(DpsLogCategory.DOWNLOAD, "%s Extr: %sms", _part.getId(),
				System.currentTimeMillis() - start);
		start = System.currentTimeMillis();

		// Setting all three counters to the total makes isFinal true, so this update bypasses the
		// throttle.
		long totalBytes = _part.getDownloadSize();

		Progress progress = new Progress(_part);
		progress._bytesDownloaded = totalBytes;
		progress._bytesValidated = totalBytes;
		progress._bytesExtracted = totalBytes;
		updateProgress(progress);

		// The part is marked installed only after extraction succeeds, and the temp file is
		// removed only after that.
		_part.setInstalled(_key, true);

		deleteTempFiles();
	}

	@Override
	public Progress getProgress() {
		// Created lazily under the lock, so concurrent callers share one Progress seeded from the
		// temp file length.
		synchronized (_progressLock) {
			if (super.getProgress() == null) {
				resetProgress();
				super.getProgress()._content = _part;
			}

			return super.getProgress();
		}
	}

	@Override
	protected void cleanUp() {
		// Any end state other than FAILED undoes the version set in doWork and drops the temp
		// file. A failed run leaves both in place.
		if (!getState().equals(OperationState.FAILED)) {
			_part.setInstalledVersion(_key, -1);
			deleteTempFiles();
		}
	}

	/**
	 * Establish a connection to the server and handles the content type check
	 * and the byte range request. This method should be called before a call to
	 * getInputStream is made.
	 * 
	 * @return the HttpURLConnection in a connected state
	 * @throws DistributionException
	 *             if the response code is not good
	 * @throws IOException
	 *             if the connection could not be established.
	 */
	private HttpURLConnection establishConnection()
			throws DistributionException, IOException {
		// If an earlier response showed no range support, the request starts again from byte 0.
		if (!_serverSupportsRange) {
			_bytesDownloaded = 0;
		}

		// The current offset is passed as the start of the range request.
		HttpURLConnection connection = _distributionService
				.getConnectionForPartDownload(_part, _bytesDownloaded);

		connection.connect();

		int responseCode = connection.getResponseCode();

		if (!HttpUtils.isHttpSuccessful(responseCode)) {
			throw new DistributionException(
					ViewerExceptionCode.BAD_RESPONSE, "Failed to download "
							+ _part, null, connection.getURL(), responseCode);
		}

		String contentType = connection.getContentType();

		// A substring match lets content types with extra parameters pass. Any other type is
		// rejected before any body bytes are read.
		if (contentType.contains("application/vnd.adobe.article+zip")
				|| contentType.contains("application/vnd.adobe.folio+zip")) {
			// accept
		} else {
			throw new DistributionException(
					ViewerExceptionCode.UNEXPECTED_CONTENT_TYPE,
					"Failed to download " + _part
							+ " because contentType was: "
							+ connection.getContentType(), null,
					connection.getURL(), responseCode);
		}

		// HttpURLConnection reports -1 when the server sends no length.
		_contentLength = connection.getContentLength();

		_serverSupportsRange = HttpUtils.canSupportRange(responseCode);

		// If the server ignores the range, the offset is reset to 0. download then opens the temp
		// file in truncate mode instead of appending.
		if (!_serverSupportsRange && _bytesDownloaded != 0) {
			_bytesDownloaded = 0;
		}

		return connection;
	}

	/**
	 * Download the part.
	 */
	private void download() throws DistributionException, PartDownloadException {

		HttpURLConnection connection = null;
		InputStream inputStream = null;
		OutputStream outputStream = null;

		try {
			try {
				connection = establishConnection();

				inputStream = connection.getInputStream();

				try {
					// Example: offset 4000 with range support appends to the 4000 bytes already on
					// disk. Without range support, establishConnection has already reset the
					// offset to 0, so the file is truncated.
					if (_bytesDownloaded > 0) {
						outputStream = _streamFactory
								.createFileOutputStream(
										_part.getTempFile(_key), true);
					} else {
						outputStream = _streamFactory
								.createFileOutputStream(
										_part.getTempFile(_key), false);
					}
				} catch (IOException e) {
					throw new PartDownloadException(
							ViewerExceptionCode.INTERNAL_FILESYSTEM_EXCEPTION,
							"There was a problem opening the temp file for download of "
									+ _part, e);
				}
			} catch (IOException e) {
				// Any IOException from connecting or reading the response is reported as a network
				// failure. Failures to open the temp file are caught by the inner catch first.
				throw new PartDownloadException(
						ViewerExceptionCode.NETWORK_UNAVAILABLE,
						"There was a problem establishing a connection to the server "
								+ "for download of " + _part, e);
			}

			byte[] chunk = new byte[10240];

			int read = 0;
			while (true) {
				try {
					read = inputStream.read(chunk);
				} catch (IOException e) {
					throw new PartDownloadException(
							ViewerExceptionCode.NETWORK_UNAVAILABLE,
							"Failed during download of " + _part, e);
				}
				if (read == -1) {
					break;
				}

				try {
					outputStream.write(chunk, 0, read);
				} catch (IOException e) {
					throw new PartDownloadException(
							ViewerExceptionCode.INTERNAL_FILESYSTEM_EXCEPTION,
							"Failed during writing of downloaded content from "
									+ _part, e);
				}

				// The counter advances only after a successful write, so it always matches the
				// bytes on disk that a reconnect resumes from.
				_bytesDownloaded += read;

				// TODO Could generate too much traffic (e.g. ipc calls for ui
				// updates)
				Progress progress = getProgress() != null ? getProgress()
						: new Progress(_part);
				updateProgress(progress.update(Long.valueOf(_bytesDownloaded),
						null, null));

				// Check for cancel/pause between chunks. From here, we have
				// three possible states:
				//
				// 1) no interruption of any kind
				// 2) cancel (total stop)
				// 3) pause (resume possible, reconnecting from the last
				// written byte)
				//

				synchronized (this) {
					// The check runs once per 10 KiB chunk, so a pause or cancel takes effect
					// within one chunk.
					if (wasInterrupted()) {
						try {
							inputStream.close();
							connection.disconnect();

							// _bytesDownloaded is not cleared here. establishConnection resets it
							// to 0 on reconnect because _serverSupportsRange is false.
							if (!_serverSupportsRange) {
								// Without range support the download starts
								// again from zero on resume.
								outputStream.close();
								outputStream = _streamFactory
										.createFileOutputStream(
												_part.getTempFile(_key), false);
							}
						} catch (IOException e) {
							// Ignored: the operation has already been
							// interrupted and the connection is re-established
							// on resume.
						}

						// A pause blocks this thread. If the wait is interrupted, the outcome is
						// cancellation when isCancelled is true and suspension otherwise.
						if (isPaused()) {
							try {
								waitForResume();
							} catch (InterruptedException e) {
								// If the wait was interrupted,
								// bail and recheck for cancel
								if (isCancelled()) {
									// cleanUp runs before throwing, so the installed version is
									// reset and the temp file deleted on cancellation.
									cleanUp();
									throw new CancellationException();
								} else {
									throw new SuspensionException();
								}
							}

							try {
								// The reconnect uses the current offset. The loop then keeps
								// writing to the same output stream, which is either still
								// appending or was reopened in truncate mode above.
								connection = establishConnection();
								inputStream = connection.getInputStream();
							} catch (IOException e) {
								throw new PartDownloadException(
										ViewerExceptionCode.NETWORK_UNAVAILABLE,
										"There was a problem establishing a connection to the server "
												+ "for download of " + _part, e);
							}

						} else if (isCancelled()) {
							cleanUp();
							throw new CancellationException();
						} else {
							// An interruption that is neither a pause nor a cancel ends the
							// operation as suspended.
							throw new SuspensionException();
						}
					}
				}
			}

			// Send a final download update in case the throttled updates
			// skipped the last one.
			if (getProgress() != null && getProgress()._bytesDownloaded < getProgress()._totalBytes
					&& !isCancelled() && !isSuspended()) {
				// Brings the downloaded count to the total in case throttling or a short content
				// length left it below.
				updateProgress(getProgress().update(Long.valueOf(getProgress()._totalBytes),
						null, null));
			}

		} finally {
			// Streams and the connection are closed on every exit path, including the cancellation
			// and suspension exceptions.
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
				}
			}

			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}

			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Validate the part in the temp storage by comparing MD5 message digests.
	 */
	private void validate() throws NoSuchAlgorithmException,
			PartDownloadException, InterruptedException {
		// Streams the whole temp file through an MD5 digest, checking for interruption after each
		// non-empty chunk.
		MessageDigest digest = _streamFactory.getMD5Digest();
		InputStream inputStream = null;

		try {
			try {
				File tempFile = _part.getTempFile(_key);
				inputStream = _streamFactory.createFileInputStream(tempFile);
			} catch (IOException e) {
				throw new PartDownloadException(
						ViewerExceptionCode.INTERNAL_FILESYSTEM_EXCEPTION,
						"There was a problem accessing the local temp file for "
								+ _part, e);
			}

			byte[] chunk = new byte[10240];
			int read = 0;
			while (true) {
				try {
					read = inputStream.read(chunk);
					if (read > 0) {
						digest.update(chunk, 0, read);
						checkForInterruption();
					}
					if (read != -1) {
						// keep reading
					} else {
						break;
					}
				} catch (IOException e) {
					throw new PartDownloadException(
							ViewerExceptionCode.INTERNAL_FILESYSTEM_EXCEPTION,
							"There was a problem accessing the local temp file for "
									+ _part, e);
				}
			}

		} finally {
			// Runs in finally, so the validated counter jumps to the total even when reading
			// fails.
			if (getProgress()._bytesValidated < getProgress()._totalBytes) {
				updateProgress(getProgress().update(null,
						Long.valueOf(getProgress()._totalBytes), null));
			}

			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		}

		byte messageDigest[] = digest.digest();
		digest.reset();

		StringBuilder md5 = new StringBuilder(2 * messageDigest.length);

		// Each byte becomes two lowercase hex digits, so a 16-byte MD5 gives 32 characters; for
		// example, byte 0x0a becomes "0a".
		Formatter formatter = new Formatter(md5);
		for (byte b : messageDigest) {
			formatter.format("%02x", b);
		}

		String resultMD5 = md5.toString();
		formatter.close();

		// Staging folios skip the comparison, so their temp file is extracted whatever its
		// content.
		if (!_part.getFolio().isStage()
				&& !resultMD5.equals(_part.getMd5())) {
			// Go ahead and remove this problem file from temp.
			try {
				_part.getTempFile(_key).delete();
			} catch (IOException e) {
			}

			throw new PartDownloadException(ViewerExceptionCode.INVALID_MD5,
					"MD5 check failed for " + _part.getId());
		}
	}

	/**
	 * Instant viewing: download the manifest, then the TOC thumbnail and the
	 * browse thumbnails of the portrait and landscape tiles.
	 * Returns false if the article is not instant viewable, true if successful.
	 */
	private boolean doInstantViewing() throws Throwable {

		// The manifest is saved as Folio.xml in the part's root, the same name the zip path
		// extracts.
		File rootDirectory = getPart().getRoot();
		String fileFolio = rootDirectory.getAbsolutePath() + File.separator + "Folio.xml";
		ArticleDescriptor descriptor;
		boolean isSuccessful = false;
		File manifestFolio = null;

		String articleId = getPart().getServerId();
		String articleVersion = String.valueOf(getPart().getCurrentServerVersion());

		DpsLog.d(DpsLogCategory.INSTANTVIEWING, "**Low Res download article = %s",
				articleId);

		try {
			// download the manifest first
			ContentProviderLocationReponse response =
			_instantViewingUtils.downloadManifest(articleId, articleVersion,
					fileFolio);

			// Returning false makes doWork fall back to the progressive download.
			if (!response.getInstantViewable()) {
				return false;
			}

			// read file
			manifestFolio = new File(fileFolio);
			InputStream inputStream =
					_streamFactory.createFileInputStream(manifestFolio);
			boolean isRightBinding = getPart().getFolio().isRightBinding();

			// Post-processing takes the binding direction, which is also passed to the reader.
			_articleCacheUtilities.postProcessManifestFile(manifestFolio,
					rootDirectory, isRightBinding);

			descriptor =
					_folioXmlReader.readArticleFolioXml(inputStream, rootDirectory,
							isRightBinding);


			if (descriptor.tocThumbnail != null) {
				Uri uri = Uri.parse(descriptor.tocThumbnail);
				// The image id is the path relative to the root. Example: with root /r/a and
				// thumbnail /r/a/img/t.png, the split gives "" and "img/t.png", so the id is
				// img/t.png. A thumbnail outside the root gives one token and is skipped.
				String[] tok = descriptor.tocThumbnail.split
						(getPart().getRoot().getAbsolutePath() + "/");

				String imageId = null;
				if(tok.length > 1) {
					imageId = tok[1];
				}

				// A missing asset base or id skips the TOC thumbnail without failing the
				// operation.
				if (response.getAssetBase() != null && imageId != null) {
					_instantViewingUtils.partDownloadAsset(uri.getPath(),
							response.getAssetBase(), imageId
					);
				}
			}

			//download portrait thumbs
			if (descriptor.portraitTiles != null) {
				// Checked per tile so a pause or cancel is noticed between thumbnail requests.
				for (Tile tile : descriptor.portraitTiles) {

					checkForInterruption();

					if (tile.browseThumbnail != null) {
						if (tile.browseThumbnail.uri != null) {
							String imageUri = tile.browseThumbnail.uri.getPath();

							String[] tok
									= imageUri.split(getPart().getRoot().
									getAbsolutePath() + "/");

							String imageId =
									(tok.length > 1 ? tok[1] : null);

							if (response.getAssetBase() != null && imageId != null) {
								_instantViewingUtils.partDownloadAsset(
										imageUri, response.getAssetBase(),
										imageId
								);
							}
						}
					}
				}
			}
			//download landscape thumbs 
			if(descriptor.landscapeTiles != null) {
				// Same handling as the portrait tiles, in a separate loop after them.
				for(Tile tile: descriptor.landscapeTiles) {

					checkForInterruption();

					if(tile.browseThumbnail != null) {
						if(tile.browseThumbnail.uri != null) {
							String imageUri = tile.browseThumbnail.uri.getPath();

							String[] tok
									= imageUri.split(getPart().getRoot().
									getAbsolutePath() + "/");

							String imageId =
									(tok.length > 1 ? tok[1] : null);

							if (response.getAssetBase() != null && imageId != null) {
								_instantViewingUtils.partDownloadAsset(
										imageUri, response.getAssetBase(),
										imageId
								);
							}
						}
					}
				}
			}

			// declare ready.
			getPart().setReadyToBeParsed(true);

			// Reached only after every requested thumbnail returned without an exception.
			isSuccessful = true;

		} catch(Throwable t) {
			// Any failure marks the part unparseable, resets its installed version, deletes the
			// manifest and rethrows. No progressive fallback happens on this path.
			DpsLog.e(DpsLogCategory.INSTANTVIEWING, t, "Instant viewing part " +
					"download failure. Article = %s", _part.getServerId());

			getPart().setReadyToBeParsed(false);
			_part.setInstalledVersion(_key, -1);

			if(manifestFolio == null) {
				manifestFolio = new File(fileFolio);
			}

			if (manifestFolio.exists()) {
				manifestFolio.delete();
			}
			throw t;
		}

		// Always true here, because the not-instant-viewable case returns before this point.
		return isSuccessful;
	}

	/**
	 * Extract the part in the temp storage to the production location.
	 */
	private void extract() throws PartDownloadException, InterruptedException {
		StreamFactory.MonitoredInputStream inputStream = null;
		OutputStream outputStream = null;
		ZipInputStream zipStream = null;

		try {
			ZipEntry zipEntry = null;

			try {
				inputStream = _streamFactory.createMonitoredFileInputStream(
						_part.getTempFile(_key), 10240);

				zipStream = _streamFactory.createZipInputStream(inputStream);

				byte[] chunk = new byte[10240];

				while ((zipEntry = zipStream.getNextEntry()) != null) {
					String entryName = zipEntry.getName();
					// The Folio.xml match ignores case. Only the handling of the closed stream
					// after writing differs for it.
					boolean isFolioXml = entryName
							.equalsIgnoreCase("Folio.xml");

					checkForInterruption();

					File extractFile = _fileUtils.createFile(_part.getRoot()
							.getAbsolutePath() + File.separator + entryName);

					// Entries whose canonical path leaves the root, such as "../x", raise a
					// ZipException. That exception is reported as EXTRACTION_EXCEPTION.
					if (!isInsideDirectory(extractFile, _part.getRoot())) {
						throw new ZipException("Entry " + entryName
								+ " lies outside of the extraction folder");
					}

					if (!zipEntry.isDirectory()) {
						// Make sure the destination directory of the file
						// exists.
						extractFile.getParentFile().mkdirs();

						// Any existing file is deleted before writing, so the output always starts
						// empty.
						extractFile.delete();

						try {
							outputStream = _streamFactory
									.createFileOutputStream(extractFile, false,
											chunk.length);
						} catch (IOException e) {
							throw new PartDownloadException(
									ViewerExceptionCode.SD_FILESYSTEM_ERROR,
									"Problem writing " + _part
											+ " to SD storage location.", e);
						}

						checkForInterruption();

						while (true) {
							int read = zipStream.read(chunk);
							if (read == -1) {
								break;
							}
							try {
								outputStream.write(chunk, 0, read);
							} catch (IOException e) {
								throw new PartDownloadException(
										ViewerExceptionCode.SD_FILESYSTEM_ERROR,
										"There was a problem writing " + _part
												+ " to SD storage.", e);
							}

							checkForInterruption();
						}

						// Closing Folio.xml swallows errors. A failed close for any other entry
						// propagates as an IOException and becomes SD_FILESYSTEM_ERROR.
						if (isFolioXml) {
							try {
								outputStream.close();
								outputStream = null;
							} catch (IOException e) {
							}
						}

						if (outputStream != null) {
							outputStream.close();
						}

					} else {
						// Directory entries only create folders. Files also create their parent
						// folders, so entry order does not matter.
						if (!extractFile.exists()) {
							extractFile.mkdirs();
						}
					}

					zipStream.closeEntry();
				}

				// Nulling after the normal close stops the finally block from closing it again.
				zipStream.close();
				zipStream = null;

				inputStream.close();
				inputStream = null;
			} catch (ZipException e) {
				throw new PartDownloadException(
						ViewerExceptionCode.EXTRACTION_EXCEPTION,
						"There was a problem extracting " + _part, e);
			} catch (IOException e) {
				throw new PartDownloadException(
						ViewerExceptionCode.SD_FILESYSTEM_ERROR,
						"There was a problem extracting " + _part, e);
			}
		} finally {
			if (zipStream != null) {
				try {
					zipStream.close();
					zipStream = null;
				} catch (IOException e) {
				}
			}

			if (outputStream != null) {
				try {
					outputStream.close();
					outputStream = null;
				} catch (IOException e) {
				}
			}

			if (inputStream != null) {
				try {
					inputStream.close();
					inputStream = null;
				} catch (IOException e) {
				}
			}

			// In finally, the extracted counter is forced to the total, which makes the Progress
			// final.
			if (getProgress()._bytesExtracted < getProgress()._totalBytes) {
				updateProgress(getProgress().update(null, null,
						Long.valueOf(getProgress()._totalBytes)));
			}
		}
	}

	/**
	 * @return whether the file lies within the given directory.
	 */
	private static boolean isInsideDirectory(File file, File directory)
			throws IOException {
		// Canonical paths resolve ".." and symbolic links before comparing.
		String directoryPath = directory.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// The trailing separator prevents a prefix match on a sibling. For example, /root/ab does
		// not count as inside /root/a.
		String prefix = directoryPath.endsWith(File.separator) ? directoryPath
				: directoryPath + File.separator;
		return filePath.equals(directoryPath) || filePath.startsWith(prefix);
	}

	/**
	 * Delete the temporary files related to the part's download.
	 */
	private void deleteTempFiles() {
		// A failed delete is only logged, so callers are never stopped by cleanup.
		try {
			_part.getTempFile(_key).delete();
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.DOWNLOAD, e);
		}
	}

	/**
	 * Hard reset of values in the progress, based on the size of the temp
	 * file.
	 */
	private void resetProgress() {
		// Downloaded is seeded from the temp file length, since those bytes survive. Validated and
		// extracted restart at 0 because those phases always run again in full. If the temp file
		// cannot be obtained, no progress is set.
		File tempFile = null;

		try {
			tempFile = _part.getTempFile(_key);
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.DOWNLOAD,
					"There was a problem reading the temp progress file for "
							+ "this foliodownload: [%s]", this, e);
		}

		if (tempFile != null) {
			Progress progress = new Progress(_part);

			progress._bytesDownloaded = tempFile.length();
			progress._bytesValidated = 0;
			progress._bytesExtracted = 0;

			setProgress(progress);
		}
	}
}
