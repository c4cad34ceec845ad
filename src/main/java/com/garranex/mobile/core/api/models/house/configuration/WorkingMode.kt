/*
 * Three working modes, each carrying a Short code from 0 to 2.
 */
package com.garranex.mobile.core.api.models.house.configuration

enum class WorkingMode(val value: Short){
    Eco(0),
    Balance(1),
    Comfort(2)
}
