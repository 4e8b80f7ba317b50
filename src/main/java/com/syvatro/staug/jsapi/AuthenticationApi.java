package com.syvatro.staug.jsapi;

import android.app.Activity;

import com.syvatro.staug.LibraryActivity;
import com.syvatro.staug.MainApplication;
import com.syvatro.staug.auth.AuthenticationProvider;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.entitlement.EntitlementService;
import com.syvatro.staug.signal.Signal;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JavaScript API service responsible for pushing the Authentication status.  
 *
 * This API will also push changes to the authentication status as well.
 */
@Singleton
public class AuthenticationApi extends JsApiService
{
    private AuthenticationProvider _authenticationProvider;
    /**
     * Created in onActivate and added to the provider's authentication-changed signal; null until
     * then.
     */
    private Signal.Handler<Boolean> _authenticationChangedHandler = null;

    @Inject
    AuthenticationApi(AuthenticationProvider authenticationProvider)
    {
        _authenticationProvider = authenticationProvider;
    }
    
    @Override
    public String getName()
    {
        return "authenticationService";
    }
    
    @Override
    public JSONObject onActivate()
    {
        // Each activation builds a new handler, adds it to the signal and overwrites this field.
        _authenticationChangedHandler = new Signal.Handler<Boolean>()
        {
            @Override
            public void onDispatch(Boolean isAuthenticated)
            {
                // Change updates use a null path, while the init JSON uses getName(). org.json's
                // put removes the key for a null value, so these updates have no "path" key.
                try
                {
                    // auth changed
                    sendUpdate(getUpdateJson(null, isAuthenticated));
                } 
                catch (JSONException e)
                {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                }
            }
        };
        
        _authenticationProvider.getAuthenticationChangedSignal().add(_authenticationChangedHandler);
        
        return super.onActivate();
    }

    /**
     * The intital data to push to this api service when content frame is loaded.
     */
    @Override
    protected JSONObject getInitJson()
    {
        JSONObject result = null;
        
        try
        {
            // Sends the authentication state at the moment the frame loads; later changes arrive
            // through the handler from onActivate.
            result = getUpdateJson(getName(), _authenticationProvider.isAuthenticated());
        }
        catch (JSONException e)
        {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
        
        return result;
    }
    
    /**
     * Handles all calls from the content frame that have been sent to this JsApi service.
     */
    @Override
    protected void call(final JsApiAction action)
    {
        try
        {
            // Methods other than displaySignIn are ignored silently; there is no
            // unsupported-method warning here.
            String method = action.data.getString("method");

            if (method.equals("displaySignIn"))
            {
                // display the authentication screen if not already authenticated.
                if (!_authenticationProvider.isAuthenticated())
                {
                    Activity currentActivity = MainApplication.getCurrentActivity();
                    
                    // instanceof is false for null, so no current activity, or one that is not a
                    // LibraryActivity, means the request is dropped.
                    if (currentActivity instanceof LibraryActivity)
                    {
                        // make sure we are passing along a final activity for anonymous class below
                        final Activity activity = currentActivity;                      
                        
                        // all of the ui stuff needs to be done in the main thread
                        currentActivity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                LibraryActivity libraryActivity = (LibraryActivity) activity;
                                libraryActivity.showAuthentication();
                            }
                        });
                    }
                }
            }
        }
        catch (JSONException e)
        {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }
    
    private JSONObject getUpdateJson(String path, boolean isAuthenticated) throws JSONException
    {
        JSONObject result = new JSONObject();
        JSONObject updateResult = new JSONObject();
        String token = null;
        String userName = null;
        
        // Token and user name come only from an EntitlementService. For other providers they stay
        // null, and put then leaves the "token" and "userName" keys out of the update.
        if (_authenticationProvider instanceof EntitlementService)
        {
            EntitlementService entitlementProvider = (EntitlementService) _authenticationProvider;
            token = entitlementProvider.getToken();
            userName = entitlementProvider.getUserName();
        }
        
        result.put("path", path);
        updateResult.put("isUserAuthenticated", isAuthenticated);
        updateResult.put("token", token);
        updateResult.put("userName", userName);
        result.put("update", updateResult);
        
        return result;
    }
}
