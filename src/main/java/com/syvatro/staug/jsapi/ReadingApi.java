/*
 * Singleton service named readingService that exposes the folio view model's current folio to the
 * page. Init and change messages take the form
 * {"path":"readingService","update":{"currentFolio":...}}. When the current folio changes, signals
 * move from the old folio to the new one and a full update is sent. Per-folio changes from
 * FolioApiService go to readingService.currentFolio.
 */
package com.syvatro.staug.jsapi;

import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.folioview.model.FolioViewModel;
import com.syvatro.staug.model.Folio;
import com.syvatro.staug.signal.ChangeSignalMessage;
import com.syvatro.staug.signal.Signal;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class ReadingApi extends FolioApiService {

    private FolioViewModel _folioViewModel;
    private Signal.Handler<ChangeSignalMessage<Folio>> _currentFolioChanged = null;

    @Inject
    public ReadingApi(FolioViewModel folioViewModel) {
        super();
        _folioViewModel = folioViewModel;
    }

    @Override
    public String getName() {
        return "readingService";
    }

    protected JSONObject getInitJson() {
        JSONObject result = null;
        try {
            // On a JSON error this returns null, so the mediator sends no init object for this
            // service.
            result = getFolioUpdateJson(getCurrentFolio());
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
        return result;
    }

    @Override
    public JSONObject onActivate() {
        // Handler creation must come before the handler is added to the view model's signal. These
        // subscriptions happen only on the first activation.
        init();
        addFolioSignals(getCurrentFolio());
        _folioViewModel.getCurrentFolioChangedSignal().add(_currentFolioChanged);
        return super.onActivate();
    }

    @Override
    protected void sendFolioUpdate(JSONObject update, Folio folio) throws JSONException {
        // The folio argument plays no part in the path, which is always currentFolio.
        JSONObject message = new JSONObject();
        message.put("update", update);
        sendUpdate(message, "currentFolio");
    }

    protected void init() {
        super.init();
        _currentFolioChanged = new Signal.Handler<ChangeSignalMessage<Folio>>() {
            @Override
            public void onDispatch(ChangeSignalMessage<Folio> message) {
                onCurrentFolioChanged(message.getOldValue(), message.getNewValue());
            }
        };
    }

    private Folio getCurrentFolio() {
        return _folioViewModel.getCurrentFolio();
    }

    /**
     * The old folio's signals are always removed. When the new folio is null, nothing further is
     * subscribed and no update is sent.
     */
    private void onCurrentFolioChanged(Folio oldFolio, Folio newFolio) {
        removeFolioSignals(oldFolio);
        if (newFolio != null) {
            addFolioSignals(newFolio);
            try {
                // With no path argument the update goes to readingService itself, and the mediator
                // overwrites the path field inside the JSON with that same value.
                sendUpdate(getFolioUpdateJson(newFolio));
            } catch (JSONException e) {
                DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            }
        }
    }

    private JSONObject getFolioUpdateJson(Folio folio) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("path", getName());
        JSONObject children = new JSONObject();
        children.put("currentFolio", getFolioJson(folio));
        result.put("update", children);
        return result;
    }
}
