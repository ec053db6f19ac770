package com.brameto.laguavrillavignemp3offline;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

// Whether the network can be used, and the app's settings for the audio cache.
public class NetworkSettings {
    // Connected to a network, as Android's connectivity service tells.
    public static boolean isAvailable() {
        // getApplication throws IllegalStateException when no application can be reached.
        Context context = getApplication();
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity service the network counts as unavailable.
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnected();
    }

    // Whether tracks are kept in the cache for playing.
    public static boolean isAutoDownload() {
        return getApplication().getResources().getBoolean(R.bool.audio_cache_auto_download);
    }

    // Whether queued tracks are downloaded as the list is looked over.
    public static boolean isAutoDelete() {
        return getApplication().getResources().getBoolean(R.bool.audio_cache_auto_delete);
    }

    // The callers give no context, so the running application is asked for.
    private static Application getApplication() {
        try {
            // ActivityThread.currentApplication is reached by reflection. Any reflective failure
            // becomes an unchecked IllegalStateException for callers.
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No application is running", e);
        }
    }
}
