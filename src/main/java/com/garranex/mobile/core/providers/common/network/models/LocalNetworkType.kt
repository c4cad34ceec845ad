/*
 * Distinguishes which kind of network a connection targets: Local or Device.
 */
package com.garranex.mobile.core.providers.common.network.models

enum class LocalNetworkType
{
    Local,
    Device
}
