package com.syvatro.staug.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.foliomodel.Dimension;
import com.syvatro.staug.model.Orientation;
import com.google.common.base.Strings;

import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Facts about the device and this installation: ids, versions, memory, orientation and display
 * size.
 */
@Singleton
public class DeviceUtils {
    private static final int MEGABYTE = 1024 * 1024;

    private final Context _context;
    private final SharedPreferencesFactory _sharedPreferencesFactory;
    private String _deviceId = null;

    @Inject
    public DeviceUtils(Context context, SharedPreferencesFactory sharedPreferencesFactory) {
        _context = context;
        _sharedPreferencesFactory = sharedPreferencesFactory;
    }

    /**
     * The version name of this build, or "" for a development (debug-signed) build. Never null.
     */
    public String getClientVersion() {
        return ConfigurationUtils.isDevelopmentBuild(_context) ? "" : getMarketingVersion();
    }

    /**
     * The version name the app is published with.
     */
    public String getMarketingVersion() {
        String version = null;
        try {
            PackageInfo info = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            DpsLog.e(DpsLogCategory.UTILS, e);
        }
        // An unknown package or a missing versionName gives "" instead of null.
        return Strings.nullToEmpty(version);
    }

    public String getApplicationId() {
        return _context.getPackageName();
    }

    /**
     * ANDROID_ID, or, where the device gives none, a random id made once and kept in the
     * preferences.
     */
    public synchronized String getDeviceId() {
        // synchronized, so the lookup, and any new id, happen once per instance even with
        // concurrent callers.
        if (_deviceId == null) {
            _deviceId = Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // An empty ANDROID_ID is treated the same as none.
            if (Strings.isNullOrEmpty(_deviceId)) {
                SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences("DevicePrefs", Context.MODE_PRIVATE);
                _deviceId = preferences.getString("deviceId", null);
                // A stored id wins over a new one, so the fallback id stays the same across
                // launches until the preferences are cleared.
                if (_deviceId == null) {
                    _deviceId = UUID.randomUUID().toString();
                    // apply writes in the background; the id is already in _deviceId for this run.
                    preferences.edit().putString("deviceId", _deviceId).apply();
                }
            }
        }
        return _deviceId;
    }

    public String getDeviceName() {
        // trim drops the joining space when MANUFACTURER or MODEL is empty.
        return (Build.MANUFACTURER + " " + Build.MODEL).trim();
    }

    /**
     * The heap limit of this process in megabytes, kept small enough that callers can turn it
     * into bytes within an int.
     */
    public int getMaxMemory() {
        // Caps the result at Integer.MAX_VALUE / MEGABYTE (2047), so the result times MEGABYTE
        // fits an int. A 512 MB heap gives 512, and an unlimited heap gives 2047.
        return (int) Math.min(Runtime.getRuntime().maxMemory() / MEGABYTE, Integer.MAX_VALUE / MEGABYTE);
    }

    public Orientation getCurrentOrientation() {
        // Anything but landscape, including square or undefined, counts as portrait.
        return _context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
    }

    /**
     * The natural orientation of the device: the current one when the display is not rotated (or
     * turned upside down), the other one when it is rotated by 90 or 270 degrees.
     */
    public Orientation getDefaultOrientation() {
        int rotation = ((WindowManager) _context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        // At 90 or 270 degrees the current orientation is the opposite of the natural one; for
        // example, a device in portrait at 90 degrees is naturally landscape.
        boolean rotated = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
        Orientation current = getCurrentOrientation();
        if (!rotated) {
            return current;
        }
        return current == Orientation.PORTRAIT ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
    }

    /**
     * The display in portrait: the short edge as width, the long edge as height.
     */
    public Dimension getPortraitDisplaySpace() {
        DisplayMetrics metrics = _context.getResources().getDisplayMetrics();
        // Does not depend on the current rotation: 1080x1920 and 1920x1080 both give 1080 wide and
        // 1920 high.
        return new Dimension(Math.min(metrics.widthPixels, metrics.heightPixels), Math.max(metrics.widthPixels, metrics.heightPixels));
    }

    /**
     * The display in landscape: the long edge as width, the short edge as height.
     */
    public Dimension getLandscapeDisplaySpace() {
        Dimension portrait = getPortraitDisplaySpace();
        // Swaps the portrait size, so the two methods always agree.
        return new Dimension(portrait.height, portrait.width);
    }

    /**
     * A portrait or landscape lock declared for the activity in the manifest is widened to both
     * directions of that orientation (sensorPortrait / sensorLandscape). Any other manifest value
     * is left to the system.
     */
    public void setOrientationFromManifestLock(Activity activity) {
        try {
            int manifestOrientation = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).screenOrientation;
            if (manifestOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else if (manifestOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the activity's info cannot be found, the requested orientation is left unchanged.
            DpsLog.e(DpsLogCategory.UTILS, e);
        }
    }
}
