package com.garranex.mobile.core.api.models.telemetry

import com.garranex.mobile.core.providers.extensions.DateTime
import java.util.Date

class DryerInfo(isDryerOn: Long?) {
    val isOn: Boolean
    val turnsOff: Date?

    init {
        // A null or 0 value means off. A value of 1 means on with no timer. Any other value is
        // read as the turn-off time.
        if(isDryerOn == null || isDryerOn == 0L) { //Dryer turned off
            isOn = false
            turnsOff = null
        } else {
            isOn = true

            if(isDryerOn == 1L) { //Dryer is on, without timer for specified turn off
                turnsOff = null
            } else { //Dryer is on, with timer for specified turn off
                turnsOff = DateTime.toDate(isDryerOn)
            }
        }
    }
}
