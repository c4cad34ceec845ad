/*
 * Holds a local network's name and an optional numeric id, both mutable.
 */
package com.garranex.mobile.core.providers.common.network.models

data class LocalNetwork(var name: String, var id: Int?)
