/*
 * Maps each working mode to an interval in seconds, returned as Short: Eco 900, Balance 600,
 * Comfort 300.
 */
@file:JvmName("WorkingModeKt")

package com.garranex.mobile.core.api.models.house.configuration

fun WorkingMode.toPullIntervalSeconds(): Short{

     return when (this){
         WorkingMode.Eco -> 15 * 60
         WorkingMode.Balance -> 10 * 60
         WorkingMode.Comfort -> 5 * 60
     }.toShort()
}
