/*
 * Talks HTTP to a distribution server to do several jobs: list folio descriptors, fetch a single
 * folio, its metadata or its manifest, stream library preview bitmaps, open part-download
 * connections, verify download rights and entitlements, and report completed downloads. Each
 * request builds a name/value list and may add a ticket, then passes it through createQueryParams,
 * which appends the cached device debug parameters, before _httpUtils opens the connection.
 * Response bodies go to DistributionXmlParser, and every connection opened here is disconnected in
 * a finally block. In content-viewer mode requests are authorized by a ticket obtained by signing
 * in with credentials and renewed once it is over five minutes old. The ticket, username and
 * password are cached in fields, persisted in the "DistributionPrefs" shared preferences, and
 * sign-in and logout are announced through the authentication-changed signal.
 */
package com.syvatro.staug.distribution;

import android.content.SharedPreferences;
import android.os.Build;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.ViewerExceptionCode;
import com.syvatro.staug.auth.AuthenticationProvider;
import com.syvatro.staug.configuration.SettingsService;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.entitlement.EntitlementService;
import com.syvatro.staug.entitlement.exceptions.EntitlementException;
import com.syvatro.staug.image.BitmapFactory;
import com.syvatro.staug.image.RefCountedBitmap;
import com.syvatro.staug.library.operation.exceptions.ManifestRetrievalFailedException;
import com.syvatro.staug.library.operation.exceptions.MetadataRetrievalFailedException;
import com.syvatro.staug.model.Folio;
import com.syvatro.staug.model.FolioPart;
import com.syvatro.staug.model.Orientation;
import com.syvatro.staug.model.vo.FolioDescriptor;
import com.syvatro.staug.signal.Signal;
import com.syvatro.staug.signal.SignalFactory;
import com.syvatro.staug.utils.DeviceUtils;
import com.syvatro.staug.utils.HttpUtils;
import com.syvatro.staug.utils.SharedPreferencesFactory;
import com.syvatro.staug.utils.TimeUtils;
import com.syvatro.staug.utils.UriUtils;
import com.google.common.base.Strings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * As a singleton, the cached ticket, its timestamp and the debug parameter list are shared by
 * every injected user of this service.
 */
@Singleton
public class DistributionService implements AuthenticationProvider
{
    /**
     * Result of the folio listing calls. A null return means no HTTP response was obtained at all.
     * An instance with ticketIsExpired set means authorization failed before any request was sent;
     * its responseCode is then 0 and its descriptors are null.
     */
    public static class GetFoliosResponse
    {
        /**
         * Filled only when the status code counts as successful, and null otherwise, so callers
         * must check responseCode before using it.
         */
        public List<FolioDescriptor> descriptors;
        /**
         * The server's Last-Modified header. getFolios can send it back as If-Modified-Since on a
         * later call.
         */
        public String lastModified;
        public int responseCode;

	    /**
	     * Set only when both ticket renewal and re-sign-in with stored credentials failed in
	     * content-viewer mode.
	     */
	    public boolean ticketIsExpired = false;
    }

	@Inject
	DeviceUtils _deviceUtils;

    @Inject
    SettingsService _settingsService;

    @Inject
    EntitlementService _entitlementService;

    @Inject
    HttpUtils _httpUtils;

    @Inject
    BitmapFactory _bitmapFactory;

    @Inject
    TimeUtils _timeUtils;

    @Inject
    SharedPreferencesFactory _sharedPreferencesFactory;

    @Inject
    public DistributionService(SignalFactory signalFactory)
    {
        _authenticationChangedSignal = signalFactory.createSignal();
    }

    /**
     * Built on first use by getDebugParams and reused for every later request.
     */
    private List<NameValuePair> _debugParams = null;
    /**
     * In-memory copy of the persisted ticket. Null means it has not been loaded yet or the user
     * has logged out; getTicket then reads preferences.
     */
    private String _ticket = null;
    private String _username;
    private String _password;
	private SignalFactory.SignalImpl<Boolean> _authenticationChangedSignal = null;
    /**
     * Milliseconds from _timeUtils at the last setTicket call. It starts at 0 and is not updated
     * when getTicket merely loads a stored ticket, so the first renewTicketIfNecessary after
     * process start sees a huge age and renews.
     */
    protected long _ticketTimestamp = 0;

    /**
     * Lists folios for the given dimension with no title filter, excluding disabled and test
     * folios.
     */
    public GetFoliosResponse getFolios(String modifiedDate, String targetDimension)
    {
        return getFolios(modifiedDate, null, targetDimension, false, false);
    }

    public GetFoliosResponse getFolios(String modifiedDate, String folioId, String targetDimension, boolean includeDisabledFolios, boolean includeTestFolios)
    {
    	GetFoliosResponse result = null;

        List<NameValuePair> queryParams = new ArrayList<>();

        // Outside content-viewer mode the account id identifies the caller and no ticket is sent.
        if (!_settingsService.isAdobeContentViewer())
        {
            queryParams.add(new BasicNameValuePair("accountId", _settingsService.getString("AccountId")));
        }
        else
        {
	        // The && short-circuits, so sign-in with stored credentials is tried only when
	        // renewTicketIfNecessary reports failure. If both fail, an error result is returned
	        // without contacting the server.
	        if (!renewTicketIfNecessary() && !authenticate())
	        {
				GetFoliosResponse error = new GetFoliosResponse();
				error.ticketIsExpired = true;
				return error;
	        }

            addTicketParameter(queryParams);
        }

        // The booleans are sent as "true" or "false".
        queryParams.add(new BasicNameValuePair("includeDisabled", String.valueOf(includeDisabledFolios)));
        queryParams.add(new BasicNameValuePair("includeTest", String.valueOf(includeTestFolios)));

        if (folioId != null)
        {
            // A non-null folioId narrows the listing to that magazine title.
            queryParams.add(new BasicNameValuePair("magazineTitle", folioId));
        }

        if (targetDimension != null)
        {
            queryParams.add(new BasicNameValuePair("targetDimension", targetDimension));
        }
        else
        {
            // A null target dimension is sent as "all" rather than being omitted.
            queryParams.add(new BasicNameValuePair("targetDimension", "all"));
        }

        HttpURLConnection connection = null;

        try
        {
            String path = UriUtils.combinePathParts(getDomainPath(false), "/issues");
            connection = _httpUtils.createConnection(path, createQueryParams(queryParams));

            if (connection != null)
            {
				// Read timeout of 2*60*1000 = 120000 ms, which is two minutes.
				connection.setReadTimeout(2*60*1000);

                if (modifiedDate != null)
                {
                    // This makes the request conditional. Whatever status comes back is stored in
                    // result.responseCode for the caller to interpret.
                    connection.setRequestProperty("If-Modified-Since", modifiedDate);
                }

                connection.connect();

                // The result exists only after connect succeeded, so an IOException before this
                // point returns null. A failure while reading or parsing returns this result with
                // its code and Last-Modified set but no descriptors.
                result = new GetFoliosResponse();
                result.responseCode = connection.getResponseCode();
                result.lastModified = connection.getHeaderField("Last-Modified");

                if (HttpUtils.isHttpSuccessful(result.responseCode))
                {
                    result.descriptors = DistributionXmlParser.parseFolioCollectionXml(connection.getInputStream());
                }
            }
        }
        catch (IOException ie)
        {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, ie, "Error while fetching issues list.");
        }
        catch (DistributionParserException e)
        {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }

        return result;
    }

    /*
     * Fetches the descriptor of a single folio by its product id.
     */
    public GetFoliosResponse getFolio(String zipName)
    {
        HttpURLConnection connection = null;

        List<NameValuePair> queryParams = new ArrayList<>();

        if (!_settingsService.isAdobeContentViewer())
        {
            queryParams.add(new BasicNameValuePair("accountId", _settingsService.getString("AccountId")));
        }
        else
        {
	        if (!renewTicketIfNecessary() && !authenticate())
	        {
				GetFoliosResponse error = new GetFoliosResponse();
				error.ticketIsExpired = true;
				return error;
	        }

            addTicketParameter(queryParams);
        }

        // zipName is sent as productId, with every target dimension and any viewer. Unlike
        // getFolios, this request sets no read timeout and no If-Modified-Since header.
        queryParams.add(new BasicNameValuePair("productId", zipName));

        queryParams.add(new BasicNameValuePair("targetDimension", "all"));

        queryParams.add(new BasicNameValuePair("viewer", "any"));

        GetFoliosResponse result = null;

        try
        {
            String path = getDomainPath(false);
            // The "/folios" suffix is appended by plain concatenation, so the configured edge path
            // must not end in a slash.
            connection = _httpUtils.createConnection(path + "/folios", createQueryParams(queryParams));

            if (connection != null)
            {
                connection.connect();

                result = new GetFoliosResponse();
                result.responseCode = connection.getResponseCode();
                result.lastModified = connection.getHeaderField("Last-Modified");

                if (HttpUtils.isHttpSuccessful(result.responseCode))
                {
                    result.descriptors = DistributionXmlParser.parseFolioCollectionXml(connection.getInputStream());
                }
            }
        }
        catch (IOException ie)
        {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, ie, "Error while fetching issues list.");
        }
        catch (DistributionParserException e)
        {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }

        return result;
    }

    /*-----------------------------------------------------------------------------------------------------------------
     * Get library preview image URL for given folio and orientation.
     *-----------------------------------------------------------------------------------------------------------------*/
    public String getLibraryPreviewURL(Folio folio, Orientation orientation)  {

        // Stays empty unless the folio has a positive preview version for the requested
        // orientation. For example, PORTRAIT with portrait version 0 gives a URL ending in
        // "/libraryPreview/portrait/" followed by the query.
        String versionPart = "";

        if ( orientation == Orientation.LANDSCAPE && folio.getLandscapePreviewVersion() > 0 ) {
            versionPart = Integer.toString( folio.getLandscapePreviewVersion() );
        } else if ( orientation == Orientation.PORTRAIT && folio.getPortraitPreviewVersion() > 0 ) {
            versionPart = Integer.toString( folio.getPortraitPreviewVersion() );
        }

        List<NameValuePair> queryParams = new ArrayList<>();

        // The ticket is added only in content-viewer mode while signed in; the debug parameters
        // are appended by createQueryParams in every case.
        addTicketParameter(queryParams);

        String encodedQueryParams = _httpUtils.encodeUrlParameters(createQueryParams(queryParams));

        // The "?" is prefixed only when something was encoded, so an empty query leaves no
        // dangling separator.
        if (!Strings.isNullOrEmpty(encodedQueryParams)) {
            encodedQueryParams = "?" + encodedQueryParams;
        }

        // Example: subpath null, id "abc", LANDSCAPE with version 3 gives the edge path joined
        // with "/issues/abc", then "/libraryPreview/landscape/3?" and the encoded parameters.
        // Locale.US keeps the lowercase orientation name the same whatever the device locale is.
        return UriUtils.combinePathParts(getDomainPath(false), getFolioPathPart(folio)) +
                "/libraryPreview/" + orientation.toString().toLowerCase(Locale.US) + "/" + versionPart + encodedQueryParams;
    }

    public RefCountedBitmap getLibraryPreview(Folio folio, Orientation orientation) throws InterruptedException
    {
        RefCountedBitmap result = null;
        HttpURLConnection connection = null;

        String path = getLibraryPreviewURL(folio, orientation);

        try
        {
            // The URL already carries its query string, so no parameters are passed here.
            connection = _httpUtils.createConnection(path, null);

            if (connection != null)
            {
                // Five-second connect timeout; the read timeout keeps the connection's default.
                connection.setConnectTimeout(5000);

                connection.connect();

                if (HttpUtils.isHttpSuccessful(connection.getResponseCode()))
                {
                    // Copy buffer of 8192 bytes; the body is accumulated in memory before
                    // decoding.
                    byte[] data = new byte[8192];

                    // content length is -1 when the server does not report it
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(Math.max(connection.getContentLength(), 0));

                    InputStream inputStream = null;

                    try
                    {
                        inputStream = connection.getInputStream();

                        int count;

                        while ((count = inputStream.read(data)) != -1)
                        {
                            byteArrayOutputStream.write(data, 0, count);

                            // Checked after each chunk. Thread.interrupted() clears the flag, and
                            // the InterruptedException is not an IOException, so it escapes to the
                            // caller while both finally blocks still close the stream and
                            // disconnect.
                            if (Thread.interrupted())
                            {
                                throw new InterruptedException();
                            }
                        }
                        byteArrayOutputStream.flush();

                        // size() equals the total number of bytes written, so the whole body is
                        // decoded in one go.
                        result = _bitmapFactory.decodeByteArray(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
                    }
                    finally
                    {
                        if (inputStream != null)
                        {
                            try
                            {
                                inputStream.close();
                            }
                            catch (IOException ignored)  { }
                        }
                    }
                }
            }
        }
        catch (IOException ex)
        {
            // I/O failures are logged at verbose level only, and the method returns null.
            DpsLog.v(DpsLogCategory.DISTRIBUTION, ex, "Error while fetching library preview image.");
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }

        return result;
    }

    public boolean verifyDownloadAllowed()
    {
		boolean result = false;

	    // Content-viewer mode skips the server check and always allows downloads.
	    if (_settingsService.isAdobeContentViewer())
	    {
		    return true;
	    }

        List<NameValuePair> queryParams = new ArrayList<>();

        queryParams.add(new BasicNameValuePair("accountId", _settingsService.getString("AccountId")));

        // Checked against the origin endpoint rather than the edge endpoint.
        String path = UriUtils.combinePathParts(getDomainPath(true), "/verifyPurchaseAllowed");

        HttpURLConnection connection = null;

        try
        {
            connection = _httpUtils.createConnection(path, createQueryParams(queryParams));

            if (connection != null)
            {
                connection.connect();

                int responseCode = connection.getResponseCode();

                if (HttpUtils.isHttpSuccessful(responseCode))
                {
                    result = DistributionXmlParser.parseStatusResponse(connection.getInputStream());
                }
                else
                {
                    // The error body is read only for logging. Because createQueryParams appends
                    // to the same list, the logged queryParams include the debug parameters.
                    String responseBody = getStreamAsString(connection.getErrorStream());

                    DpsLog.e(DpsLogCategory.DISTRIBUTION, "Download verification unsuccessful. path: %s, params: %s, response code: %d, response body: %s", path, queryParams, responseCode, responseBody);
                }
            }
        }
        catch (IOException ie)
        {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, ie, "path: %s, params: %s", path, queryParams);
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
		return result;
    }

    /*-----------------------------------------------------------------------------------------------------------------
     * verifyEntitlement()
     * POST with form-encoded params:
     * entitlementTicket = token currently in hand
     * return entitlement response from the distribution server
     *-----------------------------------------------------------------------------------------------------------------*/
    public EntitlementVerificationResponse verifyEntitlement(Folio folio)
    {
        // Throws IllegalArgumentException for a null folio, an empty id, a server version below 1,
        // or a non-free folio without an entitlement type.
        folioValidationEntitlement(folio);

        List<NameValuePair> queryParams = new ArrayList<>();
        List<NameValuePair> formParams = new ArrayList<>();

        if (!_settingsService.isAdobeContentViewer())
        {
            // In either mode the query string carries the debug parameters; outside content-viewer
            // mode it also carries accountId.
            queryParams = createQueryParams(new BasicNameValuePair("accountId", _settingsService.getString("AccountId")));
        }
        else
        {
            queryParams = createQueryParams(queryParams);
        }

        // Free folios are verified through the "noChargeStore" broker, plus the ticket when signed
        // in. Paid folios send the ticket held by the entitlement service instead. These values go
        // in the form body, not the query.
        if (folio.isFree())
        {
            formParams.add(new BasicNameValuePair("broker", "noChargeStore"));
            addTicketParameter(formParams);
        }
        else
        {
            formParams.add(new BasicNameValuePair("entitlementTicket", _entitlementService.getTicket()));
        }

        // Example: server version 7 gives the origin path, then the folio path, then
        // "/catalog/v2/7".
        String path = UriUtils.combinePathParts(getDomainPath(true), getFolioPathPart(folio)) + "/catalog/v2/" + folio.getCurrentServerVersion();

        HttpURLConnection connection = null;

        EntitlementVerificationResponse result = null;

        try
        {
            connection = _httpUtils.createConnection(path, queryParams, formParams, "POST", 0L);

            if (connection != null)
            {
                connection.connect();

                int responseCode = connection.getResponseCode();

                if (HttpUtils.isHttpSuccessful(responseCode))
                {
                    // Any non-success status, I/O error or parse error leaves the result null.
                    result = DistributionXmlParser.parseEntitlementVerificationResponse(connection.getInputStream());
                }
                else
                {
                    String responseBody = getStreamAsString(connection.getErrorStream());

                    DpsLog.e(DpsLogCategory.DISTRIBUTION, "Download verification unsuccessful. path: %s, params: %s, response code: %d, response body: %s", path, formParams, responseCode, responseBody);
                }

            }
        }
        catch (IOException ie)
        {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, ie, "path: %s, params: %s", path, formParams);
        }
        catch (DistributionParserException e)
        {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "path: %s, params: %s", path, formParams);
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
        return result;
    }

    /*-----------------------------------------------------------------------------------------------------------------
     * getConnectionForPartDownload()
     * Connection for downloading actual resource zip file
     *-----------------------------------------------------------------------------------------------------------------*/
    public HttpURLConnection getConnectionForPartDownload(FolioPart<?> part, long byteIndexToResumeAt)
    {
        // Rejects a null part, an empty server id or a server version below 1 before any network
        // work.
        partValidationGeneral(part);

        DpsLog.d(DpsLogCategory.DOWNLOAD, "about to get connection for part ['%s'] starting with byte %d of %d", part.getId(), byteIndexToResumeAt, part.getDownloadSize());

        // Example: subpath "/s", folio "abc", part "p1", version 2 gives the edge path joined with
        // "/s/issues/abc/articles/p1", then "/2".
        String path = UriUtils.combinePathParts(getDomainPath(false), getPartPathPart(part)) + "/" + part.getCurrentServerVersion();

        List<NameValuePair> queryParams = new ArrayList<>();

        addTicketParameter(queryParams);

        // The connection is returned unconnected, so the caller must connect, read and disconnect
        // it. byteIndexToResumeAt is handed to createConnection as the starting byte.
        return _httpUtils.createConnection(path, createQueryParams(queryParams), byteIndexToResumeAt);
    }

	public FolioDescriptor retrieveMetadata(Folio folio) throws MetadataRetrievalFailedException
	{
		FolioDescriptor result = null;

		folioValidationGeneral(folio);

		// The version comes before "/articles/metadata" here, whereas retrieveManifest puts it
		// after "/manifest/".
		String path = UriUtils.combinePathParts(getDomainPath(false), getFolioPathPart(folio)) + "/" + folio.getCurrentServerVersion() + "/articles/metadata";

        List<NameValuePair> queryParams = new ArrayList<>();

        addTicketParameter(queryParams);

        HttpURLConnection connection = null;

		try
		{
			connection = _httpUtils.createConnection(path, createQueryParams(queryParams));

			connection.connect();

			int responseCode = connection.getResponseCode();
			if (HttpUtils.isHttpSuccessful(responseCode))
			{
				result = DistributionXmlParser.parseMetadataResponse(connection.getInputStream());
				// The parsed descriptor takes the local folio's id, so callers can match it to the
				// folio they asked about.
				result.id = folio.getId();
			}

			// Example: 404 throws NETWORK_UNAVAILABLE and 503 throws INTERNAL_SERVER_ERROR. A
			// status that is neither successful nor an error returns null without throwing.
			if (result == null && HttpUtils.isHttpError(responseCode))
			{
				if (responseCode < 500)
				{
					throw new MetadataRetrievalFailedException(ViewerExceptionCode.NETWORK_UNAVAILABLE);
				}
				else
				{
					throw new MetadataRetrievalFailedException(ViewerExceptionCode.INTERNAL_SERVER_ERROR);
				}
			}
		}
		catch (IOException e)
		{
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
			// Transport failures are reported as NETWORK_UNAVAILABLE, and parse failures below as
			// PARSE_ERROR.
			throw new MetadataRetrievalFailedException(ViewerExceptionCode.NETWORK_UNAVAILABLE);
		}
		catch (DistributionParserException e)
		{
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
			throw new MetadataRetrievalFailedException(ViewerExceptionCode.PARSE_ERROR);
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}

		return result;
	}

    public boolean sendDownloadComplete(Folio folio, String nonce)
    {
		boolean result = false;

        folioValidationGeneral(folio);

        // A null or empty nonce is rejected before any request is made.
        if (nonce == null || nonce.length() < 1)
        {
            throw new IllegalArgumentException("nonce [" + nonce + "] is required and must be non-empty.");
        }

        HttpURLConnection connection = null;

        List<NameValuePair> queryParams = new ArrayList<>();

        queryParams.add(new BasicNameValuePair("nonce", nonce));

        addTicketParameter(queryParams);

		try
		{
			// Sent to the origin endpoint as a GET, with the nonce and, when available, the ticket
			// in the query.
			String path = UriUtils.combinePathParts(getDomainPath(true), getFolioPathPart(folio)) + "/issueDownloadComplete";

			connection = _httpUtils.createConnection(path, createQueryParams(queryParams));

			if (connection != null)
			{
				connection.connect();

				int responseCode = connection.getResponseCode();
				if (HttpUtils.isHttpSuccessful(responseCode))
				{
					result = DistributionXmlParser.parseStatusResponse(connection.getInputStream());
				}
				else
				{
                    DpsLog.i(DpsLogCategory.DISTRIBUTION, "Received unsuccessful response from Distribution Server. HTTP Status = %d", responseCode);
				}
			}
		}
        catch (MalformedURLException e)
        {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
        }
        catch (IOException e)
        {
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}

		// Returns false for any failure; only a parsed success status yields true.
		return result;
    }

    /*
     * Gets a folio's manifest descriptor.
     *
     * HTTP error responses below 500 are reported as NETWORK_UNAVAILABLE,
     * the rest as INTERNAL_SERVER_ERROR.
     */
    public FolioDescriptor retrieveManifest(Folio folio) throws ManifestRetrievalFailedException
    {
        FolioDescriptor result = null;

        folioValidationGeneral(folio);

        String path = UriUtils.combinePathParts(getDomainPath(false), getFolioPathPart(folio)) + "/manifest/" + folio.getCurrentServerVersion();

        List<NameValuePair> queryParams = new ArrayList<>();

        addTicketParameter(queryParams);

        HttpURLConnection connection = null;

        try
        {
            connection = _httpUtils.createConnection(path, createQueryParams(queryParams));

            connection.connect();

            int responseCode = connection.getResponseCode();
            if (HttpUtils.isHttpSuccessful(responseCode))
            {
                result = DistributionXmlParser.parseManifestResponse(connection.getInputStream());
                // As in retrieveMetadata, the local folio id replaces the one in the parsed
                // descriptor.
                result.id = folio.getId();
            }

            if (result == null && HttpUtils.isHttpError(responseCode))
            {
                if (responseCode < 500)
                {
                    throw new ManifestRetrievalFailedException(ViewerExceptionCode.NETWORK_UNAVAILABLE);
                }
                else
                {
                    throw new ManifestRetrievalFailedException(ViewerExceptionCode.INTERNAL_SERVER_ERROR);
                }
            }
        }
        catch (IOException e)
        {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
            throw new ManifestRetrievalFailedException(ViewerExceptionCode.NETWORK_UNAVAILABLE);
        }
        catch (DistributionParserException e)
        {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
            throw new ManifestRetrievalFailedException(ViewerExceptionCode.PARSE_ERROR);
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }

        return result;
    }

    /*-----------------------------------------------------------------------------------------------------------------
     * Call RENEW-TICKET method with the ticket currently in hand.
     * returns true if a new ticket returns successfully, false if the session has expired (HTTP 401)
     * or no ticket came back, throws exception if other errors occur
     *-----------------------------------------------------------------------------------------------------------------*/
    protected boolean renewTicket() throws EntitlementException, DistributionParserException
    {
        HttpURLConnection connection = null;

        boolean result = true;

        List<NameValuePair> formParams = new ArrayList<>();

        // When no ticket is stored, the parameter is still added, with a null value.
        String distributionTokenId = getTicket();
        formParams.add(new BasicNameValuePair("ticket", distributionTokenId));

        try
        {
            try
            {
                String path = UriUtils.combinePathParts(getDomainPath(true), "/renewTicket");
                // The ticket goes in the query string of a GET to the origin "/renewTicket".
                connection = _httpUtils.createConnection(path, createQueryParams(formParams));
            }
            catch (Exception e)
            {
                DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
                throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, e.getMessage(), e, true);
            }

            try
            {
                if (connection != null)
                    connection.connect();
            }
            catch (Exception e)
            {
                DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
                throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, e.getMessage(), e, true);
            }

            // Only 2xx and 401 get past this check; any other status becomes an
            // EntitlementException.
            if (!HttpUtils.isHttpSuccessful(connection.getResponseCode()) && connection.getResponseCode() != HttpURLConnection.HTTP_UNAUTHORIZED)
            {
                throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, "HTTP response code is NOT OK:" + connection.getResponseCode(), true);
            }

            // On a 401, getInputStream throws an IOException, so control moves to the catch below
            // rather than parsing.
            String ticket = DistributionXmlParser.parseTicketResponse(connection.getInputStream());
            if (Strings.isNullOrEmpty(ticket))
            {
                return false;
            }
            else
            {
                // setTicket also resets _ticketTimestamp and persists the new ticket.
                setTicket(ticket);
            }
        }
        catch (IOException ex)
        {
            // reading the body of a 401 response fails; that means the session has expired
            try
            {
                // A 401 falls through to return false. Any other status throws an
                // EntitlementException, which the inner catch does not swallow because it catches
                // only IOException.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_UNAUTHORIZED)
                {
                    throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, "HTTP response code is NOT OK:" + connection.getResponseCode(), true);
                }
            }
            catch (IOException ignored) { }

            result = false;
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }

        return result;
    }

    /**
     * Synchronized, so concurrent first calls build a single list.
     */
    private synchronized List<NameValuePair> getDebugParams()
    {
        if (_debugParams == null)
        {
			List<NameValuePair> list = new ArrayList<>();
	        list.add(new BasicNameValuePair("sessionId", _deviceUtils.getDeviceId()));
	        String clientVersion = _deviceUtils.getClientVersion();
	        // An empty client version is reported as "android-dev-build".
	        clientVersion = clientVersion.isEmpty() ? "dev-build" : clientVersion;
	        list.add(new BasicNameValuePair("clientVersion", "android-" + clientVersion));
            list.add(new BasicNameValuePair("viewerVersion", MainApplication.VIEWER_VERSION.toString()));
	        String clientId = Build.MANUFACTURER + " " + Build.MODEL;
	        // When both Build fields are empty the string is just " ", which is why it is trimmed
	        // before the empty check.
	        clientId = clientId.trim().isEmpty() ? "Unknown Android Device" : clientId;
	        list.add(new BasicNameValuePair("clientId", clientId));
	        list.add(new BasicNameValuePair("clientOs", Build.VERSION.RELEASE));
	        // This list is shared across requests: callers copy it with addAll and must not modify
	        // it.
	        _debugParams = list;
        }
        return _debugParams;
    }

	/**
	 * Appends the debug parameters into the caller's list and returns that same list, so the
	 * caller's list is changed. A null argument gets a fresh list.
	 */
	private List<NameValuePair> createQueryParams(List<NameValuePair> parameters)
	{
		if (parameters == null)
		{
			parameters = new ArrayList<>();
		}
		parameters.addAll(getDebugParams());

		return parameters;
	}

	/**
	 * Builds a new list from at most one parameter plus the debug parameters.
	 */
	private List<NameValuePair> createQueryParams(NameValuePair parameter)
	{
		List<NameValuePair> parameters = new ArrayList<>();

		if (parameter != null)
		{
			parameters.add(parameter);
		}

		parameters.addAll(getDebugParams());

		return parameters;
	}

	private void folioValidationGeneral(Folio folio)
	{
		if (folio == null)
		{
			throw new IllegalArgumentException("a non-null Folio is required.");
		}
		// Example: id "abc" with currentServerVersion 0 throws; so does a null or empty id.
		if ((Strings.isNullOrEmpty(folio.getId())) || (folio.getCurrentServerVersion() < 1))
		{
			throw new IllegalArgumentException("both id [" + folio.getId() + "] and currentServerVersion [" + folio.getCurrentServerVersion() + "] are required and must be valid.");
		}
	}

    private void partValidationGeneral(FolioPart<?> part)
    {
        if (part == null)
        {
            throw new IllegalArgumentException("a non-null FolioPart is required");
        }
        if ((Strings.isNullOrEmpty(part.getServerId())) || (part.getCurrentServerVersion() < 1))
        {
            throw new IllegalArgumentException("both serverId [" + part.getServerId() + "] and currentServerVersion [" + part.getCurrentServerVersion() + "] are required and must be valid.");
        }
    }

	private void folioValidationEntitlement(Folio folio)
    {
		folioValidationGeneral(folio);
        // Free folios need no entitlement type.
        if (Strings.isNullOrEmpty(folio.getEntitlementType()) && !folio.isFree())
        {
            throw new IllegalArgumentException("an entitled folio is required");
        }
    }

    private String getFolioPathPart(Folio folio)
	{
		// A null subpath is treated as empty, so folio "abc" maps to "/issues/abc".
		return (folio.getSubpath() != null ? folio.getSubpath() : "") + "/issues/" + folio.getId();
	}

    private String getPartPathPart(FolioPart<?> part)
    {
        return getFolioPathPart(part.getFolio()) + "/articles/" + part.getServerId();
    }

    private String getDomainPath(boolean useOriginServer)
    {
	    // true selects the origin endpoint, used for sign-in, ticket renewal and verification
	    // calls; false selects the edge endpoint, used for listings and content.
	    return useOriginServer ? _settingsService.getString("Endpoints/FulfillmentOrigin") : _settingsService.getString("Endpoints/FulfillmentEdge");
    }

    private String getStreamAsString(InputStream is)
    {
        // "\\A" matches only at the start of the input, so the whole stream becomes one token; an
        // empty stream yields "".
        Scanner s = new Scanner(is, "UTF-8").useDelimiter("\\A");
        String result = s.hasNext() ? s.next() : "";
        s.close();
        return result;
    }

    @Override
    public boolean isAuthenticated()
    {
        // Signed in means a non-empty ticket, either held in memory or loaded from preferences.
        return !Strings.isNullOrEmpty(getTicket());
    }

    @Override
    public void logout()
    {
        // Storing null removes the preference key, so later lazy loads also return null.
        // setTicket(null) still stamps the current time.
        setTicket(null);
        setUsername(null);
        setPassword(null);
        _authenticationChangedSignal.dispatch(false);
    }

    @Override
    public boolean authenticate(String username, String password) throws Exception
    {
        boolean result = true;
        HttpURLConnection connection = null;

        List<NameValuePair> formParams = new ArrayList<>();

        formParams.add(new BasicNameValuePair("emailAddress", username));
        formParams.add(new BasicNameValuePair("password", password));

        try
        {
            try
            {
                String path = UriUtils.combinePathParts(getDomainPath(true), "/signInWithCredentials");
                // The debug parameters go in the query string; the credentials go in the POST body
                // to the origin "/signInWithCredentials".
                connection = _httpUtils.createConnection(path, getDebugParams(), formParams, "POST");
            }
            catch (Exception e)
            {
	            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
                throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, e.getMessage(), e, true);
            }

            try
            {
                if (connection != null)
                    connection.connect();
            }
            catch (Exception e)
            {
	            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
                throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, e.getMessage(), e, true);
            }

			// Unlike renewTicket, every non-2xx status here, 401 included, throws.
			if (!HttpUtils.isHttpSuccessful(connection.getResponseCode()))
			{
				throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, "HTTP response code is NOT OK:" + connection.getResponseCode(), true);
			}

            String ticket = DistributionXmlParser.parseTicketResponse(connection.getInputStream());
            // An empty ticket returns false without storing anything or dispatching the signal.
            if (Strings.isNullOrEmpty(ticket))
            {
                return false;
            }

            setTicket(ticket);
            setUsername(username);
            setPassword(password);
	        // Dispatched only after the ticket and credentials are stored, so listeners see the
	        // new state.
	        _authenticationChangedSignal.dispatch(true);
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }

        return result;
    }

    @Override
    public Signal<Boolean> getAuthenticationChangedSignal()
    {
        return _authenticationChangedSignal;
    }

    /**
     * Re-signs in with the stored credentials; any exception is logged and turned into false.
     */
    protected boolean authenticate()
    {
        boolean result = false;
        try
        {
            result = authenticate(getUsername(), getPassword());
        }
        catch (Exception e)
        {
	        DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
        }
        return result;
    }

    /**
     * Synchronized together with getTicket; the username and password accessors are not
     * synchronized.
     */
    protected synchronized void setTicket(String ticket)
    {
        _ticket = ticket;
        _ticketTimestamp = _timeUtils.currentTimeMillis();
        putDistributionPrefs("distributionTicket", _ticket);
    }

    protected synchronized String getTicket()
    {
        if (_ticket == null)
        {
            // Loads lazily from preferences when the cached ticket is null.
            _ticket = getDistributionPrefs("distributionTicket");
        }
        return _ticket;
    }

    protected void setUsername(String username)
    {
        _username = username;
        putDistributionPrefs("distributionUsername", _username);
    }

    protected String getUsername()
    {
        if (_username == null)
        {
            _username = getDistributionPrefs("distributionUsername");
        }
        return _username;
    }


    protected void setPassword(String password)
    {
        _password = password;
        putDistributionPrefs("distributionPassword", _password);
    }

    protected String getPassword()
    {
        if (_password == null)
        {
            _password = getDistributionPrefs("distributionPassword");
        }
        return _password;
    }

    private void putDistributionPrefs(String key, String value)
    {
        // Mode 0 is the Android private mode.
        SharedPreferences distributionPrefs = _sharedPreferencesFactory.getSharedPreferences("DistributionPrefs", 0);
        SharedPreferences.Editor distributionPrefsEditor = distributionPrefs.edit();
        distributionPrefsEditor.putString(key, value);
        // apply() writes to disk asynchronously; the in-memory preferences see the new value at
        // once.
        distributionPrefsEditor.apply();
    }

    private String getDistributionPrefs(String key)
    {
        SharedPreferences distributionPrefs = _sharedPreferencesFactory.getSharedPreferences("DistributionPrefs", 0);
        return distributionPrefs.getString(key, null);
    }

    private void addTicketParameter(List<NameValuePair> parameters)
    {
        // Outside content-viewer mode, or when no ticket is stored, the list is left unchanged.
        if (_settingsService.isAdobeContentViewer() && isAuthenticated())
        {
            parameters.add(new BasicNameValuePair("ticket", getTicket()));
        }
    }

    /**
     * Returns true when no renewal was needed or renewal produced a new ticket. For example, a
     * ticket set at t=0 is renewed at t=400000 ms, because that age exceeds the 300000 ms limit.
     */
    protected boolean renewTicketIfNecessary()
    {
        boolean result = true;

        // Renew the ticket if one already exists and it was last set more than 5 minutes ago
        if (_settingsService.isAdobeContentViewer() && isAuthenticated() && (_timeUtils.currentTimeMillis() - _ticketTimestamp) > 300000)
        {
            try
            {
                result = renewTicket();
            }
            catch (EntitlementException e)
            {
	            // An EntitlementException leaves result true, so callers carry on with the current
	            // ticket. A parser failure, handled below, returns false.
	            DpsLog.i(DpsLogCategory.DISTRIBUTION, "failed to renew ticket, %s", e.getMessage());
            }
            catch (DistributionParserException e)
            {
	            DpsLog.i(DpsLogCategory.DISTRIBUTION, "failed to renew ticket, ticket is expired");
                result = false;
            }
        }

        return result;
    }

}
