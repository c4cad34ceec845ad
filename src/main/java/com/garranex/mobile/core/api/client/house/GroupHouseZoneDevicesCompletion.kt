package com.garranex.mobile.core.api.client.house

// Completion step of the grouping update; it does nothing
private suspend fun groupHouseZoneDevicesCompletion() {
}
