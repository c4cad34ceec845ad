/*
 * Lets the user pick a time format from a list built from every SupportedTimeFormat value and save
 * it. A tap marks one row's view as selected. The set button turns that row back into a format,
 * stores it through the user service, refreshes the date-time service, pushes the user settings
 * and closes. After creation, the row matching the stored format is checked.
 */
package com.garranex.mobile

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.localization.SupportedTimeFormat
import com.garranex.mobile.core.providers.common.localization.symbol
import com.garranex.mobile.core.providers.extensions.IDateTimeService
import com.garranex.mobile.core.services.IUserService
import com.garranex.mobile.view.components.TermaActivity
import kotlinx.coroutines.launch
import org.kodein.di.Instance
import org.kodein.di.TT
import org.kodein.di.TypeReference

class SetTimeFormatActivity : TermaActivity<SetTimeFormatActivity>() {

	private val userService: IUserService by ServiceProvider.fetch.Instance(TT(object : TypeReference<IUserService>() {}))
	private val timeService: IDateTimeService by ServiceProvider.fetch.Instance(TT(object : TypeReference<IDateTimeService>() {}))

	override fun initializeUiComponents() {
		super.initializeUiComponents()

		// Closes the screen without saving anything.
		findViewById<TextView>(R.id.set_time_format_back_button).setOnClickListener {
			finish()
		}

		val supportedTimeFormats = SupportedTimeFormat.values().toList()
		val listItems = TimeFormatListAdapter(this, supportedTimeFormats)
		findViewById<ListView>(R.id.set_time_format_list_view).adapter = listItems

		// Clearing every tracked row view before marking the tapped one keeps at most one row
		// selected, which the set button relies on when it takes the first selected entry.
		findViewById<ListView>(R.id.set_time_format_list_view).setOnItemClickListener { parent, v, position, id ->
			(parent.adapter as TimeFormatListAdapter).viewItems.values.forEach { it.isSelected = false }
			v.isSelected = true
		}

		findViewById<Button>(R.id.set_time_format_set_button).setOnClickListener {
			val adapter = findViewById<ListView>(R.id.set_time_format_list_view)
				.adapter as TimeFormatListAdapter

			// Keys of viewItems serve as adapter positions for getItem. With no selected row the
			// chain yields null and the screen just closes unsaved.
			adapter.viewItems
				.filterValues { it.isSelected }
				.entries
				.firstOrNull()
				?.let {
					val unit = adapter.getItem(it.key)
					launch {
						// The format is found again by symbol; the !! throws if no supported
						// format shares the item's symbol.
						val format = SupportedTimeFormat.values()
							.firstOrNull { supported -> supported.symbol == unit?.symbol }!!
						userService.setUserTimeFormat(format)
						timeService.refreshCurrentUnit()
						GarraNexClient.userSettingsService.upsertCurrentUserSettings()
						// Runs only after saving, refreshing and upserting have all returned.
						finish()
					}
				} ?: finish()
		}
	}

	override fun onPostCreate(savedInstanceState: Bundle?) {
		super.onPostCreate(savedInstanceState)
		launch {
			// The row is located by the stored format's index in the adapter's units list.
			val format = userService.getUserTimeFormat()
			(findViewById<ListView>(R.id.set_time_format_list_view).adapter as TimeFormatListAdapter)
				.units
				.indexOf(format)
				.let { findViewById<ListView>(R.id.set_time_format_list_view).setItemChecked(it, true) }
		}
	}

	override val viewIdentifier = R.layout.activity_set_time_format
	override val className = SetTimeFormatActivity::class
}
