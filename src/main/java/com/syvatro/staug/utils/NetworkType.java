/*
 * Sorts an Android NetworkInfo into three coarse kinds. Each kind carries a lowercase name that
 * toString returns, so WIFI prints as "wifi".
 */
package com.syvatro.staug.utils;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public enum NetworkType
{
    UNKNOWN("unknown"),
    MOBILE("mobile"),
    WIFI("wifi");

    /**
     * Returned by toString, so converting a constant to a string gives this name instead of the
     * enum constant's name.
     */
    String _jsName;

    NetworkType(String jsName)
    {
        _jsName = jsName;
    }

    @Override
    public String toString()
    {
        return _jsName;
    }

    public static NetworkType getNetworkType(NetworkInfo info)
    {
        NetworkType returnValue;
        // A null NetworkInfo maps to UNKNOWN instead of throwing.
        if (null == info)
        {
            returnValue = UNKNOWN;
        }
        else
        {
            switch (info.getType())
            {
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
            case ConnectivityManager.TYPE_MOBILE:
                returnValue = MOBILE;
                break;

            case ConnectivityManager.TYPE_WIFI:
            // WiMAX is grouped with Wi-Fi. Any type not listed here, such as Ethernet or
            // Bluetooth, falls through to UNKNOWN.
            case ConnectivityManager.TYPE_WIMAX:
                returnValue = WIFI;
                break;

            default:
                returnValue = UNKNOWN;
                break;
            }
        }

        return returnValue;
    }
}
