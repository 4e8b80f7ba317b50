/*
 * Tracks the device's active network and announces changes through a signal. The constructor
 * registers activity lifecycle callbacks, so each resumed activity registers the shared
 * connectivity receiver and each paused activity unregisters it. Registering also triggers an
 * immediate refresh. A refresh reads the active NetworkInfo from the application context's
 * connectivity service and passes it to the synchronized update. The update stores the snapshot,
 * derives the connected flag, and dispatches only when something changed; isOnline and
 * getNetworkInfo read that same locked state.
 */
package com.syvatro.staug.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.signal.Signal;
import com.syvatro.staug.signal.SignalFactory;
import com.google.common.base.Objects;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NetworkUtils {
    /**
     * Derived from _networkInfo during an update; false until the first refresh and whenever no
     * network is active.
     */
    private boolean _isConnected = false;

    /**
     * Last snapshot seen; null before the first refresh and whenever the system reports no active
     * network.
     */
    private NetworkInfo _networkInfo = null;

    private final SignalFactory.SignalImpl<NetworkInfo> _networkChangedSignal;

    /**
     * One receiver instance is registered with whichever activity is resumed, so each registration
     * must be undone by the matching pause before the next one.
     */
    private ConnectivityBroadcastReceiver _receiver = new ConnectivityBroadcastReceiver();


    @Inject
    public NetworkUtils(SignalFactory signalFactory, final ConnectivityManager connectivityManager, final Application application) {
        // Monitoring follows the foreground activity: registration on resume and unregistration on
        // pause mean that no activity keeps the receiver registered once it is paused.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
                NetworkUtils.this.stopMonitoringNetworkState(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                NetworkUtils.this.monitorNetworkState(activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }
        });

        _networkChangedSignal = signalFactory.createSignal();
    }

    /**
     * Refreshes right after registering so the cached state is current even before any broadcast
     * arrives.
     */
    public void monitorNetworkState(Context context) {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(_receiver, filter);

        updateNetworkInfo();
    }

    public void stopMonitoringNetworkState(Context context) {
        // Needs the same context given to monitorNetworkState; Android throws
        // IllegalArgumentException when the receiver is not registered with that context.
        context.unregisterReceiver(_receiver);
    }


    public void updateNetworkInfo() {
        Context context = MainApplication.getAppContext();
        ConnectivityManager connectivityManager =  (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Null when no network is active; the null is passed on and treated as disconnected.
        NetworkInfo curNetworkInfo = connectivityManager.getActiveNetworkInfo();

        updateNetworkInfo(curNetworkInfo);
    }


    /*package*/ synchronized void updateNetworkInfo(NetworkInfo curNetworkInfo) {
        // Two ways to report a change: the snapshot differs in a compared field (including null
        // versus non-null), or it is equal but its live isConnected disagrees with the cached
        // flag. For example, stored null and new connected Wi-Fi info are unequal, so _isConnected
        // becomes true and the signal fires. Stored null and new null are equal, and the null
        // check skips the second branch, so nothing is dispatched.
        boolean changedNetworkInfo = false;

        if (!areNetworkInfosEqual(_networkInfo, curNetworkInfo)) {
            _networkInfo = curNetworkInfo;
            _isConnected = (_networkInfo != null && _networkInfo.isConnected());
            changedNetworkInfo = true;
        }
        else if ((_networkInfo != null) && (_networkInfo.isConnected() != _isConnected)) {
            _isConnected = _networkInfo.isConnected();
            changedNetworkInfo = true;
        }

        if (changedNetworkInfo) {
            // The payload may be null when the network was lost; listeners run while this object's
            // lock is still held.
            _networkChangedSignal.dispatch(_networkInfo);
        }
    }


    /**
     * Synchronized so a caller on another thread sees the flag last written by an update.
     */
    public synchronized boolean isOnline() {
        return _isConnected;
    }


    public synchronized NetworkInfo getNetworkInfo() {
        return _networkInfo;
    }


    public Signal<NetworkInfo> getNetworkChangedSignal() {
        return _networkChangedSignal;
    }

    /**
     * Both null counts as equal and exactly one null as unequal; otherwise nine properties are
     * compared with null-tolerant equality. isConnected is not among them; the caller's second
     * branch handles it.
     */
    boolean areNetworkInfosEqual(NetworkInfo info1, NetworkInfo info2) {
        boolean areEqual;

        if (info1 == info2) {
            areEqual = true;
        }
        else if (info1 == null || info2 == null) {
            areEqual = false;
        }
        else {
            areEqual =
                    (Objects.equal(info1.getType(), info2.getType())) &&
                    (Objects.equal(info1.getSubtype(), info2.getSubtype())) &&
                    (Objects.equal(info1.getState(), info2.getState())) &&
                    (Objects.equal(info1.getDetailedState(), info2.getDetailedState())) &&
                    (Objects.equal(info1.isAvailable(), info2.isAvailable())) &&
                    (Objects.equal(info1.isFailover(), info2.isFailover())) &&
                    (Objects.equal(info1.isRoaming(), info2.isRoaming())) &&
                    (Objects.equal(info1.getExtraInfo(), info2.getExtraInfo())) &&
                    (Objects.equal(info1.getReason(), info2.getReason()));
        }
        return areEqual;
    }
}
