/*
 * Reads and watches VPN networks through the connectivity service. isVpnConnectionUp scans all
 * current networks once; startMonitor registers one NetworkCallback filtered to VPN transport and
 * stopMonitor removes it, with mCallback holding the registered callback in between.
 */
package com.elvefen;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;

/**
 * Watches VPN networks. isVpnConnectionUp tells whether any VPN is up now. Between startMonitor
 * and stopMonitor the listener hears, on the main thread, when a VPN comes up (onVpnConnect) and
 * when it goes down (onVpnDisconnect). The service refuses to start while a VPN is up, so the
 * VPN that comes up while it monitors is its own.
 */
public class VpnMonitor {

    public interface OnVpnStatusChange {
        void onVpnConnect();

        void onVpnDisconnect();
    }

    private final Context mContext;
    private final OnVpnStatusChange mListener;
    /**
     * Non-null exactly while a callback is registered.
     */
    private ConnectivityManager.NetworkCallback mCallback = null;

    /**
     * The callbacks call mListener directly, so this form suits isVpnConnectionUp alone.
     */
    public VpnMonitor(Context context) {
        this(context, null);
    }

    /**
     * The connectivity service is looked up when needed, so a service may create its monitor
     * before its base context is attached.
     */
    public VpnMonitor(Context context, OnVpnStatusChange listener) {
        mContext = context;
        mListener = listener;
    }

    private ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean isVpnConnectionUp() {
        ConnectivityManager cm = getConnectivityManager();
        // Checks every network, not only the default one, so a VPN counts even when it does not
        // carry the default traffic.
        for (Network network : cm.getAllNetworks()) {
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
            // getNetworkCapabilities can return null for a network that vanished meanwhile; such a
            // network is skipped.
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only one watch is kept; starting again replaces the previous one.
     */
    public void startMonitor() {
        // Unregistering first keeps a single callback; otherwise the earlier one would stay
        // registered with no reference left to remove it.
        stopMonitor();
        // A VPN network lacks NOT_VPN, which a request asks for unless it is removed.
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build();
        mCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Called once per matching network, so each VPN network that comes up gives its
                // own onVpnConnect.
                mListener.onVpnConnect();
            }

            @Override
            public void onLost(Network network) {
                mListener.onVpnDisconnect();
            }
        };
        // The main-looper Handler makes the listener run on the main thread.
        getConnectivityManager().registerNetworkCallback(request, mCallback,
                new Handler(Looper.getMainLooper()));
    }

    public void stopMonitor() {
        if (mCallback != null) {
            getConnectivityManager().unregisterNetworkCallback(mCallback);
            // Reset so a second stopMonitor does not unregister again.
            mCallback = null;
        }
    }
}
