/*
 * A Kodein type token that captures IRequestRouter as a runtime type for lookups.
 */
package com.garranex.mobile.core.api.client.house.status

import com.garranex.mobile.core.network.interfaces.IRequestRouter
import org.kodein.di.TypeReference

private class PullHandlerRequestRouterTypeReference: TypeReference<IRequestRouter>()
