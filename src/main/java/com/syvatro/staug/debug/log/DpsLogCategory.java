package com.syvatro.staug.debug.log;

/**
 * An enumeration of all possible tags so that they're all declared in one location. This reduces
 * the possibility of either different or incorrect tags. All tags are limited to 23 characters by
 * Android. If the tag is longer than 23 it's truncated to 23 characters in the constructor.
 *
 */
public enum DpsLogCategory {
    ACTIVITY("ACTIVITY"),
    ANALYTICS("ANALYTICS"),
    AUDIO("AUDIO"),
    AUTHENTICATION("AUTHENTICATION"),
    AUTH_VIEW("AUTH VIEW"),
    BACKGROUND_SERVICE("BACKGROUND SERVICE"),
    BITMAP_POOLING("BITMAP POOLING"),
    CONFIG("CONFIG"),
    CONTENT_LIFECYCLE("CONTENT LIFECYCLE"),
    DATABASE("DATABASE"),
    DISTRIBUTION("DISTRIBUTION"),
    DOWNLOAD("DOWNLOAD"),
    ENTITLEMENT("ENTITLEMENT"),
    EXTERNAL_INTENT_HANDLER("EXTERNAL INTENT HANDLER"),
    FOLIO_ARCHIVE("FOLIO ARCHIVE"),
    FOLIO_CACHE_STRATEGY("FOLIO CACHE STRATEGY"),
    FOLIO_CONTROLLER("FOLIO CONTROLLER"),
    FOLIO_PROCESSING("FOLIO PROCESSING"),
    FOLIO_VIEW("FOLIO VIEW"),
    FOLIO_VIEWMODEL("FOLIO VIEWMODEL"),
    GESTURE("GESTURE"),
    PURCHASING("PURCHASING"),
    HYPERLINKS("HYPERLINKS"),
    INSTANTVIEWING("INSTANT VIEWING"),
    IMAGE_VIEW_LOADING("IMAGE VIEW LOADING"),
    JS_BRIDGE("JS BRIDGE"),
    LIBRARY_UPDATE("LIBRARY_UPDATE"),
    LIBRARY_VIEW("LIBRARY VIEW"),
    LOG_TEST("LOG TEST"),
    MEMORY("MEMORY"),
    MODEL("MODEL"),
    MSO("MSO"),
    NETWORK("NETWORK"),
    OPERATIONS("OPERATIONS"),
    OVERLAYS("OVERLAYS"),
    PDF("PDF"),
    /**
     * PREVIEW_IMAGES and RENDERER pass false, so every call using these categories is dropped.
     */
    PREVIEW_IMAGES("PREVIEW IMAGES", false),
    REMOTE_IMAGE_SERVICE("REMOTE IMAGE SERVICE"),
    RENDERER("RENDERER", false),
    SDK("SDK"),
    SETTINGS("SETTINGS"),
    TOC("TOC"),
    TEMPORARY("TEMPORARY"),
    PERFORMANCE("PERFORMANCE"),
    UTILS("UTILS"),
    VIDEO("VIDEO"),
    WEBVIEW("WEBVIEW"),
    HTML("HTML"),
            ;

    /**
     * All categories are enabled unless the two-argument constructor passes false.
     */
    private boolean _isEnabled = true;
    private final String _tag;

    private DpsLogCategory(final String tag) {
        // A null tag falls back to this placeholder.
        String usedTag = "INVALIDTAG";

        if (tag != null) {
            usedTag = tag;
        }

        // Tags longer than 23 characters are cut to 23. "EXTERNAL INTENT HANDLER" is exactly 23
        // characters and is kept whole. Reaching this branch means tag is non-null, because the
        // placeholder is shorter.
        if (usedTag.length() > 23) {
            usedTag = tag.substring(0, 23);
        }

        _tag = usedTag;
    }

    private DpsLogCategory(final String tag, final boolean isEnabled) {
        // The tag rules are applied first; only the enabled flag is overridden afterwards.
        this(tag);
        _isEnabled = isEnabled;
    }

    /**
     * @return true if enabled, false otherwise
     */
    public boolean isEnabled() {
        return _isEnabled;
    }

    /**
     * @return the tag
     */
    public String getTag() {
        return _tag;
    }
}
