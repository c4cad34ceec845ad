/*
 * Builds an exit-manual-mode request: the companion factory creates an empty BaseRequest subclass
 * and attaches a payload built from the given device.
 */
package com.garranex.mobile.core.api.internal.requests.device.remote.control.modes

import com.garranex.mobile.core.api.internal.IPayload
import com.garranex.mobile.core.api.internal.base.request.BaseRequest
import com.garranex.mobile.core.api.models.house.HouseDeviceModel
import kotlinx.serialization.Serializable

@Serializable
class ExitManualModeRequest : BaseRequest() {

    companion object Init {

        /**
         * Создание запроса
         * @param device Привязанное к запросу устройство
         * @return Сконфигурированный запрос
         */
        fun create(device: HouseDeviceModel): ExitManualModeRequest {
            val request = ExitManualModeRequest()
            // The device's deviceIdentifier goes into serialNumber, the payload's only field.
            request.payload = ExitManualModeRequestPayload(device.deviceIdentifier)
            return request
        }
    }
}
