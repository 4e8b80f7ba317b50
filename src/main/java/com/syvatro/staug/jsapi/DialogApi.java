/*
 * Handles JavaScript bridge calls for the service named "dialogService" by reading "method" and
 * "url" from the action data. An "open" method shows the url in a WebViewActivity started from the
 * current activity, while "openExternal" passes the parsed Uri to the injected
 * ExternalIntentHandler. Unknown methods and malformed data are only logged, and getInitJson
 * reports just the service path.
 */
package com.syvatro.staug.jsapi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.WebViewActivity;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.utils.ExternalIntentHandler;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service module to handle javascript dialog API
 */
@Singleton
public class DialogApi extends JsApiService
{
    /**
     * The injected handler is kept for the "openExternal" branch of call.
     */
    @Inject
    public DialogApi(ExternalIntentHandler externalIntentHandler)
    {
        _externalIntentHandler = externalIntentHandler;
    }

    @Override
    public String getName()
    {
        return "dialogService";
    }

    @Override
    protected JSONObject getInitJson()
    {
        // Yields {"path":"dialogService"}, or null after logging if building the object throws.
        JSONObject data = null;
        try
        {
            data = new JSONObject();
            data.put("path", getName());
        }
        catch (JSONException e)
        {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            data = null;
        }
        return data;
    }

    @Override
    protected void call(JsApiAction action)
    {
        try
        {
            // getString throws JSONException when a key is absent, so a request without "url"
            // fails even for an unsupported method and ends in the warning below.
            String method = action.data.getString("method");
            String url = action.data.getString("url");
            if (method.equals("open"))
            {
                openUrl(url);
            }
            else if (method.equals("openExternal"))
            {
                // Uri.parse does not validate the text; the handler receives whatever was sent.
                _externalIntentHandler.handleUri(Uri.parse(url));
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
     * Method opens a new WebViewActivity class to execute the passed in url
     *
     * @param url URL to execute.
     */
    private void openUrl(String url)
    {
        // A null current activity means there is nothing to start from, so the request is logged
        // and dropped.
        Activity context = MainApplication.getCurrentActivity();
        if (context != null)
        {
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("url", url);
            // With this flag an already running WebViewActivity in the task is brought to the
            // front instead of a new instance being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(intent);
        }
        else
        {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open folio because the currentActivity is null");
        }
    }

    ExternalIntentHandler _externalIntentHandler;

}
