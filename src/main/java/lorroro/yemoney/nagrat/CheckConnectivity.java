/*
 * Shows a toast on each broadcast that finds no connected active network, and another on the first
 * connected broadcast after one that had none.
 */
package lorroro.yemoney.nagrat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

/** Tells the user when the connection goes, and when it comes back after that. */
public class CheckConnectivity extends BroadcastReceiver {
    /**
     * Held per receiver instance and starting false, so a fresh instance shows no return message
     * for a loss it did not see.
     */
    private boolean wasLost = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        boolean connected = network != null && network.isConnected();
        if (!connected) {
            Toast.makeText(context, "انقطع الاتصال بالانترنت", Toast.LENGTH_LONG).show();
        } else if (wasLost) {
            Toast.makeText(context, "عاد الاتصال بالانترنت", Toast.LENGTH_LONG).show();
        }
        // Updated after the toasts, so the next broadcast is compared with this one.
        wasLost = !connected;
    }
}
