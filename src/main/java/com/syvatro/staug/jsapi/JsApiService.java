/*
 * Base for a named service that exposes data to one or more JsApiMediator pages. A mediator
 * activates the service once its page is ready and gets init JSON back. The service remembers
 * every mediator and later pushes updates to all of them under paths prefixed with its name.
 * Incoming actions are routed to add or call by their action string.
 */
package com.syvatro.staug.jsapi;

import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.google.common.base.Strings;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

public abstract class JsApiService {

    protected boolean _active = false;
    protected Set<JsApiMediator> _mediators = new CopyOnWriteArraySet<JsApiMediator>();

    protected abstract JSONObject getInitJson();
    public abstract String getName();

    public JSONObject onActivate() {
        return getInitJson();
    }

    /**
     * The first activation runs onActivate, where subclasses subscribe to their models; later
     * mediators only get fresh init JSON, so subscriptions happen once per service. A mediator
     * already in the set is not added twice.
     */
    public JSONObject activate(JsApiMediator mediator) {
        _mediators.add(mediator);
        JSONObject init;
        if (_active == false) {
            _active = true;
            init = onActivate();
        } else {
            init = getInitJson();
        }
        return init;
    }

    public void processAction(JsApiAction action) {
        if (action.action.equals("add")) {
            add(action);
        } else if (action.action.equals("call")) {
            call(action);
        } else {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, "Unknown JS action: %s", action.action);
        }
    }

    protected void add(JsApiAction action) {
        // override to implement specific service behaviors
    }

    protected void call(JsApiAction action) {
        // override to implement specific service behaviors
    }

    protected void sendUpdate(JSONObject update) {
        sendUpdate(update, null);
    }

    /**
     * Does nothing before the first activation. A null or empty path sends to the bare name,
     * otherwise to name.path, so "libraryService" and "folioMap" give "libraryService.folioMap".
     * The same update object goes to every mediator.
     */
    protected void sendUpdate(JSONObject update, String path) {
        if (_active) {
            String fullPath = getName();
            if (!Strings.isNullOrEmpty(path)) {
                fullPath = (fullPath + "." + path);
            }
            for(JsApiMediator mediator : _mediators) {
                mediator.sendJsonUpdate(update, fullPath);
            }
        }
    }
}
