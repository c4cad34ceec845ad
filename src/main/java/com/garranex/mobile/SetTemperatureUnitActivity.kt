/*
 * Lets the user pick a temperature unit from a list, saves the choice, and converts cached
 * telemetry for every house to the new unit. initializeUiComponents fills the list from
 * SupportedTemperatureUnit and wires the back, row-tap and Set buttons. onPostCreate then marks
 * the row for the user's stored unit. Pressing Set reads the tapped row from the adapter's
 * viewItems and starts a coroutine. That coroutine saves the unit, refreshes the temperature
 * provider, upserts user settings and reloads each house's telemetry and view-model state before
 * closing the screen.
 */
package com.garranex.mobile

import android.os.Bundle
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.localization.ITemperatureProvider
import com.garranex.mobile.core.providers.common.localization.SupportedTemperatureUnit
import com.garranex.mobile.core.providers.common.localization.symbol
import com.garranex.mobile.core.services.IUserService
import com.garranex.mobile.core.services.house.ITelemetryStoreService
import com.garranex.mobile.fragments.devices.DevicesViewModel
import com.garranex.mobile.fragments.zones.ZonesViewModel
import com.garranex.mobile.view.components.TermaActivity
import kotlinx.coroutines.launch
import org.kodein.di.Instance
import org.kodein.di.TT
import org.kodein.di.TypeReference
import kotlin.reflect.KClass

class SetTemperatureUnitActivity : TermaActivity<SetTemperatureUnitActivity>() {

    override val viewIdentifier = R.layout.activity_set_temperature_unit

    override val className: KClass<SetTemperatureUnitActivity> = SetTemperatureUnitActivity::class

    /**
     * Each service is resolved lazily from the ServiceProvider container on first access. The
     * TypeReference keeps the full type for the lookup, and the tag is null.
     */
    val userService: IUserService by ServiceProvider.fetch.Instance(TT(object : TypeReference<IUserService>() {}), null)

    val temperatureProvider: ITemperatureProvider by ServiceProvider.fetch.Instance(TT(object : TypeReference<ITemperatureProvider>() {}), null)

    val telemetryStoreService: ITelemetryStoreService by ServiceProvider.fetch.Instance(TT(object : TypeReference<ITelemetryStoreService>() {}), null)

    /**
     * Scoped to this activity through ViewModelProviders.of(this) and created only when first
     * read, which here happens inside the Set coroutine.
     */
    val devicesViewModel: DevicesViewModel by lazy {
        ViewModelProviders.of(this).get(DevicesViewModel::class.java)
    }

    val zonesViewModel: ZonesViewModel by lazy {
        ViewModelProviders.of(this).get(ZonesViewModel::class.java)
    }

    override fun initializeUiComponents() {
        super.initializeUiComponents()

        findViewById<TextView>(R.id.set_temperature_unit_back_button).setOnClickListener { finish() }

        // Rows follow the enum's declaration order. onPostCreate searches this same units list to
        // find the row index of the stored unit.
        val units = SupportedTemperatureUnit.values().toList()
        findViewById<ListView>(R.id.set_temperature_unit_list_view).adapter = TemperatureUnitListAdapter(
            this,
            units,
            getString(R.string.settings_my_account_temp_unit_prefix),
            mapOf(
                SupportedTemperatureUnit.Celsius to getString(R.string.temperature_unit_celsius),
                SupportedTemperatureUnit.Fahrenheit to getString(R.string.temperature_unit_fahrenheit)
            )
        )

        // Every tracked row view is cleared before the tapped one is marked, so the Set handler
        // normally finds just that row.
        findViewById<ListView>(R.id.set_temperature_unit_list_view).setOnItemClickListener { adapterView, view, i, l ->
            (adapterView.adapter as TemperatureUnitListAdapter).viewItems.values.forEach { it.isSelected = false }
            view.isSelected = true
        }

        findViewById<Button>(R.id.set_temperature_unit_set_button).setOnClickListener {
            val adapter = (findViewById<ListView>(R.id.set_temperature_unit_list_view).adapter as TemperatureUnitListAdapter)
            val viewItems = adapter.viewItems
            // The key of the first selected view is what gets passed to adapter.getItem.
            val selectedSet = viewItems.filterValues { it.isSelected }
            val selected = selectedSet.entries.firstOrNull()

            // If no row was tapped, the screen closes and the stored unit stays as it was.
            if (selected != null) {
                val item = adapter.getItem(selected.key)

                launch {
                    logger.debug("Reloading state, starting...")

                    // The old unit is read before setUserTemperatureUnit overwrites it, because
                    // reloadUnits needs both units. The !! throws if no unit is stored.
                    val oldUnit = userService.getUserTemperatureUnit()!!
                    // Resolve the selected unit by its symbol
                    val newUnit = SupportedTemperatureUnit.values().firstOrNull { it.symbol == item?.symbol }!!

                    userService.setUserTemperatureUnit(newUnit)
                    // Called after the new unit is saved so the provider reads the new value.
                    temperatureProvider.refreshCurrentUnit()

                    val userSettingsService = GarraNexClient.userSettingsService
                    userSettingsService.upsertCurrentUserSettings()

                    val houseService = GarraNexClient.houseService
                    val currentHouse = houseService.getCurrentHouse()
                    val allHouses = houseService.getAllHouses()

                    logger.debug("House(all) Reloading telemetry store for houses...")

                    allHouses.forEach { house ->
                        val isCurrent = house.name.equals(currentHouse?.name, true)

                        logger.debug("House(${house.identifier})(current:${isCurrent}) Reloading telemetry store...")
                        // For example, switching from Celsius to Fahrenheit passes Celsius as
                        // oldUnit and Fahrenheit as newUnit for each house in turn.
                        telemetryStoreService.reloadUnits(isCurrent, house.identifier, oldUnit, newUnit)

                        logger.debug("House(${house.identifier})(current:${isCurrent}) Reloading state model...")
                        // Each pass overwrites both LiveData values, so after the loop they hold
                        // the models of the last house returned by getAllHouses.
                        zonesViewModel.zones.value = GarraNexClient.zonesTelemetryService.getHouseZonesModels(house, null)
                        devicesViewModel.devices.value = GarraNexClient.zonesTelemetryService.getDevicesData(house, null)

                        logger.debug("House(${house.identifier})(current:${isCurrent}) Reloading state, done...")
                    }

                    logger.debug("House(all) Reloading telemetry store for houses, done.")
                    // The screen closes only after every house has been processed.
                    finish()
                }
            } else {
                finish()
            }
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Marks the row whose unit equals the stored one. indexOfFirst gives -1 when no unit
        // matches.
        launch {
            val currentUnit = userService.getUserTemperatureUnit()
            val selectedIndex =
                (findViewById<ListView>(R.id.set_temperature_unit_list_view).adapter as TemperatureUnitListAdapter).units.indexOfFirst { currentUnit == it }
            findViewById<ListView>(R.id.set_temperature_unit_list_view).setItemChecked(selectedIndex, true)
        }
    }
}
