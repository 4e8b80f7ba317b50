/*
 * Opens URIs and intents in other apps from the activity that MainApplication reports as current,
 * after first asking the package manager whether any activity can handle them. The public URI and
 * file methods each build a view intent and pass it to the two handleIntent methods.
 * handleUriWithAnalytics also records HTTP clicks through the injected tracker before opening.
 * Every launch needs a current activity, and without one the methods log or return false.
 */
package com.syvatro.staug.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.analytics.TrackerService;
import com.syvatro.staug.analytics.UrlDestination;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.foliomodel.parser.OverlayType;

import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ExternalIntentHandler
{
    @Inject
    TrackerService _trackerService;

    /**
     * Members are injected from the application graph here, so even an instance built with new
     * gets its tracker.
     */
    public ExternalIntentHandler()
    {
        MainApplication.getApplication()
                .getApplicationGraph()
                .inject(this);
    }

    public boolean handleUriWithAnalytics(Uri uri, String articlePosition, OverlayType overlayType)
    {
        // Only HTTP URIs are tracked, and only while a current activity exists. Other schemes are
        // just logged. The URI is opened by handleUri whether or not it was tracked.
        if (UriUtils.isHttpUri(uri)) {
            Context context = MainApplication.getCurrentActivity();
            if (context != null) {
                _trackerService.trackURLClicks(
                    uri.toString(),
                    UrlDestination.IN_DEVICE_BROWSER,
                    articlePosition,
                    overlayType);
            }
        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Not tracking non-HTTP URI of: %s", uri);
        }
        return handleUri(uri);
    }

    public boolean handleUri(Uri uri)
    {
        return handleIntent(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Checks whether any installed activity resolves a view intent for the URI, without launching
     * it. Returns false for a null URI or when there is no current activity to reach the package
     * manager.
     */
    public boolean canHandleUri(final Uri url)
    {
        if (url == null)
        {
            return false;
        }
        Context context = MainApplication.getCurrentActivity();
        if (context == null)
        {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, url);
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, 0);
        return activities != null && !activities.isEmpty();
    }

    /**
     * Gets the current activity and delegates to it. With no current activity it logs the intent's
     * data and returns false.
     */
    public boolean handleIntent(final Intent intent)
    {
        boolean returnValue = false;
        Activity activity = MainApplication.getCurrentActivity();
        if (activity == null) {
            DpsLog.e(
                DpsLogCategory.EXTERNAL_INTENT_HANDLER,
                "No context available for the external intent: " + intent.getDataString());
        } else {
            returnValue = handleIntent(intent, activity);
        }
        return returnValue;
    }

    public boolean handleFileUri(Uri uri)
    {
        Intent i;
        boolean returnValue = false;

        String mimeType = null;
        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        if (fileExtension != null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
        }

        // The MIME type comes from the URI's file extension. For example, "page.html" maps to
        // text/html, which contains "html" and takes the browser branch. An unknown extension
        // leaves mimeType null and takes the generic branch.
        if (mimeType != null && mimeType.toLowerCase(Locale.ENGLISH).contains("html") )
        {
            // HTML files are opened explicitly in a browser: first try Chrome,
            // and if that fails fall back to the stock Browser activity
            i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, mimeType);
            i.setClassName("com.android.chrome", "com.android.chrome.Main");

            Intent i2 = new Intent(Intent.ACTION_VIEW);
            i2.setDataAndType(uri, mimeType);
            i2.setClassName("com.android.browser", "com.android.browser.BrowserActivity");

            // Because of short-circuiting, the second browser intent is tried only when the first
            // one is not handled, so at most one browser is launched.
            returnValue = handleIntent(i) || handleIntent(i2);
        }
        else
        {
            // Non HTML files are passed to any application that handles
            // them - a PDF viewer for example
            i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            // When mimeType is null, the intent carries only the data URI and no type.
            i.setDataAndType(uri, mimeType);

            returnValue = handleIntent(i);
        }

        if (!returnValue)
        {
            DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", uri);
        }

        return returnValue;
    }

    /**
     * Queries the package manager first, so an intent that nothing can handle is logged and
     * reported as false instead of being started.
     */
    private boolean handleIntent(Intent intent, Context ctx)
    {
        boolean returnValue = false;
        List<ResolveInfo> activities = ctx.getPackageManager().queryIntentActivities(intent, 0);

        if (activities == null || activities.isEmpty()) {
            DpsLog.e(
                DpsLogCategory.EXTERNAL_INTENT_HANDLER,
                "No activities available that can perform intent: " + intent.getDataString());
        } else {
            try {
                ctx.startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, anfe);
            }
            returnValue = true;
        }

        return returnValue;
    }
}
