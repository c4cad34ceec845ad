/*
 * Listens once for Wi-Fi scan results and turns the Wi-Fi manager's latest results into a list of
 * named networks. register() clears the shared handled flag and registers this receiver with the
 * application context for the scan-results action. When that broadcast arrives, onReceive
 * unregisters it, and the flag turns any later unregister call into a log line. get() reads the
 * current scan results, keeps the first result per raw SSID, drops those whose converted SSID is
 * empty and appends the rest to this instance's list.
 */
package com.garranex.mobile.core.providers.common.network.receivers

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager

import com.garranex.mobile.App
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.logging.loggers.ILogger
import com.garranex.mobile.core.providers.common.network.NetworkManagers
import com.garranex.mobile.core.providers.common.network.models.LocalNetworkScanResult

import org.kodein.di.generic.instance

class LocalNetworksBroadcastReceiver : BroadcastReceiver() {

    /**
     * Shared by every instance and set again by each register(): once the current receiver has
     * unregistered, unregister() on any other instance only logs.
     */
    companion object State {
        var handled = false
    }

    private val logger: ILogger = ServiceProvider.getLogger(LocalNetworksBroadcastReceiver::class)
    private val networkManagers: NetworkManagers by ServiceProvider.fetch.instance()
    /**
     * Filled by get() and returned as is; nothing here clears it, so entries from earlier get()
     * calls on the same instance stay in it.
     */
    private val networks: MutableList<LocalNetworkScanResult> = mutableListOf()

    override fun onReceive(context: Context?, intent: Intent?) {
        val action = intent!!.action
        if (action == WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) {
            unregister()
        } else {
            logger.debug("Pushing ignored is not scan result")
        }
    }

    /**
     * Returns this receiver through apply, so a caller can chain another call such as get().
     */
    fun register() =  apply {
        logger.debug("Register broadcast listener")
        handled = false
        App.context.registerReceiver(this, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
    }

    fun unregister() {
        if(!handled) {
            logger.debug("Unregister broadcast listener")
            // Runs only while handled is false, which keeps this from unregistering a receiver
            // that is no longer registered.
            App.context.unregisterReceiver(this)
            handled = true
        } else {
            logger.debug("Unregister broadcast listener, ignoring already unregistered")
        }
    }

    @SuppressLint("MissingPermission")
    fun get(): List<LocalNetworkScanResult> {
        val scanResults: List<ScanResult> = networkManagers.wifi.scanResults

        val uniquessDistinct: MutableSet<String> = HashSet()
        val listDistinct = ArrayList<ScanResult>()

        // So we need to have a distinct by list
        for (scanResult in scanResults) {
            // HashSet.add returns false for an SSID already seen, so only the first result per
            // SSID is kept, in scan order; for example, results A, B, A keep the first A and B.
            if (uniquessDistinct.add(scanResult.SSID)) {
                listDistinct.add(scanResult)
            }
        }

        for (scanResult in listDistinct) {
            val network = LocalNetworkScanResult.create(scanResult)

            // De-duplication used the raw ScanResult SSID, while this filter checks the SSID that
            // LocalNetworkScanResult.create produced.
            if (network.ssid.isNotEmpty())
                networks.add(network)
        }

        logger.debug(
            "Found [${networks.size}] networks: " +
                    "${networks.map { it.ssid }.toList()} "
        )

        return networks
    }
}
