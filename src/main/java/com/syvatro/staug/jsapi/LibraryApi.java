/*
 * Singleton service named libraryService that mirrors the library model's folio map into the page.
 * Its init JSON lists every folio under folioMap. After activation, the map's add and remove
 * signals push add or remove messages to folioMap, and per-folio changes reported through
 * FolioApiService go to folioMap['id']. Signal subscriptions are made on the first activation
 * only.
 */
package com.syvatro.staug.jsapi;

import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.library.model.LibraryModel;
import com.syvatro.staug.model.Folio;
import com.syvatro.staug.signal.Signal;
import com.syvatro.staug.signal.collection.SignalingMap;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class LibraryApi extends FolioApiService {

    private LibraryModel _libraryModel;
    private Signal.Handler<List<Folio>> _folioRemovedHandler = null;
    private Signal.Handler<List<Folio>> _folioAddedHandler = null;

    @Inject
    LibraryApi(LibraryModel libraryModel) {
        _libraryModel = libraryModel;
    }

    @Override
    public String getName() {
        return "libraryService";
    }

    @Override
    public JSONObject onActivate() {
        // Creates the handlers. It must run before they are added to the signals below, or null
        // handlers would be registered.
        init();

        SignalingMap<String,Folio> folios = _libraryModel.getFolios();
        // With no folio map at activation, no signals are subscribed, so later additions or
        // removals are not reported.
        if (folios != null) {
            folios.getAddSignal().add(_folioAddedHandler);
            folios.getRemoveSignal().add(_folioRemovedHandler);

            // Folios already present get their own change signals hooked up here, since the add
            // signal only covers later arrivals.
            for(Folio f : folios.values()) {
                addFolioSignals(f);
            }
        }
        return super.onActivate();
    }

    /**
     * Builds {"path":"libraryService","update":{"folioMap":[...]}}, where folioMap is an array of
     * folio objects. On a JSON error it returns null, which the mediator leaves out of its
     * _initialize array.
     */
    protected JSONObject getInitJson() {
        JSONObject result = null;
        try {
            result = new JSONObject();
            result.put("path", getName());

            JSONObject children = new JSONObject();
            JSONArray folios = new JSONArray();
            SignalingMap<String,Folio> source = _libraryModel.getFolios();
            // Iterates the map returned by clone() rather than the signaling map itself.
            Map<String,Folio> folioMap = source != null ? source.clone() : null;
            if (folioMap != null) {
                for (Folio f : folioMap.values()) {
                    folios.put(getFolioJson(f));
                }
            }
            children.put("folioMap", folios);
            result.put("update", children);

        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            result = null;
        }
        return result;
    }

    protected void init() {
        super.init();
        _folioAddedHandler = new Signal.Handler<List<Folio>>() {
            @Override
            public void onDispatch(List<Folio> folios) {
                onFolioAdded(folios);
            }
        };
        _folioRemovedHandler = new Signal.Handler<List<Folio>>() {
            @Override
            public void onDispatch(List<Folio> folios) {
                onFolioRemoved(folios);
            }
        };
    }

    @Override
    protected void sendFolioUpdate(JSONObject update, Folio folio) throws JSONException {
        JSONObject message = new JSONObject();
        message.put("update", update);
        sendUpdate(message, "folioMap['" + folio.getId() + "']");
    }

    private void sendFolioMapUpdate(JSONObject map) throws JSONException {
        sendUpdate(map, "folioMap");
    }

    /**
     * Subscribes each new folio's signals and sends {"add":[folio JSON...]} to
     * libraryService.folioMap. A JSON error drops the whole message after signals for the earlier
     * folios have already been added.
     */
    private void onFolioAdded(List<Folio> folios) {
        try {
            JSONObject message = new JSONObject();
            JSONArray jFolios = new JSONArray();
            for (Folio f : folios) {
                addFolioSignals(f);
                jFolios.put(getFolioJson(f));
            }
            message.put("add", jFolios);
            sendFolioMapUpdate(message);
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
    }

    /**
     * Unsubscribes each folio and sends only the ids, as {"remove":["id1",...]}.
     */
    private void onFolioRemoved(List<Folio> folios) {
        try {
            JSONObject message = new JSONObject();
            JSONArray jFolios = new JSONArray();
            for (Folio f : folios) {
                removeFolioSignals(f);
                jFolios.put(f.getId());
            }
            message.put("remove", jFolios);
            sendFolioMapUpdate(message);
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
    }

}
