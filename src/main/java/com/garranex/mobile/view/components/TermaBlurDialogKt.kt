/*
 * Sets a dialog window's gravity by copying, changing and reassigning its layout attributes.
 */
@file:JvmName("TermaBlurDialogKt")

package com.garranex.mobile.view.components

import android.app.Dialog

fun Dialog.setGravity(newGravity : Int){
    val window = this.window!!
    val params = window.attributes
    params.gravity = newGravity
    window.attributes = params
}
