/*
 * Maps string keys to drawable resource ids: named keys for furniture and rooms, and the digits 1
 * to 9 for numbered icons.
 */
package com.garranex.mobile.core.models

import com.garranex.mobile.R

/**
 * Any key not listed is absent, so get returns null for it.
 */
val iconsMap: Map<String, Int> = mapOf(
    "bathtub" to R.drawable.bathtub,
    "pot" to R.drawable.pot,
    "bed" to R.drawable.bed,
    "couch" to R.drawable.couch,
    "tv" to R.drawable.tv,
    "table" to R.drawable.table,
    "rocking_horse" to R.drawable.rocking_horse,
    "desk" to R.drawable.desk,
    "garage" to R.drawable.garage,
    "1" to R.drawable.icon_01,
    "2" to R.drawable.icon_02,
    "3" to R.drawable.icon_03,
    "4" to R.drawable.icon_04,
    "5" to R.drawable.icon_05,
    "6" to R.drawable.icon_06,
    "7" to R.drawable.icon_07,
    "8" to R.drawable.icon_08,
    "9" to R.drawable.icon_09
)
