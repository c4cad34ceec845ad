@file:JvmName("GlobalExceptionHandlerKt")

package com.garranex.mobile.view.components.common.handlers

import android.content.Context

/**
 * Assign custom global exception handler as the default uncaught exception handler
 * @receiver Android Context
 * */
fun Context.setExceptionHandler() {
    // Already installed handlers are kept, so repeated calls never stack or replace one.
    if(Thread.getDefaultUncaughtExceptionHandler() !is GlobalExceptionHandler) {
        Thread.setDefaultUncaughtExceptionHandler(
            GlobalExceptionHandler(this)
        )
    }
}
