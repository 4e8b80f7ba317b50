/*
 * Injected by DpsWebViewClient.onPageFinished, before adobedps_new_windows.js.
 * Defines window._adobedps_walkDomElements(visit): calls visit(element, window)
 * for every element of the page, depth first, going into the documents of
 * same-origin frames (visit gets the frame's window for their elements).
 */
(function () {
    if (window._adobedps_walkDomElements) {
        return;
    }

    function walk(element, win, visit) {
        visit(element, win);
        if (element.tagName === "IFRAME" || element.tagName === "FRAME") {
            var frameWindow = null;
            var frameDocument = null;
            try {
                frameWindow = element.contentWindow;
                frameDocument = element.contentDocument;
            } catch (e) {
                // A frame from another origin cannot be entered.
            }
            if (frameDocument && frameDocument.documentElement) {
                walk(frameDocument.documentElement, frameWindow, visit);
            }
        }
        for (var child = element.firstElementChild; child; child = child.nextElementSibling) {
            walk(child, win, visit);
        }
    }

    window._adobedps_walkDomElements = function (visit) {
        if (document.documentElement) {
            walk(document.documentElement, window, visit);
        }
    };
})();
