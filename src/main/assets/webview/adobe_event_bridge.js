/*
 * Injected by DpsWebViewClient.onPageFinished, which first puts true or false
 * (whether the device runs API 15 or older) in place of the isApi15 value.
 * Reports the page's touch events to the viewer through the overlay bridge
 * (window._adobedps_native_overlay.jsEvent), which decides whether the gesture
 * belongs to the web view or to the viewer: type, pointer position (CSS pixels
 * in the view), movement since the previous event, and whether a page handler
 * consumed the event. The listeners sit on the window in the bubbling phase,
 * so the page's own handlers have run by then.
 */
(function () {
    var bridge = window._adobedps_native_overlay;
    if (!bridge || window._adobedpsEventBridge) {
        return;
    }
    window._adobedpsEventBridge = true;

    var isApi15 = VALUE_FROM_JAVA__IS_API_15;
    var lastX = 0;
    var lastY = 0;

    function onTouch(event) {
        var touch = (event.touches && event.touches.length > 0) ? event.touches[0]
            : (event.changedTouches && event.changedTouches.length > 0) ? event.changedTouches[0] : null;
        var x = touch ? Math.round(touch.clientX) : lastX;
        var y = touch ? Math.round(touch.clientY) : lastY;
        var dx = event.type === "touchstart" ? 0 : x - lastX;
        var dy = event.type === "touchstart" ? 0 : y - lastY;
        lastX = x;
        lastY = y;

        var consumed = event.defaultPrevented === true || event._adobedpsDefaultPrevented === true;

        // On API 15 the web view stops sending touch moves to the page unless the
        // default action is prevented; a move the web view cannot scroll goes to
        // the viewer, so the page keeps receiving the moves of that gesture.
        if (isApi15 && event.type === "touchmove" && !consumed && !bridge.api15CanScroll(x, y, dx, dy)) {
            preventDefault(event);
        }

        bridge.jsEvent(event.type, x, y, dx, dy, consumed);
    }

    // Calls the original preventDefault, so the event is not marked as consumed
    // by the page.
    function preventDefault(event) {
        var marked = event._adobedpsDefaultPrevented;
        event.preventDefault();
        event._adobedpsDefaultPrevented = marked;
    }

    var types = ["touchstart", "touchmove", "touchend", "touchcancel", "touchleave"];
    for (var i = 0; i < types.length; i++) {
        window.addEventListener(types[i], onTouch, false);
    }
})();
