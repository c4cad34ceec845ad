/*
 * Checks that a start with nobody logged in goes from SplashActivity to LoginActivity and that the
 * login screen has its login button.
 */
package com.garranex.mobile

import android.widget.Button
import com.garranex.mobile.support.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Robolectric

class StartTest : AppTest() {

    @Test
    fun launcherOpensTheLoginScreenWhenNobodyIsLoggedIn() {
        // setup() takes SplashActivity through create, start and resume, so it can start its next
        // screen.
        Robolectric.buildActivity(SplashActivity::class.java).setup()

        val next = nextStarted()
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        val login = follow<LoginActivity>(next)
        assertNotNull(login.findViewById<Button>(R.id.login_button))
    }
}
