/*
 * Serves both as a connectivity broadcast receiver and through the static checkConnectivity, so a
 * caller can push the current state without waiting for a broadcast.
 */
package hr.zalritro.arthur.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Hands the network state to the engine: 1 when the active network is connected, else 0.
 */
final class NetworkStateReceiver extends BroadcastReceiver
{
    @Override
    public final void onReceive(Context context, Intent intent)
    {
        checkConnectivity(context);
    }

    static void checkConnectivity(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();

        // getActiveNetworkInfo returns null when no network is active, and that case is reported
        // as 0.
        Natives.setNetworkState((info != null && info.isConnected()) ? 1 : 0);
    }
}
