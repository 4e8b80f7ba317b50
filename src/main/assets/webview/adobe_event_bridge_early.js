/*
 * Injected by DpsWebViewClient.onPageStarted, before the page's own scripts run.
 * Marks every event whose default action a page handler prevents, so that
 * adobe_event_bridge.js can tell the viewer a touch was consumed by the page
 * even where Event.defaultPrevented is not available.
 */
(function () {
    if (window._adobedpsEarlyEventBridge) {
        return;
    }
    window._adobedpsEarlyEventBridge = true;

    var preventDefault = Event.prototype.preventDefault;
    Event.prototype.preventDefault = function () {
        this._adobedpsDefaultPrevented = true;
        return preventDefault.apply(this, arguments);
    };
})();
