/*
 * Drawable, text resource and optional tint for one displayed state.
 */
package com.garranex.mobile.core.utils

data class IconState(
    val icon: Int,
    val iconInfo: Int,
    val color: Int? = null
)
