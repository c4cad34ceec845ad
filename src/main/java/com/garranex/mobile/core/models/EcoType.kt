/*
 * Classifies a temperature into an eco rating and gives each rating a drawable resource for
 * display.
 */
package com.garranex.mobile.core.models

import com.garranex.mobile.R

enum class EcoType {
    Undefined {
        // Returns 0 rather than a drawable resource id.
        override fun icon(): Int { return 0;}
    },
    Positive {
        override fun icon(): Int { return R.drawable.eco_positive;}
    },
    Neutral {
        override fun icon(): Int { return R.drawable.eco_neutral;}
    },
    Negative {
        override fun icon(): Int { return R.drawable.eco_negative;}
    };

    abstract fun icon(): Int

    companion object {
        private const val ecoTypeNormalNeutralMinTemperature: Double = 291.65 // 18,5°C / 65F
        private const val ecoTypeNormalNeutralMaxTemperature: Double = 294.65 // 21,5°C / 71F

        /**
         * Null gives Undefined, below the lower bound gives Positive, the closed range between
         * bounds gives Neutral, above gives Negative; e.g. 290.0 is Positive, 294.65 Neutral,
         * 295.0 Negative.
         */
        fun fromTemperature(temperature: Double?): EcoType {
            if (temperature == null) return Undefined

            return when {
                temperature < ecoTypeNormalNeutralMinTemperature -> Positive
                (ecoTypeNormalNeutralMinTemperature..ecoTypeNormalNeutralMaxTemperature).contains(temperature) -> Neutral
                else -> Negative
            }
        }
    }}
