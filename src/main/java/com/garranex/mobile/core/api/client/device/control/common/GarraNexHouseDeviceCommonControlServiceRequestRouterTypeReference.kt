/*
 * Subclasses Kodein's TypeReference to capture IRequestRouter as a reusable type token for
 * lookups.
 */
package com.garranex.mobile.core.api.client.device.control.common

import com.garranex.mobile.core.network.interfaces.IRequestRouter

import org.kodein.di.TypeReference

class GarraNexHouseDeviceCommonControlServiceRequestRouterTypeReference :
    TypeReference<IRequestRouter>()
