/*
 * The download network rule: the network must be validated (it really reaches the internet), and
 * with the Wi-Fi-only setting it must also be Wi-Fi or another unmetered link, so mobile data is
 * never used.
 */
package com.talnotia.skazka.download;

/** Whether downloads may use the current network. */
public final class NetworkPolicy {
    private NetworkPolicy() {
    }

    public static boolean permits(boolean wifi, boolean wifiOnly, boolean validated, boolean unmetered) {
        return validated && (!wifiOnly || wifi || unmetered);
    }
}
