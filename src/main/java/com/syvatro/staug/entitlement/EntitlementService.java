package com.syvatro.staug.entitlement;

import android.content.Context;
import android.content.SharedPreferences;

import com.syvatro.staug.ViewerExceptionCode;
import com.syvatro.staug.auth.AuthenticationProvider;
import com.syvatro.staug.configuration.SettingsService;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.entitlement.exceptions.EntitlementException;
import com.syvatro.staug.entitlement.exceptions.EntitlementsRetrievalException;
import com.syvatro.staug.library.model.Marketplace;
import com.syvatro.staug.purchasing.Receipt;
import com.syvatro.staug.signal.Signal;
import com.syvatro.staug.signal.SignalFactory;
import com.syvatro.staug.utils.DeviceUtils;
import com.syvatro.staug.utils.HttpUtils;
import com.syvatro.staug.utils.SharedPreferencesFactory;
import com.syvatro.staug.utils.UriUtils;
import com.syvatro.staug.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Strings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Handles device registration, authentication and entitlement requests against the entitlement server.
 */
@Singleton
public class EntitlementService implements AuthenticationProvider {
	
	/******************************************************************/
	/* Fields
	/******************************************************************/
	SharedPreferencesFactory _sharedPreferencesFactory;
	SignalFactory _signalFactory;
	BackgroundExecutor _backgroundExecutor;

	/** The ticket to use when making server requests. */
	private String _ticket = null;
	/** This flag needs to be set if the most recent logout request did not get to the server. */
	private Boolean _logoutQueued = null;
	/** This flag is set when the device should be reregistered the next time the ticket is retrieved. */
	private Boolean _reregisterQueued = null;
	/** Whether or not the user is currently authenticated. */
	private Boolean _isAuthenticated = null;
	/** When the user authenticates or logs out, this signal is fired. */
	private SignalFactory.SignalImpl<Boolean> _authenticationChangedSignal = null;
	/** The authentication token of the user. */
	private String _token = null;
	/** The name of the authenticated user. */
	private String _userName = null;
	
	/******************************************************************/
	/* Hidden injected dependencies
	/******************************************************************/
	@Inject SettingsService _settingsService;
	@Inject DirectEntitlementService _directEntitlementService;
	@Inject HttpUtils _httpUtils;
	@Inject EntitlementXmlParser _xmlParser;
	@Inject DeviceUtils _deviceUtils;
	
	/******************************************************************/
	/* Constructors
	/******************************************************************/
	 
	/**
	 * Constructor. Seeds the authentication value in the background.
	 */
	@Inject
	public EntitlementService(
			SignalFactory signalFactory, 
			BackgroundExecutor backgroundExecutor,
			SharedPreferencesFactory sharedPreferencesFactory)
	{
		_sharedPreferencesFactory = sharedPreferencesFactory;
		_signalFactory = signalFactory;
		_backgroundExecutor = backgroundExecutor;
		_authenticationChangedSignal = _signalFactory.createSignal();
		
		_backgroundExecutor.execute(new Runnable() {
			@Override
			public void run() {
				seedAuthenticationValue();
			}
		});
	}
	
	/******************************************************************/
	/* Public member functions
	/******************************************************************/
	/**
	 * Gets the current ticket. If no ticket is stored, the device is registered to retrieve a new one.
	 * @return The ticket to use when making server requests.
	 * */
	public synchronized String getTicket() {
		if (_ticket == null) {
			_ticket = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE).getString("entitlementTicket", null);
		}
		
		if (_ticket == null) {
			//register the device to retrieve a new ticket, does network activity.
			try {
				// setTicket throws IllegalArgumentException when registerDevice returns null or an
				// empty ticket; catching it leaves _ticket null so callers get null instead of an
				// exception when registration fails.
				setTicket(this.registerDevice(null));
			} catch (final IllegalArgumentException ex) {
				_ticket = null;
			}
		} else {
			// If a reregistration is queued, reregister with the existing ticket.
			if (this.isReregisterQueued()) {
				// If reregistration fails, registerDevice returns null and setTicket throws
				// IllegalArgumentException, which is caught so the existing ticket is kept; the
				// queued flag stays set so the next call retries.
				try {
					this.setTicket(this.registerDevice(this._ticket));
				} catch (final IllegalArgumentException ex) {
					DpsLog.e(DpsLogCategory.ENTITLEMENT, ex, "Error while reregistering the device.");
				}
			}
		}
		
		//If a previous logout did not reach the server, retry it.
		if (this.isLogoutQueued()) {
			if (_ticket != null) {
				// logout re-enters getTicket for its own ticket parameter; unless a failed
				// reregistration left its flag set, that inner call only reads the cached ticket.
				this.logout();
			} else { //if the ticket is null, it was reset, and logout doesn't need to be sent.
				this.setLogoutQueued(false);
			}
		}
		
		return _ticket;
	}

	/**
	 * Registers the receipt of an issue purchase with the entitlement server.
	 */
	public void registerReceipt(String issueId, Receipt receipt) throws EntitlementException, IOException {
		HttpURLConnection connection = null;
		List<NameValuePair> headerParams = new ArrayList<NameValuePair>();
		List<NameValuePair> bodyParams = new ArrayList<NameValuePair>();
		headerParams.add(new BasicNameValuePair("ticket", getTicket()));
		bodyParams.add(new BasicNameValuePair("receipt", receipt.toString()));
		
		try {
			String endpoint = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"),
					"/accounts/");
			connection = _httpUtils.createConnection(
					endpoint
					+ _settingsService.getString("AccountId")
					+ "/issues/"
					+ issueId
					+ "/receipt", headerParams, bodyParams, "POST");

			if (connection != null) {
				connection.connect();

				if (HttpUtils.isHttpSuccessful( connection.getResponseCode())) {
					updateFromTicketResponse(_xmlParser.parseTicketResponse(connection.getInputStream()));
				} else {
					_xmlParser.throwReceiptRegistrationError(connection.getErrorStream());
				}
			}
		} catch (EntitlementParserException ex) {
			DpsLog.e(DpsLogCategory.ENTITLEMENT, ex);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}		
	}
	
	/**
	 * Registers the receipt with the entitlement server for subscriptions.
	 */
	public void registerSubscriptionReceipt(Receipt receipt) throws EntitlementException, IOException {
		HttpURLConnection connection = null;
		List<NameValuePair> headerParams = new ArrayList<NameValuePair>();
		List<NameValuePair> bodyParams = new ArrayList<NameValuePair>();
		headerParams.add(new BasicNameValuePair("ticket", getTicket()));
		bodyParams.add(new BasicNameValuePair("receipt", receipt.toString()));
		
		try {
			String endpoint = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"),
					"/accounts/");
			connection = _httpUtils.createConnection(
					endpoint
					+ _settingsService.getString("AccountId")
					+ "/receipt", headerParams, bodyParams, "POST");

			if (connection != null) {
				connection.connect();

				if (HttpUtils.isHttpSuccessful( connection.getResponseCode())) {
					updateFromTicketResponse(_xmlParser.parseTicketResponse(connection.getInputStream()));
				} else {
					_xmlParser.throwReceiptRegistrationError(connection.getErrorStream());
				}
			}
		} catch (EntitlementParserException ex) {
			DpsLog.e(DpsLogCategory.ENTITLEMENT, ex);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Gets all entitlements associated with the currently authenticated user.
	 * @return The list of entitlements associated with the currently authenticated user.
	 * @throws EntitlementsRetrievalException If the device could not connect to the server, or if the response could not be parsed.
	 * @throws EntitlementException If entitlements cannot be retrieved.
	 */
	public List<Entitlement> getEntitlements() throws EntitlementException {
		return _getEntitlements(new ArrayList<String>());
	}
	
	/**
	 * Gets the entitlements associated with the currently authenticated user for the given ids.
	 * The ids are sent to the server, and the returned list represents the entitlement state the server reports.
	 * In order to get all entitlements, use getEntitlements() with no arguments.
	 * @param productIds The list of id's which the server will get entitlement state for.
	 * @return The list of entitlements associated with the currently authenticated user. The list will be empty if no id's are submitted for validation.
	 * @throws EntitlementsRetrievalException If the device could not connect to the server, or if the response could not be parsed.
	 * @throws EntitlementException If entitlements cannot be retrieved.
	 */
	public List<Entitlement> getEntitlements(List<String> productIds) throws EntitlementException {
		if (productIds.isEmpty()) {
			return new ArrayList<Entitlement>();
		} else {
			return _getEntitlements(productIds);
		}
	}
	
	/*******************************************************************/
	/* AuthenticationProvider Members
	/*******************************************************************/
	
	/**
	 * @see com.syvatro.staug.auth.AuthenticationProvider#isAuthenticated()
	 */
	@Override
	public boolean isAuthenticated() {
		if (_isAuthenticated == null) {
			this.seedAuthenticationValue();
		}
		return _isAuthenticated;
	}

	/**
	 * @see com.syvatro.staug.auth.AuthenticationProvider#getAuthenticationChangedSignal()
	 */
	@Override
	public Signal<Boolean> getAuthenticationChangedSignal() {
		return _authenticationChangedSignal;
	}

	/**
	 * @see com.syvatro.staug.auth.AuthenticationProvider#logout()
	 */
	@Override
	public void logout() {
		// A queued logout is still sent even when the local state already says logged out, so the
		// server hears about a logout that failed earlier.
		if (isAuthenticated() || isLogoutQueued()) {
			// Local state is cleared before the request so the user appears logged out at once,
			// even when the server cannot be reached.
			this.setAuthenticationValue(false);
			this.setToken(null);
			this.setUserName(null);
			// Cleared before the request so the nested getTicket call does not retry this same
			// logout; the catch below sets it again on failure.
			this.setLogoutQueued(false);
	
			HttpURLConnection connection = null;
			List<NameValuePair> logoutParams = new ArrayList<NameValuePair>();
			
			logoutParams.add(new BasicNameValuePair("ticket", this.getTicket()));
			try {
				String url = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/user/logout");
				connection = _httpUtils.createConnection(url, logoutParams, null, "POST");
				
				if (connection != null) {
					connection.connect();
					if (HttpUtils.isHttpSuccessful(connection.getResponseCode())) {
						this.updateFromTicketResponse(_xmlParser.parseTicketResponse(connection.getInputStream()));
					} else {
						_xmlParser.throwTicketParseError(connection.getErrorStream());
					}
				}
			} catch (Exception e) {
				// Any failure, including an error response or an unparsable one, requeues the
				// logout so the next getTicket sends it again.
				this.setLogoutQueued(true);
				
				if (e instanceof IOException) {
					DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Error while authenticating.");	
				} else if (e instanceof EntitlementParserException) {
					DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Error while parsing authentication response.");
				} else if (e instanceof EntitlementException) {
					DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Unsuccessful response from the entitlement server.");
				}
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}
	}

	/**
	 * @see com.syvatro.staug.auth.AuthenticationProvider#authenticate(java.lang.String, java.lang.String)
	 */
	@Override
	public boolean authenticate(final String username, final String password) throws Exception {
		if (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(password)) {
			DpsLog.e(DpsLogCategory.ENTITLEMENT, "username or password was null or empty");
			throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS, "Empty username or password", false);
		}
		
		final DirectEntitlementResponse response = _directEntitlementService.getToken(username, password);
		
		// A successful HTTP status alone is not enough; an empty token is also treated as bad
		// credentials.
		if (!HttpUtils.isHttpSuccessful(response.httpResponseCode) || Strings.isNullOrEmpty(response.token))
		{
			throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS, "Invalid username and/or password", false);
		}

		// User name and token are stored before server authentication finishes. If the token
		// exchange fails they stay stored, but getToken and getUserName return null while
		// isAuthenticated is false.
		this.setUserName(username);
		this.setToken(response.token);

		// The result is ignored here; success is read back from the authentication flag that
		// updateFromTicketResponse sets.
		authenticate(response.token);

		return this.isAuthenticated();
	}

	/**
	 * Sets the reregister flag, so that the next time the ticket is retrieved it will attempt to reregister the device first.
	 */
	public void queueReregisterDevice() {
		this.setReregisterQueued(true);
	}

	/*******************************************************************/
	/* Protected member functions
	/*******************************************************************/
	
	/**
	 * Sets the ticket in memory and in the shared preferences if it changed.
	 * @param ticket The new ticket to set in the shared preferences.
	 */
	protected synchronized void setTicket(String ticket) {
		// Storing the same ticket again is skipped to avoid a preferences write. A null or empty
		// ticket is rejected only when it would change the stored value.
		if (_ticket == null || !_ticket.equals(ticket)) {
			if (Strings.isNullOrEmpty(ticket))
				throw new IllegalArgumentException("Ticket must be non-empty. Ticket passed in was: " + ticket);
			
			_ticket = ticket;
			SharedPreferences.Editor entitlementPrefsEditor = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs",Context.MODE_PRIVATE).edit();
			entitlementPrefsEditor.putString("entitlementTicket", _ticket);
			// apply() writes to disk asynchronously, so the in-memory field is the value to rely
			// on within this process.
			entitlementPrefsEditor.apply();
		}
	}

	/**
	 * Gets a new ticket from the server.
	 * @param existingTicket If this is not null or empty, the ticket is reregistered versus registered.
	 * @return The ticket that was returned from the server if the server indicated that there was a successful response. Returns null if the response was unsuccessful.
	 */
	protected String registerDevice(final String existingTicket) {
		String newTicket = null;
		List<NameValuePair> registrationParams = new ArrayList<NameValuePair>();
		// The store name follows the configured marketplace; every marketplace other than Amazon
		// and Samsung registers as "android".
		String store =  _settingsService.getMarketplace() == Marketplace.AMAZON ? "amazon" 
						: (_settingsService.getMarketplace() == Marketplace.SAMSUNG ? "samsung" : "android");

		registrationParams.add(new BasicNameValuePair("store", store));
		
			String targetDimension = _settingsService.getSupportedRenditionsAsServerString();
			if (targetDimension != null) {
				registrationParams.add(new BasicNameValuePair("targetDimension", targetDimension ));
			} else {
				// "all" is sent when there is no supported-renditions string, so targetDimension
				// is always present in the request.
				registrationParams.add(new BasicNameValuePair("targetDimension", "all"));
			}
			
		// Sending an existing ticket makes this a reregistration rather than a new registration.
		if (!Strings.isNullOrEmpty(existingTicket)) {
			registrationParams.add(new BasicNameValuePair("ticket", existingTicket));
		}

		HttpURLConnection connection = null;
		try {
			String url = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/ticket");
			connection = _httpUtils.createConnection(url, registrationParams);

			if (connection != null) {
				connection.connect();

				// An unsuccessful status leaves newTicket null and is not logged; getTicket relies
				// on this null to detect failure.
				if (HttpUtils.isHttpSuccessful(connection.getResponseCode())) {
					newTicket = updateFromTicketResponse(_xmlParser.parseTicketResponse(connection.getInputStream()));
				}
			}
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Error while registering the device.");
		} catch (EntitlementParserException ex) {
			DpsLog.e(DpsLogCategory.ENTITLEMENT, ex);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		// a ticket was received, so reset the reregister flag.
		if (newTicket != null) {
			this.setReregisterQueued(false);
		}
		
		return newTicket;
	}
	
	/**
	 * Sets the relevant values when a request succeeds in updating the ticket.
	 * @param ticketResponse The response received back from the server.
	 * @return The ticket received from the server.
	 */
	protected String updateFromTicketResponse(TicketResponse ticketResponse) {
		// A logged-out response means the server has no session left to end, so any pending logout
		// is dropped.
		if (!ticketResponse.isLoggedIn) {
			this.setLogoutQueued(false);
		}

		this.setAuthenticationValue(ticketResponse.isLoggedIn);
		// A response without a ticket keeps the current one. The return value can still be null,
		// and registerDevice treats that as failure.
		if (ticketResponse.ticket != null) {
			this.setTicket(ticketResponse.ticket);
		}

		return ticketResponse.ticket;
	}
	
	/*******************************************************************/
	/* Private member functions
	/*******************************************************************/
	
	/**
	 * Gets the authentication flag from shared preferences and seeds the _isAuthenticated value.
	 */
	private void seedAuthenticationValue() {
		// A missing preference counts as not authenticated. This runs both from the constructor's
		// background task and lazily from isAuthenticated, so either one may set the field first.
		_isAuthenticated = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs",Context.MODE_PRIVATE).getBoolean("entitlementLoggedIn", false);
	}
	
	/**
	 * Sets the _isAuthenticated flag both in memory and permanently in shared preferences.
	 */
	private void setAuthenticationValue(boolean isAuthenticatedValue) {
		// Only set if there is a change.
		if (isAuthenticatedValue != this.isAuthenticated()) {
			_isAuthenticated = isAuthenticatedValue; //is set in isAuthenticated if it is null, so this works.
			
			SharedPreferences.Editor entitlementPrefsEditor = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE).edit();
			entitlementPrefsEditor.putBoolean("entitlementLoggedIn", _isAuthenticated);
			entitlementPrefsEditor.apply();

			// Listeners are notified on whatever thread caused the change, which may be a
			// background network thread.
			_authenticationChangedSignal.dispatch(_isAuthenticated);
		}
	}

	/**
	 * Gets the logoutQueued flag from shared preferences if it's not seeded already.
	 * @return Value of logoutQueued flag.
	 */
	private boolean isLogoutQueued() {
		if (_logoutQueued == null) { 
			_logoutQueued = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE).getBoolean("entitlementLogoutQueued", false);
		}
		
		return _logoutQueued;
	}
	
	/**
	 * Sets the logoutQueued flag in memory and permanently in shared preferences.
	 */
	private void setLogoutQueued(boolean isLogoutQueuedValue) {
		// Only set if there is a change.
		if (isLogoutQueuedValue != this.isLogoutQueued()) {
			_logoutQueued = isLogoutQueuedValue; //is set in isLogoutQueued if it is null, so this works.
			
			SharedPreferences.Editor entitlementPrefsEditor = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE).edit();
			entitlementPrefsEditor.putBoolean("entitlementLogoutQueued", _logoutQueued);
			entitlementPrefsEditor.apply();
		}
	}

	/**
	 * Gets the ReregisterQueued flag to indicate whether or not the device should attempt to reregister the next time the ticket is retrieved.
	 * @return value of _reregisterQueued flag.
	 */
	private boolean isReregisterQueued() {
		if (_reregisterQueued == null) {
			_reregisterQueued = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE).getBoolean("entitlementReregisterQueued", false);
		}
		
		return _reregisterQueued;
	}

	/**
	 * Sets the reregisterQueued flag in memory and permanently in shared preferences.
	 */
	private void setReregisterQueued(boolean reregisterQueued) {
		//only if there's a change
		if (reregisterQueued != this.isReregisterQueued()) {
			this._reregisterQueued = reregisterQueued;
			
			SharedPreferences.Editor entitlementPrefsEditor = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE).edit();
			entitlementPrefsEditor.putBoolean("entitlementReregisterQueued", _reregisterQueued);
			entitlementPrefsEditor.apply();
		}
	}
	
	/**
	 * Gets the entitlements associated with the currently authenticated user.
	 * 
	 * @param productIds The list of id's to query the server for.
	 * @return The list of entitlements associated with the currently authenticated user.
	 */
	private List<Entitlement> _getEntitlements(List<String> productIds)
			throws EntitlementException {

		// Stays null if createConnection returns null, so callers can get null rather than an
		// empty list.
		List<Entitlement> entitlements = null;
		
		List<NameValuePair> ticketHeaderParams = new ArrayList<NameValuePair>();
		List<NameValuePair> productIdBodyParams = new ArrayList<NameValuePair>();
		
		ticketHeaderParams.add(new BasicNameValuePair("ticket", this.getTicket()));
	
		for (String productId : productIds) {
			productIdBodyParams.add(new BasicNameValuePair("productId", productId));
		}
	
		HttpURLConnection connection = null;
		try {
			String account = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/accounts/");
			String url = account + _settingsService.getString("AccountId");
			connection = _httpUtils.createConnection(url, ticketHeaderParams, productIdBodyParams, "POST");
			
			if (connection != null) {
				connection.connect();
				
				if (HttpUtils.isHttpSuccessful(connection.getResponseCode())) {
					EntitlementsResponse response = _xmlParser.parseEntitlementsResponse(connection.getInputStream());
					// The entitlements response carries a ticket response too, so fetching
					// entitlements can also refresh the ticket and the login state.
					this.updateFromTicketResponse(response.ticketResponse);
					entitlements = response.entitlements;
					DpsLog.d(DpsLogCategory.ENTITLEMENT, "Got entitlements %s", entitlements);
				} else {
					// This call reports a non-success status, which this method wraps only when it
					// throws one of the exception types caught below.
					_xmlParser.throwEntitlementsRetrievalError(connection.getErrorStream());
				}
			}
		} catch(EntitlementParserException ex) {
			// Parse and I/O failures are both turned into EntitlementsRetrievalException with
			// UNKNOWN_ERROR; the original is kept as the cause.
			throw new EntitlementsRetrievalException(ViewerExceptionCode.UNKNOWN_ERROR, "unable to parse entitlements response.", ex);
		} catch (IOException ex) {
			throw new EntitlementsRetrievalException(ViewerExceptionCode.UNKNOWN_ERROR, "IOException while trying to connect to communicate with entitlement server.", ex);
		} finally {
			if (connection != null) {
				connection.disconnect();		
			}
		}
		
		return entitlements;
	}
	
	/**
	 * Authenticates with the entitlement server. If successful, this class will maintain the ticket used for authentication with the server.<br/>
	 * The authentication state is stored in the shared preferences.
	 * @param authenticationToken The token to use in order to authenticate this app.
	 * @return Whether or not the application successfully authenticated the user via the token.
	 * */
	private boolean authenticate(String authenticationToken) throws Exception {

		boolean userIsAuthenticated = false;

		// An empty token is only logged and reported as a failed authentication; nothing is
		// thrown.
		if (Strings.isNullOrEmpty(authenticationToken)) {
			DpsLog.e(DpsLogCategory.ENTITLEMENT, "authToken was null or empty");
		} else {
			List<NameValuePair> ticketHeaderParams = new ArrayList<NameValuePair>();
			List<NameValuePair> authenticationBodyParams = new ArrayList<NameValuePair>();
	
			ticketHeaderParams.add(
					new BasicNameValuePair("ticket", this.getTicket()));
	
			authenticationBodyParams.add(
					new BasicNameValuePair("authToken", authenticationToken));
	
			authenticationBodyParams.add(
					new BasicNameValuePair("appId", _deviceUtils.getApplicationId()));
	
			authenticationBodyParams.add(
					new BasicNameValuePair("appVersion", _deviceUtils.getMarketingVersion()));
	
			HttpURLConnection connection = null;
			try {
				String account = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/integrators/");
				String url = account + _settingsService.getString("IntegratorId") + "/accounts/"
						+ _settingsService.getString("AccountId") + "/tickets";
				connection = _httpUtils.createConnection(url, ticketHeaderParams, authenticationBodyParams, "POST");
			} catch (final Exception e) {
				throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, e.getMessage(), e, true);
			}
	
			try {
				if (connection != null) {
					try {
						connection.connect();
					} catch (final Exception e) {
						throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, e.getMessage(), e, true);
					}
	
					if (HttpUtils.isHttpSuccessful(connection.getResponseCode())) {
						this.updateFromTicketResponse(_xmlParser.parseTicketResponse(connection.getInputStream()));
					} else {
						_xmlParser.throwTicketParseError(connection.getErrorStream());
					}
				}
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
	
			// Authentication succeeds only if the server's ticket response set the logged-in flag.
			userIsAuthenticated = this.isAuthenticated();
		}

		return userIsAuthenticated;
	}

	public String getToken() {
		String value = null;
		
		// The token is only returned while authenticated; a token that is still stored after a
		// failed login stays hidden.
		if (isAuthenticated()) {
			if (_token == null) {
				_token = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE).getString("entitlementToken", null);
			}
			
			value = _token;
		} 
		
		return value;
	}
	
	public String getUserName() {
		String value = null;
		
		if (isAuthenticated()) {
			if (_userName == null) {
				_userName = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE).getString("entitlementLoginName", null);
			}
			
			value = _userName;
		} 
		
		return value;
	}
	
	private void setToken(String value) {
		// Unlike setTicket, null is accepted here; logout stores null so the saved token is
		// cleared.
		if (_token == null || !_token.equals(value)) {
			_token = value;
			
			SharedPreferences.Editor entitlementPrefsEditor = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE).edit();
			entitlementPrefsEditor.putString("entitlementToken", value);
			entitlementPrefsEditor.apply();
		}
	}
	
	private void setUserName(String value) {
		// null is accepted so that logout clears the saved login name.
		if (_userName == null || !_userName.equals(value)) {
			_userName = value;
			
			SharedPreferences.Editor entitlementPrefsEditor = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE).edit();
			entitlementPrefsEditor.putString("entitlementLoginName", value);
			entitlementPrefsEditor.apply();
		}
	}
}
