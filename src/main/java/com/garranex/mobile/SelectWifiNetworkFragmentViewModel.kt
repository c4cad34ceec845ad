/*
 * Publishes the results of a local network scan to the UI as LiveData. The scanner and
 * configuration provider come from the service container. Creating the model starts a first scan,
 * and refreshNetworks can be called again to rescan. Each scan runs on the IO dispatcher and posts
 * its list to the private mutable holder, which observers read through networks.
 */
package com.garranex.mobile

import android.app.Application

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.garranex.mobile.core.providers.common.configuration.IConfigurationProvider
import com.garranex.mobile.core.providers.common.configuration.models.ConfigurationOption
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.network.interfaces.INetworkScanner
import com.garranex.mobile.core.providers.common.network.models.LocalNetworkScanResult
import com.garranex.mobile.view.components.TermaViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.kodein.di.Instance
import org.kodein.di.TT
import org.kodein.di.TypeReference

class SelectWifiNetworkFragmentViewModel(application: Application) : TermaViewModel(application) {
    private val networkScanner: INetworkScanner by ServiceProvider.fetch.Instance(
        TT(object : TypeReference<INetworkScanner>() {}), null)
    private val configurationProvider: IConfigurationProvider by ServiceProvider.fetch.Instance(
        TT(object : TypeReference<IConfigurationProvider>() {}), null)

    /**
     * Only this class writes the list; observers get the read-only networks view.
     */
    private val mutableNetworks = MutableLiveData<List<LocalNetworkScanResult>>()

    val networks: LiveData<List<LocalNetworkScanResult>>
        get() = mutableNetworks

    init {
        refreshNetworks()
    }

    fun refreshNetworks() {
        uiScope.launch {
            // The scan timeout is taken from the HTTP timeout setting
            val networks = withContext(Dispatchers.IO) {
                // The setting is parsed through toString().toInt(), so a stored 30 becomes
                // scan(30), and a non-integer value throws here.
                networkScanner.scan(configurationProvider.getConfiguration(
                    ConfigurationOption.APP_CORE_HTTP_TIMEOUT_SECONDS.name).toString().toInt())
            }
            // postValue delivers on the main thread, and if posts come in quick succession only
            // the latest list may reach observers.
            mutableNetworks.postValue(networks)
        }
    }
}
