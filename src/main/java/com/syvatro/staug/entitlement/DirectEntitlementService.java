package com.syvatro.staug.entitlement;

import com.syvatro.staug.configuration.SettingsService;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.utils.DeviceUtils;
import com.syvatro.staug.utils.HttpUtils;
import com.syvatro.staug.utils.UriUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Signs the user in with the publisher's direct-entitlement service, whose address is the
 * "external_signin" endpoint (given by the config server or by application_settings), and returns
 * the auth token that EntitlementService then trades for an entitlement ticket. The wire format is
 * described in DirectEntitlementParser.
 */
@Singleton
public class DirectEntitlementService {

	private final HttpUtils _httpUtils;
	private final SettingsService _settingsService;
	private final DeviceUtils _deviceUtils;
	private final DirectEntitlementParser _parser;

	@Inject
	public DirectEntitlementService(HttpUtils httpUtils, SettingsService settingsService, DeviceUtils deviceUtils, DirectEntitlementParser parser) {
		_httpUtils = httpUtils;
		_settingsService = settingsService;
		_deviceUtils = deviceUtils;
		_parser = parser;
	}

	/**
	 * Sends the credentials. The response holds the HTTP status; the token only when the service
	 * accepted them. Does network I/O, so it must not run on the UI thread.
	 */
	public DirectEntitlementResponse getToken(String userName, String password) throws IOException, EntitlementParserException {
		// When createConnection gives no connection, this empty response (status 0, no token) is
		// returned.
		DirectEntitlementResponse response = new DirectEntitlementResponse();

		List<NameValuePair> bodyParams = new ArrayList<NameValuePair>();
		bodyParams.add(new BasicNameValuePair("emailAddress", userName));
		bodyParams.add(new BasicNameValuePair("password", password));
		bodyParams.add(new BasicNameValuePair("appId", _deviceUtils.getApplicationId()));
		bodyParams.add(new BasicNameValuePair("appVersion", _deviceUtils.getMarketingVersion()));
		bodyParams.add(new BasicNameValuePair("uuid", _deviceUtils.getDeviceId()));

		HttpURLConnection connection = null;
		try {
			// The base address comes from the Endpoints/external_signin setting, and the sign-in
			// path is appended to it.
			String url = UriUtils.combinePathParts(_settingsService.getString("Endpoints/external_signin"), "/SignInWithCredentials");
			connection = _httpUtils.createConnection(url, null, bodyParams, "POST");

			if (connection != null) {
				connection.connect();
				int responseCode = connection.getResponseCode();

				// Only a successful status reaches the parser, and the body may still replace that
				// status with its own code.
				if (HttpUtils.isHttpSuccessful(responseCode)) {
					response = _parser.parseTokenResponse(connection.getInputStream(), responseCode);
				} else {
					DpsLog.i(DpsLogCategory.ENTITLEMENT, "Direct entitlement sign-in refused. HTTP Status = %d", responseCode);
					// On refusal the status is kept so callers can tell what happened, and the
					// token stays null.
					response.httpResponseCode = responseCode;
				}
			}
		} finally {
			// Disconnecting in finally releases the connection even when connect, the read or the
			// parse throws.
			if (connection != null) {
				connection.disconnect();
			}
		}

		return response;
	}
}
