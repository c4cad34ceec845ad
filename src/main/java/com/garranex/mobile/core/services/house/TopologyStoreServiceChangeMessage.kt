package com.garranex.mobile.core.services.house

import com.garranex.mobile.core.api.models.house.HouseModel

// message that indicate local phone topology store service has been updated with data
data class TopologyStoreServiceChangeMessage(
    var house: HouseModel?
)
