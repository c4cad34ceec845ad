/*
 * Kodein TypeReference capturing ITopologyStoreService as a type token for dependency lookup.
 */
package com.garranex.mobile.core.api.client.house

import com.garranex.mobile.core.services.house.ITopologyStoreService
import org.kodein.di.TypeReference

class TopologyStoreServiceTypeReference : TypeReference<ITopologyStoreService>()
