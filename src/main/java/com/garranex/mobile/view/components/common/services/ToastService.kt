/*
 * Shows long toasts from any thread. Each call starts a new thread, which prepares its own Looper,
 * shows the toast and then runs the loop. One overload uses the application context, the other a
 * given context.
 */
package com.garranex.mobile.view.components.common.services

import android.content.Context
import android.os.Build
import android.os.Looper
import android.view.Gravity
import android.widget.Toast
import com.garranex.mobile.App

object ToastService {
  private const val defaultDuration = Toast.LENGTH_LONG
  private const val defaultLocation = Gravity.CENTER

    /**Show toast message
     * @param message Message to display
     * */
    fun toast(message : String) = object : Thread() {
        override fun run() {
            Looper.prepare()
            Toast.makeText(App.context, message, defaultDuration).let{
                // From Android 11 (R), setGravity has no effect on text toasts, so the centering
                // is applied only on older versions.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    it.setGravity(defaultLocation, 0, 0)
                }
                it.show()
            }
            // Keeps this thread processing the messages that show and hide the toast.
            Looper.loop()
        }
    }.start()

    fun toast(context : Context, message : String){
        object : Thread() {
            override fun run() {
                Looper.prepare()
                Toast.makeText(context, message, defaultDuration).let{
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        it.setGravity(defaultLocation, 0, 0)
                    }
                    it.show()
                }
                Looper.loop()
            }
        }.start()
    }
}
