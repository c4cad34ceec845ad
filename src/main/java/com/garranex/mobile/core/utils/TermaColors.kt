/*
 * Holds app colors: primary and the schedule colors are resolved to color ints once from
 * App.context when the object is first accessed, while textEditOk and textEditError stay resource
 * IDs that callers still resolve.
 */
package com.garranex.mobile.core.utils

import android.content.Context
import androidx.core.content.ContextCompat
import com.garranex.mobile.App
import com.garranex.mobile.R

object TermaColors {
    val primary: Int = getColor(App.context, R.color.terma_primary)
    const val textEditOk: Int = R.color.terma_text_edit_ok
    const val textEditError: Int = R.color.terma_text_edit_error
    val scheduleDarker: Int = getColor(App.context, R.color.schedule_darker)
    val scheduleLighter: Int = getColor(App.context, R.color.schedule_lighter)

    internal fun getColor(context: Context, colorId: Int): Int {
        return ContextCompat.getColor(context, colorId)
    }

}
