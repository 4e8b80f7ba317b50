/*
 * Fetches the viewer-role endpoint map from a remote config service over HTTP, with a conditional
 * request based on the Last-Modified value returned by an earlier call. A success response body
 * goes to ConfigXmlParser, and its Last-Modified header is returned so the caller can pass it back
 * next time. A 304 status, any other status, a null connection and any IO or parse error all
 * return the default empty response. One instance flag records whether any call has ever parsed
 * endpoints.
 */
package com.syvatro.staug.configuration;

import com.syvatro.staug.configuration.exceptions.ConfigParserException;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.utils.HttpUtils;
import com.google.common.base.Strings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

@Singleton
class ConfigService {
	
	/**
	 * Null date and empty map are what callers get whenever no new data was parsed.
	 */
	class ViewerRoleResponse {
		String lastModifiedDate = null;
		Map<String, String> endpoints = new HashMap<String, String>(0);
	}
	
	/**
	 * Set only after a successful parse and never reset, so it stays true for this singleton's
	 * life.
	 */
	private boolean _hasRetrievedEndpoints = false;
	private ConfigXmlParser _configParser;
	private HttpUtils _httpUtils;
	
	@Inject
	public ConfigService(ConfigXmlParser parser, HttpUtils utils) {
		this._configParser = parser;
		this._httpUtils = utils;
	}
	
	public ViewerRoleResponse getViewerRoleEndpoints(String authV1Url, String accountId, String accountName, String lastModifiedDate) {
		HttpURLConnection urlConnection = null;
		ViewerRoleResponse response = new ViewerRoleResponse();
		
		List<NameValuePair> queryParams = new ArrayList<NameValuePair>(1);
		queryParams.add(new BasicNameValuePair("role", "viewer"));
		if (!Strings.isNullOrEmpty(accountName)) {
			queryParams.add(new BasicNameValuePair("integratorId", accountName));
		}
		
		try {
			// Example: base "b" with accountId "42" gives "b/1/accounts/42"; with no account,
			// "b/1".
			String endpointUrl = authV1Url + "/1";
			if (!Strings.isNullOrEmpty(accountId)) {
				endpointUrl = endpointUrl + "/accounts/" + accountId;
			}
			urlConnection = _httpUtils.createConnection(endpointUrl, queryParams);
			if (urlConnection != null) {
				urlConnection.setReadTimeout(5000);
				if (!Strings.isNullOrEmpty(lastModifiedDate))
				{
					// Lets the server answer 304 when nothing changed since that date.
					urlConnection.setRequestProperty("If-Modified-Since", lastModifiedDate);
				}
				urlConnection.connect();
				
				int statusCode = urlConnection.getResponseCode();
				if(HttpUtils.isHttpSuccessful(statusCode)) {
					response.endpoints = _configParser.parseViewerRoles(urlConnection.getInputStream());
					response.lastModifiedDate = urlConnection.getHeaderField("Last-Modified");
					_hasRetrievedEndpoints = true;
				} else if (HttpURLConnection.HTTP_NOT_MODIFIED == statusCode) {
					DpsLog.i(DpsLogCategory.CONFIG, "Successfully communicated with Config Service, but data has not changed since we last checked.");
				}
			}
		} catch (IOException ioe) {
			DpsLog.e(DpsLogCategory.CONFIG, ioe, "Error while fetching config endpoints.");
		} catch (ConfigParserException cpe) {
			DpsLog.e(DpsLogCategory.CONFIG, cpe, "Error while fetching config endpoints.");
		} finally {
			if(urlConnection != null) {
				// Runs on every path, including caught exceptions, so the connection is released.
				urlConnection.disconnect();
			}
		}
		
		return response;
	}
	
	public boolean hasRetrievedEndpoints()
	{
		return this._hasRetrievedEndpoints;
	}
}
