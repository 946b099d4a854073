/*
 * Applies NetworkPolicy to the device's active network: Wi-Fi transport, validation and the
 * not-metered capability come from its NetworkCapabilities. No active network allows nothing.
 */
package com.talnotia.skazka.download.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.talnotia.skazka.download.NetworkPolicy;

/** Whether downloads may use the active network now. */
public final class AndroidNetworkGate {
    private AndroidNetworkGate() {
    }

    public static boolean allowed(Context context, boolean wifiOnly) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = manager == null ? null
                : manager.getNetworkCapabilities(manager.getActiveNetwork());
        if (capabilities == null) return false;
        return NetworkPolicy.permits(
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
                wifiOnly,
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
    }
}
