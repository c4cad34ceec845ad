/*
 * Maps platforms to their string names; Android is the only constant.
 */
package com.garranex.mobile.core.api.models.reports

enum class PlatformType(val value: String) {
    Android("Android"),
}
