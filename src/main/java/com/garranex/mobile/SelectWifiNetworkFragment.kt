/*
 * Shows nearby Wi-Fi networks from an activity-shared view model in a blur dialog, sorted for the
 * user's locale, and passes the user's choice to a suspend callback. On creation it asks for fine
 * location permission and for location settings to be enabled, and it only starts observing the
 * network list once settings succeed, either straight away or through onActivityResult. Each list
 * update hides the progress bar, rebuilds the list adapter and highlights the house network's
 * SSID. A selection dismisses the dialog and then runs onNetworkSelected on the main dispatcher;
 * tapping the current network passes null.
 */
package com.garranex.mobile

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.gms.location.LocationRequest
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.network.models.LocalNetworkScanResult
import com.garranex.mobile.core.providers.common.storage.models.HouseNetwork
import com.garranex.mobile.core.services.IUserService
import com.garranex.mobile.core.utils.PermissionsHelper
import com.garranex.mobile.view.components.TermaBlurDialog
import com.garranex.mobile.view.components.TermaListAdapter
import com.garranex.mobile.core.utils.TermaColors
import com.garranex.mobile.view.components.common.services.ToastService

import java.text.Collator

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import org.kodein.di.Instance
import org.kodein.di.TT
import org.kodein.di.TypeReference

class SelectWifiNetworkFragment(private val houseNetwork: HouseNetwork?): TermaBlurDialog(), CoroutineScope {

    /**
     * Main dispatcher plus a supervisor job, so callbacks run on the UI thread and one failing
     * child does not cancel the others.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * Gets the chosen scan result, or null when the current-network rows are tapped; the default
     * does nothing, so the caller must set it before a selection counts.
     */
    var onNetworkSelected: suspend (scan: LocalNetworkScanResult?) -> Unit = {}

    /**
     * Used when the system recreates the dialog, which then starts with no house network.
     */
    constructor() : this(null)

    private val job = SupervisorJob()
    private val userService: IUserService by ServiceProvider.fetch.Instance(TT(object : TypeReference<IUserService>() {}))
    /**
     * Scoped to the hosting activity, so the scanned list is shared with that activity and
     * outlives this dialog's recreation.
     */
    private val viewModel: SelectWifiNetworkFragmentViewModel by lazy { ViewModelProviders.of(requireActivity()).get(SelectWifiNetworkFragmentViewModel::class.java) }
    private val requestCodeTurnOnLocalization = 4444

    private companion object {
        @Deprecated("Not used")
        private const val scanPermissionCode = 0x0000022C
    }

    /**
     * Only the location-settings request code is handled: OK starts observing networks, any other
     * result only shows a warning toast, and other request codes are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == requestCodeTurnOnLocalization) {
            if (resultCode == Activity.RESULT_OK) {
                initializeViewModel()
            } else {
                ToastService.toast(requireContext(), this.getString(R.string.pull_wifi_may_not_work))
            }
        }
    }

    private fun initializeViewModel() {
        try {
            // Bound to the view lifecycle owner, so the observer is removed when the view is
            // destroyed; that getter throws if no view exists yet.
            viewModel.networks.observe(this.viewLifecycleOwner, Observer { onNetworksFound(it) })
        }catch (ex:Throwable){
            // Errors while observing are ignored
        }
    }

    override fun onResume() {
        super.onResume()
        // Runtime permission requests only exist from API 23, so older devices skip the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!PermissionsHelper.isAccessFineLocationGranted(this.requireActivity())) {
                PermissionsHelper.requestAccessFineLocation(this.requireActivity()) { ToastService.toast(requireContext(), this.getString(R.string.pull_wifi_may_not_work))}
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_select_wifi_network, container, false)

        val currentHeaderText = view.findViewById<TextView>(R.id.select_wifi_network_current_header_text)
        val currentValueText = view.findViewById<TextView>(R.id.select_wifi_network_current_value_text)

        // The current-network rows are shown only when the house network has a network; tapping
        // either one selects null.
        if (houseNetwork?.network != null) {
            currentHeaderText.setOnClickListener { onSelect(null) }
            currentValueText.setOnClickListener { onSelect(null) }
            currentValueText.text = houseNetwork.network.ssid
        } else {
            currentHeaderText.visibility = View.GONE
            currentValueText.visibility = View.GONE
        }

        view.findViewById<Button>(R.id.wifi_networks_list_cancel).setOnClickListener { this.dismiss() }
        view.findViewById<Button>(R.id.wifi_networks_list_refresh).setOnClickListener { viewModel.refreshNetworks() }

        // Stays visible until the first list arrives in onNetworksFound.
        view.findViewById<ProgressBar>(R.id.wifi_networks_scanning_progress_bar).visibility = View.VISIBLE

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (!PermissionsHelper.isAccessFineLocationGranted(this.requireActivity())) {
            PermissionsHelper.requestAccessFineLocation(this.requireActivity()) { ToastService.toast(requireContext(), this.getString(R.string.pull_wifi_may_not_work)) }
        }
        // The high-accuracy request defines which location settings must be on; the lambda starts
        // observing once they are, and the request code is the one onActivityResult matches.
        val mLocationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
        PermissionsHelper.requestForLocationSettingEnabling(this, mLocationRequest, {

            initializeViewModel()
        }, requestCodeTurnOnLocalization)
    }

    private fun onNetworksFound(networks: List<LocalNetworkScanResult>) {
        // Sorts by lowercased SSID with a collator for the user's locale, e.g. "beta", "Alpha",
        // "alpha2" becomes "Alpha", "alpha2", "beta".
        val networksOrdered = networks.sortedWith(compareBy(Collator.getInstance(userService.locale)) { it.ssid.toLowerCase() })

        this.requireView().findViewById<ProgressBar>(R.id.wifi_networks_scanning_progress_bar).visibility = View.GONE

        val wifiNetworksListAdapter = object : TermaListAdapter<LocalNetworkScanResult>(this.requireContext(), R.layout.wifi_network_row, networksOrdered) {
            override fun getItemView(position: Int, convertView: View, parent: ViewGroup): View {
                // A missing item leaves the recycled row unchanged.
                val scanResult = this.getItem(position) ?: return convertView

                val nameTextView = convertView.findViewById<TextView>(R.id.wifi_network_name_text)

                nameTextView.text = scanResult.ssid

                // The row whose SSID equals the house network's SSID is drawn in the primary
                // colour.
                if (houseNetwork?.network != null && nameTextView.text == houseNetwork.network.ssid) {
                    nameTextView.setTextColor(TermaColors.primary)
                }

                return convertView
            }
        }

        this.requireView().findViewById<ListView>(R.id.wifi_networks_list_view).adapter = wifiNetworksListAdapter
        // The click index maps into networksOrdered, the same list given to the adapter, so
        // positions match.
        this.requireView().findViewById<ListView>(R.id.wifi_networks_list_view).setOnItemClickListener { _, _, i, _ ->

            onSelect(networksOrdered[i])
        }
    }

    private fun onSelect(scan: LocalNetworkScanResult?) {
        // The dialog is dismissed first; the callback is launched in this fragment's scope and is
        // not awaited here.
        this.dismiss()
        launch { onNetworkSelected(scan) }
    }

    /**
     * Only calls the superclass; the job is not cancelled here, so a launched callback can still
     * run after the view is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
