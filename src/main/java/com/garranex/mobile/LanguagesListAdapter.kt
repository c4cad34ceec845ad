/*
 * Shows each language in a settings row, labelled as its name followed by its upper-cased code in
 * parentheses. Built views are cached by list position.
 */
package com.garranex.mobile

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garranex.mobile.core.providers.common.localization.LanguageInfo
import com.garranex.mobile.view.components.TermaListAdapter

class LanguagesListAdapter(context: Context, val languages: List<LanguageInfo>, private val languageInfo: LanguageInfo)
    : TermaListAdapter<LanguageInfo>(context, R.layout.settings_option_row, languages) {

    /**
     * Caches the first view built for each position. Later calls for that position return the
     * cached view and ignore convertView.
     */
    val viewItems: MutableMap<Int, View> = mutableMapOf()

    override fun getItemView(position: Int, convertView: View, parent: ViewGroup): View {
        if (viewItems.contains(position))
            return viewItems[position]!!

        // When there is no item, convertView is returned unchanged and is not cached.
        val item = getItem(position)
                ?: return convertView

        val textView = convertView.findViewById<TextView>(R.id.settings_option_row_text)
        // For example, languageName "English" and language "en" give "English (EN)". The
        // upper-casing uses the default locale.
        textView.text = item.languageName + " (" + item.language.toUpperCase() + ")"

        viewItems[position] = convertView
        return viewItems[position]!!
    }
}
