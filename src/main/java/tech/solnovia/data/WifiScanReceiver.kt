/*
 * Copies the Wi-Fi manager's current scan results into a shared field on each broadcast, replacing
 * the previous list; with no Wi-Fi manager the list becomes empty.
 */
package tech.solnovia.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager

/** Keeps the latest Wi-Fi scan for the next full send. */
class WifiScanReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        latestScan = context.getSystemService(WifiManager::class.java)?.scanResults.orEmpty()
    }

    companion object {
        /**
         * Volatile so readers on other threads see the newest list; only onReceive can write it.
         */
        @Volatile
        var latestScan: List<ScanResult> = emptyList()
            private set
    }
}
