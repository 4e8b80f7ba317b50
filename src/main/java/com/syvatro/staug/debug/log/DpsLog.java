package com.syvatro.staug.debug.log;

import android.util.Log;
import android.widget.Toast;

import com.syvatro.staug.MainApplication;

import java.util.Locale;

/**
 * A class to wrap the Android log system into a DPS-specific class that
 * allows us to add features, filter specific log messages, etc.
 *
 */
public final class DpsLog
{
    /**
     * @param logCategory the category
     * @param exception the exception
     * @param message the message
     * @param args arguments
     */
    public static void d(final DpsLogCategory logCategory, final Throwable exception, final String message,
                         final Object... args) {
        if (logCategory.isEnabled()) {
        }
    }

    /**
     * @param logCategory the category
     * @param message the message
     * @param args arguments
     */
    public static void d(final DpsLogCategory logCategory, final String message, final Object... args) {
        if (logCategory.isEnabled()) {
        }
    }

    /**
     * @param logCategory the category
     * @param exception the exception
     * @param message the message
     * @param args arguments
     */
    public static void e(final DpsLogCategory logCategory, final Throwable exception, final String message,
                         final Object... args) {
        if (logCategory.isEnabled()) {
            // Formatting runs only for enabled categories, so disabled categories do not pay the
            // cost of String.format.
            Log.e(logCategory.getTag(), createFormattedString(message, args), exception);
        }
    }

    /**
     * @param logCategory the category
     * @param message the message
     * @param args arguments
     */
    public static void e(final DpsLogCategory logCategory, final String message, final Object... args) {
        if (logCategory.isEnabled()) {
            Log.e(logCategory.getTag(), createFormattedString(message, args));
        }
    }

    /**
     * @param logCategory the category
     * @param exception the exception
     */
    public static void e(final DpsLogCategory logCategory, final Throwable exception) {
        if (logCategory.isEnabled()) {
            // Only the exception carries information here, so the message is empty.
            Log.e(logCategory.getTag(), "", exception);
        }
    }

    /**
     * @param logCategory the category
     * @param exception the exception
     * @param message the message
     * @param args arguments
     */
    public static void i(final DpsLogCategory logCategory, final Throwable exception, final String message,
                         final Object... args) {
        if (logCategory.isEnabled()) {
            Log.i(logCategory.getTag(), createFormattedString(message, args), exception);
        }
    }

    /**
     * @param logCategory the category
     * @param message the message
     * @param args arguments
     */
    public static void i(final DpsLogCategory logCategory, final String message, final Object... args) {
        if (logCategory.isEnabled()) {
            Log.i(logCategory.getTag(), createFormattedString(message, args));
        }
    }

    /**
     * @param logCategory the category
     * @param exception the exception
     * @param message the message
     * @param args arguments
     */
    public static void v(final DpsLogCategory logCategory, final Throwable exception, final String message,
                         final Object... args) {
        if (logCategory.isEnabled()) {
        }
    }

    /**
     * @param logCategory the category
     * @param message the message
     * @param args arguments
     */
    public static void v(final DpsLogCategory logCategory, final String message, final Object... args) {
        if (logCategory.isEnabled()) {
        }
    }

    /**
     * @param logCategory the category
     * @param exception  the exception
     * @param message the message
     * @param args arguments
     */
    public static void w(final DpsLogCategory logCategory, final Throwable exception, final String message,
                         final Object... args) {
        if (logCategory.isEnabled()) {
            Log.w(logCategory.getTag(), createFormattedString(message, args), exception);
        }
    }

    /**
     * @param logCategory the category
     * @param message the message
     * @param args arguments
     */
    public static void w(final DpsLogCategory logCategory, final String message, final Object... args) {
        if (logCategory.isEnabled()) {
            Log.w(logCategory.getTag(), createFormattedString(message, args));
        }
    }

    /**
     * @param logCategory the category
     * @param exception the exception
     */
    public static void w(final DpsLogCategory logCategory, final Throwable exception) {
        if (logCategory.isEnabled()) {
            // This uses the Log.w overload that takes only a Throwable, so no message is
            // formatted.
            Log.w(logCategory.getTag(), exception);
        }
    }

    /**
     * Log the WTF message
     * @param logCategory The category
     * @param exception The exception
     * @param message The message
     * @param args The arguments
     */
    public static void wtf(final DpsLogCategory logCategory, final Throwable exception,
                           final String message, final Object... args) {
        if (logCategory.isEnabled()) {
            // Log.wtf reports a condition that should never happen. Depending on system settings,
            // Android may end the process.
            Log.wtf(logCategory.getTag(), createFormattedString(message, args), exception);
        }
    }

    /**
     * @param logCategory the category
     * @param message the message
     * @param args arguments
     */
    public static void wtf(final DpsLogCategory logCategory, final String message, final Object... args) {
        if (logCategory.isEnabled()) {
            Log.wtf(logCategory.getTag(), createFormattedString(message, args));
        }
    }

    /**
     * Logs the message as a warning and shows it in a long toast.
     * @param logCategory the category
     * @param message the message
     * @param args arguments
     */
    public static void toast(DpsLogCategory logCategory, final String message, final Object... args) {
        // Unlike the other methods, this one accepts a null category and then does nothing.
        if (logCategory != null && logCategory.isEnabled()) {
            String messageToToast = null;

            if (message != null) {
                messageToToast = createFormattedString(message, args);
            }

            Log.w(logCategory.getTag(), messageToToast);

            // A toast is shown only when there is a message. The warning is logged either way.
            if (messageToToast != null) {
                // Toast.makeText needs a Looper on the calling thread, so callers are expected to
                // be on the main thread.
                Toast.makeText(MainApplication.getAppContext(), messageToToast, Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    private static String createFormattedString(final String message, final Object... args) {
        try {
            // Locale.US keeps number formatting the same on every device, for example a decimal
            // point rather than a comma.
            return (String.format(Locale.US, message, args));
        } catch (final Exception e) {
            // A bad pattern, mismatched arguments or a null message returns the exception text
            // instead of throwing, so a faulty log call never breaks the caller.
            return (e.toString());
        }
    }

    /**
     * Only static methods are provided, so no instances can be created.
     */
    private DpsLog() {
    }
}
