/*
 * Opens device registration for the newly created house, passing its identifier and a flag marking
 * arrival from house creation, then closes this activity.
 */
package com.garranex.mobile

import android.content.Context
import android.content.Intent
import com.garranex.mobile.core.api.models.house.HouseModel

internal suspend fun CreateHouseLocalizationActivity.sendCreateHouseRequest(context: Context, taskResult: HouseModel) {
    val registerIntent = Intent(context, RegisterDeviceActivity::class.java)
    registerIntent.putExtra("HOUSE_ID_EXTRAS", taskResult.identifier)
    registerIntent.putExtra("NAVIGATED_FROM_HOUSE_CREATION", true)
    startActivity(registerIntent)
    finish()
}
