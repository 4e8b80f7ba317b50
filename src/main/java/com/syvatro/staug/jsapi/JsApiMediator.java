/*
 * Bridges a WebView page and a set of named JsApiService objects through JSON messages. The page
 * calls out() with JSON, and processJson reacts to three event types. A bridge-initialized event
 * records where the page's bridge object lives. A ready event records the API version and id and
 * activates every registered service. An actions event routes each action to the service named by
 * its destination. Outgoing data goes through sendToBridge, which builds a javascript: URL that
 * calls input on the bridge object, so the bridge location must arrive before anything is sent.
 */
package com.syvatro.staug.jsapi;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.utils.Version;
import com.syvatro.staug.utils.concurrent.ThreadUtils;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsApiMediator {

    /**
     * Services keyed by getName(). LinkedHashMap keeps registration order, which is the order
     * services are activated and their init objects sent. Subclasses fill it in their
     * constructors, and a second service with the same name replaces the first.
     */
    protected Map<String, JsApiService> _services = new LinkedHashMap<String, JsApiService>();

    private String _bridgeLocation = null;
    private Version _apiVersion = null;
    private String _apiId = null;
    private Boolean _canSendPartialInput = null;
    private WebView _webView = null;

    @Inject
    ThreadUtils _threadUtils;

    public JsApiMediator(WebView webView) {
        _webView = webView;
        // Injects _threadUtils and, for a subclass instance, that subclass's @Inject fields too,
        // since the graph picks the adapter of the runtime class. Subclass constructors rely on
        // this having run before their bodies.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Entry point for the page's JavaScript, which WebView calls off the UI thread. It accepts
     * either one event object or an array of them, and any other top-level JSON value is ignored.
     * A parse error or a non-object array element stops processing at that point and logs the
     * whole chunk; elements before it have already been handled.
     */
    @JavascriptInterface
    public void out(String chunk) {
        try {
            Object json = new JSONTokener(chunk).nextValue();
            if (json instanceof JSONArray) {
                JSONArray array = (JSONArray) json;
                int length = array.length();
                for (int i = 0; i < length; i++) {
                    processJson(array.getJSONObject(i));
                }
            } else if (json instanceof JSONObject) {
                processJson((JSONObject)json);
            }
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, "Can't parse JSON data from bridge: %s", chunk);
        }
    }

    /**
     * Adds path to the caller's own object, then sends it as a one-element array to the bridge's
     * _update method. For example, path "libraryService.folioMap" produces
     * [{...,"path":"libraryService.folioMap"}].
     */
    public void sendJsonUpdate(JSONObject update, String path) {
        try {
            update.put("path", path);
            JSONArray array = new JSONArray();
            array.put(update);
            sendToBridge(array, "_update");

        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
    }

    /**
     * Event type that triggers service activation. Subclasses override both this and the actions
     * type to match their page's event names.
     */
    protected String getJsApiReadyEventType() {
        return "";
    }

    protected String getJsApiActionsEventType() {
        return "";
    }

    /**
     * Each service's activate adds this mediator to that service's mediator set. Null init objects
     * are skipped, and _initialize is sent even when the array ends up empty.
     */
    private void initializeServices() {
        JSONArray initArray = new JSONArray();
        for (JsApiService service : _services.values()) {
            JSONObject initObject = service.activate(this);
            if (initObject != null) {
                initArray.put(initObject);
            }
        }
        sendToBridge(initArray, "_initialize");
    }

    private void processJson(JSONObject object) throws JSONException {
        // Each message must carry an event object with a string type; otherwise JSONException
        // propagates to out().
        JSONObject event = object.getJSONObject("event");
        String type = event.getString("type");
        // Stores the dotted path of the page's bridge object, which sendToBridge needs to address
        // any message.
        if (type.equals("BridgeInitialized")) {
            _bridgeLocation = event.getString("bridgeLocation");
        } else if (type.equals(getJsApiReadyEventType())) {
            _apiVersion = Version.fromString(event.getString("version"));
            _apiId = event.getString("id");
            DpsLog.v(DpsLogCategory.JS_BRIDGE, "%s: version: %s id: %s", getJsApiReadyEventType(), _apiVersion, _apiId);
            // A repeated ready event re-runs activation; services already active just return fresh
            // init JSON.
            initializeServices();
        } else if (type.equals(getJsApiActionsEventType())) {
            JSONArray jActions = event.getJSONArray("actions");
            int len = jActions.length();
            for (int i = 0; i < len; i++) {
                JsApiAction action = new JsApiAction(jActions.getJSONObject(i));
                // Actions whose destination matches no registered service name are dropped without
                // logging.
                if (_services.containsKey(action.getDestination())) {
                    _services.get(action.getDestination()).processAction(action);
                }
            }
        }
    }

    /**
     * Caches whether the page API version is above 1.0, so 1.1 gives true and 1.0 gives false. The
     * first call must come after the ready event has set _apiVersion, and the cached answer stays
     * even if a later ready event reports another version.
     */
    private boolean canSendPartialInput() {
        if (_canSendPartialInput == null) {
            Version version0 = new Version(1, 0);
            _canSendPartialInput = _apiVersion.compareTo(version0) > 0;
        }
        return _canSendPartialInput;
    }

    private void sendToBridge(JSONArray array, final String method) {
        final String messageString = array.toString();
        if (canSendPartialInput() && messageString.length() > MESSAGE_CHUNK_SIZE) {
        }
        // loadUrl is posted to the UI thread because WebView methods must run there, while out()
        // arrives on a WebView background thread.
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The script walks window along the dot-separated bridge location and calls input
                // on the result. With location "app.bridge" and method "_update" it runs
                // window.app.bridge.input([...],'_update'). The JSON text is inserted as a
                // JavaScript literal, and quote() turns the location into a string literal.
                _webView.loadUrl(String.format(Locale.US,
                        "javascript:(function(){var b=window,p=%s.split('.');"
                                + "for(var i=0;i<p.length;i++){b=b[p[i]];}"
                                + "b.input(%s,'%s');})()",
                        JSONObject.quote(_bridgeLocation), messageString, method));
            }
        });
    }

    public String getId() {
        return _apiId;
    }

    /**
     * Length threshold, in characters, compared with the serialized message: 1024 * 1024 =
     * 1048576.
     */
    public static int MESSAGE_CHUNK_SIZE = 1024 * 1024;
}
