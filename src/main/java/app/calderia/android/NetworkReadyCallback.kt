package app.calderia.android

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network

/** Schedules a diagnostic shortly after connectivity becomes available. */
internal class NetworkReadyCallback(private val app: Context) : ConnectivityManager.NetworkCallback() {
    /**
     * Each available network schedules a diagnostic; repeated callbacks schedule again.
     */
    override fun onAvailable(network: Network) {
        AutomaticDiagnostics.schedule(app, 5)
    }
}
