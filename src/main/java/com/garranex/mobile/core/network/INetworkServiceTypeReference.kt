/*
 * Subclasses Kodein's TypeReference so the INetworkService type argument is kept at runtime
 * despite erasure.
 */
package com.garranex.mobile.core.network

import com.garranex.mobile.core.providers.common.network.interfaces.INetworkService
import org.kodein.di.TypeReference

class INetworkServiceTypeReference : TypeReference<INetworkService>()
