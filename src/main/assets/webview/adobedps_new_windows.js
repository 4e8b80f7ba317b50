/*
 * Injected by DpsWebViewClient.onPageFinished, after adobedps_walk_dom_elements.js.
 * What the page would open outside itself goes to the viewer through
 * window._adobedps_native_overlay.openInNewWindow(url), which navigates in the
 * folio (navto:, goto:), opens a file or hands the link to another app:
 * links with a target other than the page's own frames, links to navto: and
 * goto: addresses, and window.open calls, in the page and its same-origin frames.
 */
(function () {
    var bridge = window._adobedps_native_overlay;
    if (!bridge || !window._adobedps_walkDomElements) {
        return;
    }

    function opensNewWindow(link) {
        var target = (link.getAttribute("target") || "").toLowerCase();
        var scheme = (link.protocol || "").toLowerCase();
        return scheme === "navto:" || scheme === "goto:"
            || (target !== "" && target !== "_self" && target !== "_parent" && target !== "_top");
    }

    function onLinkClick(event) {
        if (opensNewWindow(this)) {
            event.preventDefault();
            bridge.openInNewWindow(this.href);
        }
    }

    window._adobedps_walkDomElements(function (element, win) {
        if (!win._adobedpsNewWindows) {
            win._adobedpsNewWindows = true;
            win.open = function (url) {
                if (url) {
                    var link = win.document.createElement("a");
                    link.href = url;
                    bridge.openInNewWindow(link.href);
                }
                return null;
            };
        }
        if ((element.tagName === "A" || element.tagName === "AREA") && element.href
                && !element._adobedpsNewWindowLink) {
            element._adobedpsNewWindowLink = true;
            element.addEventListener("click", onLinkClick, false);
        }
    });
})();
