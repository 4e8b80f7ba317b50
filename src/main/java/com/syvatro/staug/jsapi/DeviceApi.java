/*
 * Supplies device, purchasing and network details to the content frame, then pushes network
 * changes as they happen. getInitJson sends the path with the device id, an OS string, the device
 * name, whether a purchasing service exists, the online state and the network type. onActivate
 * registers a handler on the network-changed signal from NetworkUtils. Each later connectivity
 * change then sends a fresh isOnline and networkType pair through sendUpdate.
 */
package com.syvatro.staug.jsapi;

import android.net.NetworkInfo;
import android.os.Build;

import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.purchasing.PurchasingServiceFactory;
import com.syvatro.staug.signal.Signal;
import com.syvatro.staug.utils.DeviceUtils;
import com.syvatro.staug.utils.NetworkType;
import com.syvatro.staug.utils.NetworkUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JavaScript API service that provides device related information.
 *
 */
@Singleton
public class DeviceApi extends JsApiService
{
    DeviceUtils _deviceUtils;
    NetworkUtils _networkUtils;
    PurchasingServiceFactory _purchasingServiceFactory;
    /**
     * Holds the handler created by the most recent onActivate call; each call creates a new
     * handler and adds it to the signal.
     */
    private Signal.Handler<NetworkInfo> _networkChangeHandler = null;
    
    @Inject
    DeviceApi(DeviceUtils deviceUtils, NetworkUtils networkUtils, 
              PurchasingServiceFactory purchasingServiceFactory)
    {
        _deviceUtils = deviceUtils;
        _networkUtils = networkUtils;
        _purchasingServiceFactory = purchasingServiceFactory;
    }

    @Override
    public String getName()
    {
        return "deviceService";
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

            updateResult.put("deviceId", _deviceUtils.getDeviceId());
            // Build.VERSION.RELEASE is the OS release string, so a device on release 4.4 reports
            // "Android 4.4".
            updateResult.put("os", "Android " + Build.VERSION.RELEASE);
            updateResult.put("deviceName", _deviceUtils.getDeviceName());
            // True only when the factory returns a purchasing service at the moment the init JSON
            // is built; this value is not pushed again later.
            updateResult.put("isPurchasingEnabled", _purchasingServiceFactory.getPurchasingService() != null);
            updateResult.put("isOnline", _networkUtils.isOnline());
            updateResult.put("networkType", NetworkType.getNetworkType(_networkUtils.getNetworkInfo()).toString());
            // The visitor id key carries the same device id already sent as "deviceId".
            updateResult.put("omnitureVisitorId", _deviceUtils.getDeviceId());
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
     * When the api service is activated we will signal to the content frame whenever the network connectivity changes.
     */
    @Override
    public JSONObject onActivate()
    {
        _networkChangeHandler = new Signal.Handler<NetworkInfo>()
        {
            @Override
            public void onDispatch(NetworkInfo networkInfo)
            {
                JSONObject result = new JSONObject();
                JSONObject updateResult = new JSONObject();
                // A null NetworkInfo counts as offline, so the type lookup below is reached only
                // with a connected, non-null NetworkInfo.
                boolean isOnline = networkInfo != null && networkInfo.isConnected();
                
                try
                {
                    // When offline, the type is reported as UNKNOWN rather than derived, so a
                    // disconnected network yields UNKNOWN's string together with "isOnline":
                    // false.
                    updateResult.put("networkType", isOnline ? NetworkType.getNetworkType(networkInfo).toString() : NetworkType.UNKNOWN.toString());
                    updateResult.put("isOnline", isOnline);
                    result.put("update", updateResult);
                } 
                catch (JSONException e)
                {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                }
                
                // Sent even after a JSONException, so the frame may receive an update that is
                // missing some fields. Unlike the init payload, it includes no "path" key.
                sendUpdate(result);
            }
        };
        
        _networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);
        
        // The handler is registered before the superclass activation result is returned.
        return super.onActivate();
    }
}
