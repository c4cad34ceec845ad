/*
 * Adds validation feedback to an EditText: a checkmark icon at the end of the field is tinted with
 * an ok or error colour from the callback's verdict. The starting colour is set first, then a
 * watcher reruns the callback after each text change and recolours the icon.
 */
package com.garranex.mobile.view.components.common

import android.graphics.PorterDuff
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.garranex.mobile.R

/**
 * Starts in the error colour without calling the callback, so the icon shows invalid until the
 * first edit.
 */
fun EditText.hookUiValidatorEvents(callback: (String) -> Boolean) {

    setColor(false)
    hookUiValidatorEventsListener(callback)
}

/**
 * The callback judges initial once, which need not match the field's current text.
 */
fun EditText.hookUiValidatorEvents(initial: String, callback: (String) -> Boolean) {

    setColor(callback.invoke(initial))
    hookUiValidatorEventsListener(callback)
}

private fun EditText.hookUiValidatorEventsListener(callback: (String) -> Boolean) {

    addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            // For a null editable, Kotlin's toString() yields "null", so the callback still gets a
            // string.
            val valid = callback.invoke(editable.toString());

            if (valid)
                setColor(true)
            else
                setColor(false)
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            //nothing to do
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            //nothing to do
        }
    })
}

private fun EditText.setColor(valid: Boolean) {
    // Loads the drawable again on each call; the !! throws if it cannot be loaded.
    val icon = ContextCompat.getDrawable(this.context, R.drawable.checkmark_edit)!!

    val colorId =
        if (valid) R.color.terma_text_edit_ok
        else R.color.terma_text_edit_error

    val color = ContextCompat.getColor(this.context, colorId)

    if (Build.VERSION.SDK_INT >= 21) {
        DrawableCompat.setTint(icon, color)
    } else {
        // mutate() keeps the colour filter off other drawables that share this resource's state.
        icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN)
    }

    // Relative placement puts the icon at the end side, which is on the left in right-to-left
    // layouts.
    this.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, icon, null)
}
