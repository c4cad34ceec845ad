/*
 * Walks the app's own navigation: every activity the app starts is followed in turn, and the walk
 * ends at the first wait for a new start that fails.
 */
package com.garranex.mobile

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import com.garranex.mobile.support.AppTest
import org.junit.Test
import org.robolectric.Robolectric

/**
 * The app's start command (README): launches the manifest's launcher activity, follows the screens
 * the app opens by itself, and prints the screen it reached and what it shows.
 */
class RunApp : AppTest() {

    @Test
    fun run() {
        // Without a launch intent for the package, the first activity listed in its package info
        // is started directly.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: Intent(Intent.ACTION_MAIN).setClassName(app, app.packageManager
                .getPackageInfo(app.packageName, PackageManager.GET_ACTIVITIES).activities.first().name)
        var screen: Activity = follow(launcher)
        while (true) {
            // Any failure of nextStarted ends the loop, and screen keeps the last activity
            // followed.
            val next = runCatching { nextStarted(5_000) }.getOrNull() ?: break
            screen = follow(next)
        }
        println("Screen reached: ${screen.javaClass.simpleName}")
        println("It shows: " + texts(screen.window.decorView).joinToString(" | "))
    }
}
