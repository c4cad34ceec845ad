/*
 * Builds the rows of a time format list. Each row's text is a localized template whose {0}
 * placeholder is replaced by the format's symbol. Built views are cached by position and reused on
 * later requests.
 */
package com.garranex.mobile

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.garranex.mobile.core.providers.common.localization.SupportedTimeFormat
import com.garranex.mobile.core.providers.common.localization.symbol
import com.garranex.mobile.view.components.TermaListAdapter

class TimeFormatListAdapter(
    context: Context,
    val units: List<SupportedTimeFormat>
) :
    TermaListAdapter<SupportedTimeFormat>(context, R.layout.settings_option_row, units) {

    /**
     * Once a position is stored here, that cached view is returned, so its text is not set again.
     */
    val viewItems = mutableMapOf<Int, View>()

    /**
     * When getItem gives null, the supplied convertView is returned as it is and is not cached.
     */
    override fun getItemView(position: Int, convertView: View, parent: ViewGroup): View =
        viewItems[position] ?: getItem(position)?.let { unit ->
            convertView.findViewById<TextView>(R.id.settings_option_row_text).let { textView ->
                textView.text =
                    context.getString(R.string.settings_my_account_time_unit_text).replace("{0}", unit.symbol)
            }
            viewItems[position] = convertView
            viewItems[position]!!
        } ?: convertView
}
