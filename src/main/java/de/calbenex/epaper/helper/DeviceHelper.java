package de.calbenex.epaper.helper;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * helper class for device specific functions
 */
public class DeviceHelper {

    /**
     * tag for logging
     */
    public static final String TAG = "DeviceHelper";

    /**
     * helper function to check if downloads seems to be possible
     * @param ctx Context
     * @return true or false
     */
    public static boolean isDownloadPossible(Context ctx) {
        if (isWifiConnected(ctx) || isMobileConnected(ctx)) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * helper function to check if downloads are allowed
     * @param ctx Context
     * @return true or false
     */
    public static boolean isDownloadAllowed(Context ctx) {
        if (isWifiConnected(ctx) || (isMobileDownloadAllowed(ctx) && isMobileConnected(ctx))) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * helper function to check if mobile downloads are allowed
     * @param ctx Context
     * @return true or false
     */
    public static boolean isMobileDownloadAllowed(Context ctx) {
        return PreferenceHelper.getBooleanPreference(ctx, PreferenceHelper.PREFERENCES_SYNC_WIFI_ONLY, false) == false;
    }

    /**
     * helper function to check if wifi connection is active
     * @param ctx Context
     * @return true or false
     */
    public static boolean isWifiConnected(Context ctx) {
        boolean status = false;
        try {
            ConnectivityManager cm =
                (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected()) {
                status = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * helper function to check if mobile connection is active
     * @param ctx Context
     * @return true or false
     */
    public static boolean isMobileConnected(Context ctx) {
        boolean status = false;
        try {
            ConnectivityManager cm =
                (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected()) {
                status = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * helper function to check if the current device is a xlarge tablet
     * @param context context
     * @return true or false
     */
    public static boolean isXLargeTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }
}
