/*
 * Keeps per-host backoff deadlines in a SharedPreferences file, one long per host under the given
 * key prefix, so they survive process death and can be read in bulk through getAll().
 */
package com.talnotia.skazka.download.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.talnotia.skazka.download.HostThrottle;

/** SharedPreferences-backed HostThrottle.BackoffStore. */
public final class AndroidBackoffStore implements HostThrottle.BackoffStore {
    private final SharedPreferences preferences;
    private final String prefix;

    public AndroidBackoffStore(Context context, String preferencesName, String prefix) {
        this.preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        this.prefix = prefix;
    }

    /** 0 when no deadline is stored. */
    @Override public long read(String host) {
        return preferences.getLong(prefix + host, 0L);
    }

    @Override public void write(String host, long until) {
        preferences.edit().putLong(prefix + host, until).apply();
    }

    @Override public void remove(String host) {
        preferences.edit().remove(prefix + host).apply();
    }
}
