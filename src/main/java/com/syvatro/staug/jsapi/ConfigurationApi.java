/*
 * Reports application configuration to the content frame and answers its requests on whether a URL
 * can be opened. getInitJson sends the service path along with the application id, the marketing
 * version and the viewer version. call handles only "canOpenURL": it asks the injected
 * ExternalIntentHandler and replies through sendUpdate, echoing the caller's callbackId. Unlike
 * the other services here, the class is not marked @Singleton.
 */
package com.syvatro.staug.jsapi;

import android.net.Uri;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.utils.DeviceUtils;
import com.syvatro.staug.utils.ExternalIntentHandler;
import com.google.common.base.Strings;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JavaScript API that provides information about the application configuration.
 */
public class ConfigurationApi extends JsApiService
{
    private DeviceUtils _deviceUtils;
    private ExternalIntentHandler _externalIntentHandler;
    
    @Inject
    public ConfigurationApi(DeviceUtils deviceUtils, ExternalIntentHandler externalIntentHandler)
    {
        _deviceUtils = deviceUtils;
        _externalIntentHandler = externalIntentHandler;
    }
    
    @Override
    public String getName()
    {
        return "configurationService";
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
            result = new JSONObject();
            JSONObject updateResult = new JSONObject();
            
            result.put("path", getName());
            
            updateResult.put("applicationID", _deviceUtils.getApplicationId());
            updateResult.put("applicationVersion", _deviceUtils.getMarketingVersion());
            // The viewer version is taken from MainApplication.VIEWER_VERSION rather than from
            // DeviceUtils.
            updateResult.put("adobeApplicationVersion", MainApplication.VIEWER_VERSION.toString());
            
            result.put("update", updateResult);
        }
        catch (JSONException e)
        {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            result = null;
        }
        
        return result;
    }
    
    /**
     * Handles the calls from the content frame asking whether a URL can be opened.
     */
    @Override
    protected void call(JsApiAction action)
    {
        try
        {
            String method = action.data.getString("method");
            
            if (method.equals("canOpenURL"))
            {
                // getString throws when "url" or "callbackId" is absent, which ends in the catch
                // with no reply. Values that are present but empty pass this step and are filtered
                // below.
                String url = action.data.getString("url");
                String callbackId = action.data.getString("callbackId");
                
                // An empty url or callbackId sends nothing back, so the frame receives no answer
                // for that request.
                if (!Strings.isNullOrEmpty(url) && !Strings.isNullOrEmpty(callbackId))
                {
                    JSONObject result = new JSONObject();
                    JSONObject updateResult = new JSONObject();
                    // The reply carries no "path" key, only the echoed callbackId and the result,
                    // for example {"update":{"callbackId":"7","urlCanBeOpened":true}}.
                    updateResult.put("callbackId", callbackId);
                    updateResult.put("urlCanBeOpened", canUrlBeOpened(url));
                    result.put("update", updateResult);
                    sendUpdate(result);
                }
            }
            else
            {
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
            }
        } 
        catch (JSONException e)
        {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }
    
    /**
     * Returns false whenever parsing or the handler check throws, so the caller always has a
     * boolean to send.
     */
    private boolean canUrlBeOpened(String url)
    {
        boolean result = false;
            
        try
        {
            Uri uri = Uri.parse(url);
            result = _externalIntentHandler.canHandleUri(uri) ? true : false;
        }
        catch (Exception e)
        {
            // nothing to do. we need the boolean to be returned even if there is an exception.
        }
        
        return result;
    }
}
