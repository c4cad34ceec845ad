/*
 * Report kinds, each paired with a fixed integer value.
 */
package com.garranex.mobile.core.api.internal.requests.reports

enum class MobileCrashRequestType(public val value: Int) {
    User(0),
    Crash(1)
}
