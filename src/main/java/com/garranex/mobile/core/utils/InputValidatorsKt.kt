/*
 * Extensions that read a widget's current text as a plain String.
 */
package com.garranex.mobile.core.utils

import android.widget.EditText
import android.widget.TextView

fun EditText.toText(): String {
    return this.text.toString()
}

fun TextView.toText(): String {
    return this.text.toString()
}
