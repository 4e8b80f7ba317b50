package com.syvatro.staug.instantviewing;

import android.net.Uri;

import com.syvatro.staug.configuration.SettingsService;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.folioview.model.FolioViewModel;
import com.syvatro.staug.model.Folio;
import com.syvatro.staug.utils.HttpUtils;
import com.syvatro.staug.utils.UriUtils;
import com.syvatro.staug.utils.concurrent.BackgroundExecutor;
import com.syvatro.staug.utils.concurrent.ThreadUtils;
import com.syvatro.staug.utils.factories.StreamFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Singleton holding the download helpers for instant viewing; collaborators arrive by field
 * injection after construction, so no field is usable inside the constructor.
 */
@Singleton
public class InstantViewingUtils
{
	@Inject
	FolioViewModel _folioModel;
	@Inject
	SettingsService _settingsService;
	@Inject
	StreamFactory _streamFactory;
	@Inject
	BackgroundExecutor _backgroundExecutor;
	@Inject
	HttpUtils _httpUtils;
	@Inject
	ThreadUtils _threadUtils;
	/**
	 * Accept header asking the service for the raster form of the article manifest.
	 */
	private static String AcceptTypesXml = "application/vnd.adobe.article+xml;types='raster'";
	
	@Inject
	public InstantViewingUtils()
	{
	}
	
	/**
	 * Download the manifest file for InstantViewing.  This function
	 * will optionally save the file to the 'outputFile' if it's not
	 * null.  This file will be removed from the filesystem if it already existed.
	 * @param productId Product Id
	 * @param productRev Product Revision
	 * @param outputFile Optional output file to save the manifest to.
	 * @return Outcome of the download.
	 * @throws IOException Exceptions not handled during save.
	 */
	public ContentProviderLocationReponse downloadManifest
	(
		String productId,
		String productRev,
		String outputFile
	)
		throws IOException
	{
		InputStream inputStream = null;
		HttpURLConnection urlConnection = null;
		ContentProviderLocationReponse result = new ContentProviderLocationReponse();
		File manifestFile = null;
		
		try
		{
			// Any existing manifest is deleted before the download, so a failed or unsuccessful
			// request leaves no file rather than a stale one.
			if (outputFile != null)
			{
				manifestFile = new File(outputFile);
				if (manifestFile.exists())
				{
					manifestFile.delete();
				}
			}

			String explodedServiceUrl = _settingsService.getString("Endpoints/ExplodedContentService");
			// Without a configured service endpoint the result keeps its defaults and no request
			// is made.
			if (explodedServiceUrl == null || explodedServiceUrl.length() <= 0)
			{
				return result;
			}

			// Build base url for accessing the exploded content service.
			String endpoint = UriUtils.combinePathParts(explodedServiceUrl, "articles/");
			// Example: endpoint ".../articles/", id "abc", rev "3" gives
			// ".../articles/abc;version=3".
			String baseUrl = endpoint + productId + ";version=" + productRev;

			// Add resources path info.
			String articleAssetPath = baseUrl + "/resources/article";
			urlConnection = _httpUtils.createConnection(articleAssetPath, null);
			if (urlConnection != null)
			{
				urlConnection.setRequestProperty("Accept", AcceptTypesXml);
				urlConnection.connect();
				int responseCode = urlConnection.getResponseCode();
				if (HttpUtils.isHttpSuccessful(responseCode))
				{
					// The body is read only when a file to save into was given; the success status
					// alone marks the product as instant viewable.
					if (manifestFile != null)
					{
						inputStream = urlConnection.getInputStream();
						blockSaveAsset(inputStream, manifestFile);
					}

					result.setInstantViewable(true);
					result.setFolioLocation(articleAssetPath);
				}
			}
		}
		finally
		{
			if (inputStream != null)
			{
				inputStream.close();
			}

			if (urlConnection != null)
			{
				urlConnection.disconnect();
			}
		}

		return result;
	}

	/**
	 * Returns the whole response body, or null when no connection was made, the status was not
	 * successful or no stream came back; read errors propagate to the caller.
	 */
	public byte[] getArticleAssetForByteArray
	(
		String fileUrl
	)
		throws IOException
	{
		HttpURLConnection urlConnection = null;
		InputStream responseStream = null;
		ByteArrayOutputStream byteArrayOuputStream = null;
		byte[] result = null;
		
		try
		{
			urlConnection = _httpUtils.createConnection(fileUrl, null);
			if (urlConnection != null)
			{
				urlConnection.connect();
				int responseCode = urlConnection.getResponseCode();
				if (HttpUtils.isHttpSuccessful(responseCode))
				{
					responseStream = urlConnection.getInputStream();
					
					if (responseStream != null)
					{
						byteArrayOuputStream = new ByteArrayOutputStream();
						// Create a buffer.  Use a larger size to avoid having to loop.
						byte[] buffer = new byte[100 * 1024];
						int bytesRead = 0;
						
						while ((bytesRead = responseStream.read(buffer)) != -1)
						{
							byteArrayOuputStream.write(buffer, 0, bytesRead);
						}						
					}
				}
			}
		}
		finally
		{
			if (responseStream != null)
			{
				try
				{
					responseStream.close();
				}
				catch (IOException ex)
				{
					DpsLog.e(DpsLogCategory.INSTANTVIEWING, ex, "getArticleAssetForByteArray failed");
				}
			}
			
			if (urlConnection != null)
			{
				urlConnection.disconnect();
			}
		}
		
		// Built after the finally block, so the bytes are returned even though the connection is
		// already closed.
		if (byteArrayOuputStream != null)
		{
			result = byteArrayOuputStream.toByteArray();
		}
		
		return result;
	}

	/**
	 * Get the on demand asset uri for download.
	 * @param filePath The local file path of the asset we want to download.
	 * @return the uri for accessing the asset.
	 */
	public String getOnDemandDownloadUriAsset(String filePath)
	{
		// Null when there is no folio model or no current folio.
		if (_folioModel == null || _folioModel.getCurrentFolio() == null)
		{
			return null;
		}

		return _folioModel.getCurrentFolio().getInstantViewingPath(filePath);
	}

	/**
	 * Given an asset uri, return a remote uri based on what is available locally or remotely.
	 * @param assetUri The asset Uri.
	 * @return Uri resolved to a remote uri if necessary.
	 */
	public Uri getRemoteUriIfNecessary(Uri assetUri)
	{
		// What we want out of this function is an absolute path (http://... or file://...)
		// If the file has not been downloaded to a local file, then we need
		// to provide the path where we need to download the file to.  If the file
		// has been previously downloaded, we will just use the absolute file path.
		if (_folioModel != null && _folioModel.getCurrentFolio() != null &&
			_folioModel.getCurrentFolio().isInstantViewable() &&
			"file".equalsIgnoreCase(assetUri.getScheme()))
		{
			String filePath = assetUri.getPath();
			File file = new File(filePath);
			if (!file.exists())
			{
				String uriPath = getOnDemandDownloadUriAsset(filePath);
				if (uriPath != null)
				{
					assetUri = Uri.parse(uriPath);
				}
			}
		}

		return assetUri;
	}
	
	
	public byte[] onDemandDownloadRasterAsset(String filePath)
	{
		byte[] result = null;
		
		// Refuses to run on the main thread because the download below blocks on the network.
		if (_threadUtils.isMainThread())
		{
			DpsLog.e(DpsLogCategory.INSTANTVIEWING, "onDemandDownloadRasterAsset: Cannot be called from Main thread!");
			return result;
		}

		final File resource = new File(filePath);
		if (_folioModel != null && _folioModel.getCurrentFolio() != null)
		{
			String uriPath = getOnDemandDownloadUriAsset(filePath);
			if (uriPath != null)
			{
				try
				{
					// The bytes are returned at once while the file write happens later on the
					// background executor, so callers do not wait for the disk.
					final byte[] buffer = getArticleAssetForByteArray(uriPath);
					if (buffer != null)
					{
						_backgroundExecutor.execute(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									saveAsset(buffer, resource);
								}
								catch (IOException e)
								{
									// Remove the failed save so that we don't leave behind an invalid file.
									DpsLog.e(DpsLogCategory.INSTANTVIEWING, "onDemandDownloadRasterAsset: saveAsset failed %s", e);
									// A partly written file is removed so a later existence check
									// does not treat it as downloaded.
									if (resource.exists())
									{
										resource.delete();
									}
								}
							}
						});
					}

					result = buffer;
				}
				catch (IOException ex)
				{
					DpsLog.e(DpsLogCategory.INSTANTVIEWING, ex, "onDemandDownloadRasterAsset failed");
					// Clears any file at the target path after a failed download.
					if (resource.exists())
					{
						resource.delete();
					}
				}
			}
		}

		return result;
	}
	
	/**
	 * Downloads a file and saves it to a local location.
	 * @return The size of the saved file, 0 if it already existed, -1 on failure.
	 */
	public long backgroundDownloadAsset(Folio folio, String filePath)
	{
		File outputFile = new File(filePath);
		
		// Existence is checked before the download because blockSaveAsset creates the file.
		boolean isCached = outputFile.exists();
		long result = isCached ? 0 : -1;
		HttpURLConnection urlConnection = null;
		InputStream inputStream = null;
		
		String fileUrl = folio.getInstantViewingPath(filePath);
		if (fileUrl != null && !isCached)
		{
			try
			{
				urlConnection = _httpUtils.createConnection(fileUrl, null);
				if (urlConnection != null)
				{
					urlConnection.connect();
					int responseCode = urlConnection.getResponseCode();
					
					if (HttpUtils.isHttpSuccessful(responseCode))
					{
						inputStream = urlConnection.getInputStream();
						// Only a file that is not there yet is downloaded, so the append mode
						// always starts from an empty file.
						result = blockSaveAsset(inputStream, outputFile);
					}
				}						
			}
			catch (IOException ex)
			{
				DpsLog.e(DpsLogCategory.INSTANTVIEWING, ex, "backgroundDownloadAsset failed");
				if (outputFile.exists())
				{
					outputFile.delete();
				}
			}
			finally
			{
				if (inputStream != null)
				{
					try
					{
						inputStream.close();
					}
					catch (IOException e)
					{
						DpsLog.e(DpsLogCategory.INSTANTVIEWING, e);
					}
				}
				if (urlConnection != null)
				{
					urlConnection.disconnect();
				}
			}
		}
		return result;
	}
	
	/**
	 * Download a part to the output path if it doesn't exist yet.
	 * @throws IOException 
	 */
	public long partDownloadAsset(String outputPath, String baseUrl, String downloadPath)
			throws IOException
	{
		long result = 0;
		File outputFile = new File(outputPath);
		// Existing files are skipped and return 0, as do calls with a null base url or path.
		if (!outputFile.exists() && baseUrl != null && downloadPath != null)
		{
			HttpURLConnection urlConnection = null;
			InputStream inputStream = null;
			
			try
			{
				// Each path segment is encoded on its own so the slashes between them stay
				// literal.
				String fileUrl = baseUrl + "/" + urlEncodeParts(downloadPath, 0);
				urlConnection = _httpUtils.createConnection(fileUrl, null);
				if (urlConnection != null)
				{
					urlConnection.connect();
					int responseCode = urlConnection.getResponseCode();
					
					if (HttpUtils.isHttpSuccessful(responseCode))
					{
						inputStream = urlConnection.getInputStream();
						result = blockSaveAsset(inputStream, outputFile);
					}
				}
			}
			catch (IOException ex)
			{
				DpsLog.e(DpsLogCategory.INSTANTVIEWING, ex, "partDownloadAsset failed");
				if (outputFile.exists())
				{
					outputFile.delete();
				}
				// The partial file is removed before rethrowing, so a retry downloads it afresh.
				throw ex;
			}
			finally
			{
				if (inputStream != null)
				{
					try
					{
						inputStream.close();
					}
					catch (IOException ex)
					{
						DpsLog.e(DpsLogCategory.INSTANTVIEWING, ex);
					}
				}
				if (urlConnection != null)
				{
					urlConnection.disconnect();
				}
			}
		}
		return result;
	}
	
	public String urlEncodeParts(String path, int startPathIndex)
	{
		// Negative start indexes are treated as 0; an index past the last segment yields an empty
		// string. Example: "a b/c.png", 0 gives "a%20b/c.png".
		startPathIndex = Math.max(0, startPathIndex);
		String[] pathParts = path.split("/");
		StringBuilder sb = new StringBuilder();
		if (startPathIndex < pathParts.length)
		{
			sb.append(urlEncode(pathParts[startPathIndex]));
			for (int i = startPathIndex + 1; i < pathParts.length; i++)
			{
				sb.append("/");
				sb.append(urlEncode(pathParts[i]));
			}
		}
		return sb.toString();
	}
	
	private String urlEncode(String data)
	{
		String result = data;
		try
		{
			// URLEncoder encodes spaces as "+", which is form encoding; path segments need "%20".
			result = URLEncoder.encode(data, "UTF-8").replaceAll("\\+", "%20");
		}
		catch (UnsupportedEncodingException e)
		{
		}
		return result;
	}

	/**
	 * Save the downloaded asset to a resource path.
	 * @param data Asset bytes.
	 * @param resource Resource path.
	 * @return Size of the resource.
	 * @throws IOException Handle by caller.
	 */
	protected long saveAsset(byte[] data, File resource)
			throws IOException
	{
		OutputStream fileOutputStream = null;
		long fileSize = -1;
		
		try
		{
			if (data != null)
			{
				File resourceDir = resource.getParentFile();
				// A path with no parent directory writes nothing and returns -1.
				if (resourceDir != null)
				{
					resourceDir.mkdirs();						
					resource.createNewFile();
					// Opened without append, so existing content is replaced.
					fileOutputStream = _streamFactory.createFileOutputStream(resource, false);							
					fileOutputStream.write(data);							
				}					
			}
		}
		finally
		{
			if (fileOutputStream != null)
			{
				fileOutputStream.flush();
				fileOutputStream.close();
				fileOutputStream = null;
				// The size is read only after flush and close so it reflects every written byte.
				fileSize = resource.length();
			}
		}
		
		return fileSize;
	}
	
	/**
	 * Save the asset to the resource path.
	 * @param inputStream Input stream.
	 * @param resource Resource path.
	 * @return The size of the resource file, or -1 if nothing was saved.
	 * @throws IOException Caller will handle exception.
	 */
	protected long blockSaveAsset(InputStream inputStream, File resource)
			throws IOException
	{
		OutputStream fileOutputStream = null;
		long fileSize = -1;
		
		try
		{
			if (inputStream != null)
			{						
				File resourceDir = resource.getParentFile();
				if (resourceDir != null)
				{
					resourceDir.mkdirs();						
					resource.createNewFile();
					// Opened in append mode, so bytes are added after any existing content.
					fileOutputStream = _streamFactory.createFileOutputStream(resource, true);							
					int byteCount;
					int blocksize = 100 * 1024;
					byte[] bytes = new byte[blocksize];
					// Stops on 0 as well as -1.
					while ((byteCount = inputStream.read(bytes)) > 0)
					{
						fileOutputStream.write(bytes, 0, byteCount);							
					}	
				}					
			}
		}
		finally
		{
			if (fileOutputStream != null)
			{
				fileOutputStream.flush();
				fileOutputStream.close();
				fileOutputStream = null;
				fileSize = resource.length();
			}
		}
		
		return fileSize;
	}
}
