/*
 * Two static helpers on the platform's connectivity service: one reports whether the active
 * network is connected, the other opens the wireless settings screen.
 */
package com.elvefen;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

/**
 * Network state for the activity (before a connection starts) and the service (network-aware
 * pause).
 */
public final class NetworkManager {
    private NetworkManager() {
    }

    /**
     * @return true when there is a connected active network
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and a missing active network both count as unavailable.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Opens the system's wireless and network settings.
     */
    public static void openSettings(Context context) {
        context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }
}
