/*
 * Computes the great-circle distance in meters between two latitude/longitude points given in
 * degrees, using the haversine formula on a sphere.
 */
package com.garranex.mobile.core.utils

import kotlin.math.absoluteValue
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object HaversineFormula {
    fun calculate(latFrom: Double, lonFrom: Double, latTo: Double, lonTo: Double): Double {
        val latDelta = radians((latTo - latFrom))
        val lonDelta = radians((lonTo - lonFrom))

        val a =
            sin(latDelta / 2).pow(2.0) + cos(radians(latFrom)) * cos(radians(latTo)) * sin(
                lonDelta / 2
            ).pow(2.0)
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))

        // 6371 is the Earth's mean radius in km, so c in radians times it gives kilometres, and
        // the 1000 factor converts that to meters.
        val distance = (6371 * c).absoluteValue
        return distance * 1000 // return in meters
    }

    private fun radians(angle: Double): Double {
        return angle * Math.PI / 180
    }
}
