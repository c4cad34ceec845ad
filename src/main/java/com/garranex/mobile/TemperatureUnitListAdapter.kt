/*
 * Builds the rows of a temperature unit list, filling each row's text from a caption, the unit's
 * mapped name and its symbol. For example, a caption "Unit" and the mapped name "Celsius" give
 * "Unit Celsius (" + symbol + ")". A filled row is stored by position and handed back unchanged on
 * later requests.
 */
package com.garranex.mobile

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.localization.ILocalizationProvider
import com.garranex.mobile.core.providers.common.localization.SupportedTemperatureUnit
import com.garranex.mobile.core.providers.common.localization.symbol
import com.garranex.mobile.view.components.TermaListAdapter

import org.kodein.di.generic.instance

class TemperatureUnitListAdapter(
    context: Context,
    val units: List<SupportedTemperatureUnit>,
    val label: String,
    private val unitMapping: Map<SupportedTemperatureUnit, String>,
) :
    TermaListAdapter<SupportedTemperatureUnit>(context, R.layout.settings_option_row, units) {

    /**
     * Row views keyed by list position; once a position is stored here, getItemView returns that
     * view and ignores the supplied convertView.
     */
    val viewItems = mutableMapOf<Int, View>()
    private val translationService: ILocalizationProvider by ServiceProvider.fetch.instance()

    /**
     * If unitMapping has no entry for the unit, string interpolation writes the word null in place
     * of the name.
     */
    override fun getItemView(position: Int, convertView: View, parent: ViewGroup): View =
        viewItems[position] ?: getItem(position)?.let { unit ->
            convertView.findViewById<TextView>(R.id.settings_option_row_text).let { textView ->
                textView.text = "$label ${unitMapping[unit]} (${unit.symbol})"
            }
            viewItems[position] = convertView
            viewItems[position]!!
        } ?: convertView
}
