package com.garranex.mobile.core.api.client.house

// Completion step of the grouping update; it does nothing
internal suspend fun groupHouseZoneDevicesCompletion() {
}
