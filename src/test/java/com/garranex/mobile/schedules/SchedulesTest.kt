package com.garranex.mobile.schedules

import com.garranex.mobile.support.AppTest
import com.garranex.mobile.support.Schedules.house
import com.garranex.mobile.support.Schedules.logIn
import org.junit.Test

class SchedulesTest : AppTest() {

    @Test
    fun seesTheHousesSchedules() {
        val (email, password) = account()
        house(email)
        val main = logIn(email, password)
        println("MAIN: " + texts(main.window.decorView))
    }
}
