/*
 * Builds per-device and per-zone views of a house from device telemetry, and fetches aggregated
 * zone telemetry over HTTP. Both house methods use the telemetry they are given, or the storage
 * provider's local state when given null. The zone path sends each zone through
 * aggregateTelemetry, which drops expired readings, averages values, lets a temperature sensor's
 * reading take precedence and derives status flags. getZoneTelemetryForTimeRange posts a JSON
 * request between started and finished bus messages and returns an empty list on any failure.
 */
package com.garranex.mobile.core.services.zones

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.github.kittinunf.fuel.coroutines.awaitStringResponse
import com.garranex.mobile.core.api.internal.requests.device.remote.telemetry.ZoneTelemetryAggregateRequest
import com.garranex.mobile.core.api.internal.requests.device.remote.telemetry.ZoneTelemetryAggregateResponse
import com.garranex.mobile.core.api.models.house.DeviceTypes
import com.garranex.mobile.core.api.models.house.HouseModel
import com.garranex.mobile.core.api.models.house.HouseZoneModel
import com.garranex.mobile.core.api.models.house.extensions.isSensor
import com.garranex.mobile.core.api.models.house.extensions.toDeviceType
import com.garranex.mobile.core.api.models.telemetry.DeviceTelemetry
import com.garranex.mobile.core.api.models.telemetry.ZoneTelemetryAggregate
import com.garranex.mobile.core.providers.common.configuration.IConfigurationProvider
import com.garranex.mobile.core.providers.common.configuration.models.ConfigurationOption
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.logging.loggers.ILogger
import com.garranex.mobile.core.providers.common.messagebus.messages.AsyncRequestFinishedMessage
import com.garranex.mobile.core.providers.common.messagebus.messages.AsyncRequestStartedMessage
import com.garranex.mobile.core.providers.common.storage.IStorageProvider
import com.garranex.mobile.core.providers.extensions.DateTime
import com.garranex.mobile.core.providers.extensions.JsonConvert
import com.garranex.mobile.core.providers.http.HttpClient
import com.garranex.mobile.core.utils.ErrorsFlagHelper
import com.garranex.mobile.fragments.devices.DeviceData
import com.garranex.mobile.fragments.zones.ZoneModel
import com.garranex.mobile.fragments.zones.ZoneTelemetryModel

import kotlin.math.round

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.kodein.di.generic.instance

class ZonesTelemetryService : IZonesTelemetryService {
    private val storageProvider: IStorageProvider by ServiceProvider.fetch.instance()
    private val client: HttpClient by ServiceProvider.fetch.instance()
    private val logger: ILogger = ServiceProvider.getLogger(ZonesTelemetryService::class)
    private val configurationProvider: IConfigurationProvider by ServiceProvider.fetch.instance()

    /**
     * Read once when the service is built; a value that does not parse as a Long throws at that
     * point. It is passed unchanged to DateTime.isExpired.
     */
    private val telemetryExpiration: Long = configurationProvider.getConfiguration(ConfigurationOption.APP_DEVICE_EXPIRATION_TIME.name).toString().toLong()

    override suspend fun getDevicesData(house: HouseModel, deviceTelemetries: List<DeviceTelemetry>?): List<DeviceData> {
        // Only null falls back to stored telemetry; an empty list passed in is used as is.
        val devicesTelemetry = deviceTelemetries
            ?: storageProvider.localState().devicesTelemetry.toList()

        val devicesData = mutableListOf<DeviceData>()

        house.zones.forEach { zone ->
            zone.devices.forEach { device ->
                val telemetry = devicesTelemetry.firstOrNull { it.serialNumber == device.deviceIdentifier }

                devicesData.add(DeviceData(device, zone, telemetry))
            }
        }

        return devicesData.toList()
    }

    override suspend fun getHouseZonesModels(house: HouseModel, deviceTelemetries: List<DeviceTelemetry>?): List<ZoneModel> {
        val devicesTelemetry = deviceTelemetries
            ?: storageProvider.localState().devicesTelemetry.toList()

        val list : MutableList<ZoneModel> = mutableListOf ()

        house.zones.forEach {
            list.add(ZoneModel(
                name = it.name,
                icon =  it.icon,
                isAnyDeviceAttached = it.devices.any(),
                standBy = it.standBy,
                setTemperature = it.setTemperature,
                telemetry = aggregateTelemetry(it, devicesTelemetry)))
        }

        return list.toList()
    }

    /**
     * Narrows the telemetry to the zone's devices, removes expired entries and reduces what is
     * left to one ZoneTelemetryModel.
     */
    private fun aggregateTelemetry(zone: HouseZoneModel, deviceTelemetry: List<DeviceTelemetry>?): ZoneTelemetryModel {
        // Keeps only readings whose serial number belongs to one of the zone's devices.
        var telemetry = deviceTelemetry?.filter { telemetry -> zone.devices.map { it.deviceIdentifier }.contains(telemetry.serialNumber) }

        // The expiry filter runs only when something matched, so an empty list stays empty.
        if(telemetry?.any() == true) {
            logger.debug("Zone(${zone.name}) Pulling telemetry, found ${telemetry.count()}...")
            telemetry = telemetry.filter { !DateTime.isExpired(it.timestamp, telemetryExpiration) }
            logger.debug("Zone(${zone.name}) Pulling telemetry, limiting to not expired ${telemetry.count()}...")
        }

        // Humidity comes only from HeatThermostaticHeader devices, and the status flags below come
        // only from devices that are not sensors.
        val filteredHumidity = telemetry?.filter { it.serialNumber.toDeviceType() == DeviceTypes.HeatThermostaticHeader }
        val filteredTemperature = telemetry?.filter { it.serialNumber.toDeviceType().isSensor().not() }

        // The average covers every remaining reading and is rounded to two decimals. For example,
        // 20.0, 21.0 and 21.5 give 20.8333, which becomes 20.83. With no values the average is
        // NaN, which becomes null.
        var temperature = telemetry?.mapNotNull { it.temperature }?.average().getDoubleOrNull()
        val heaterTemperature = telemetry?.mapNotNull { it.heaterTemperature }?.average().getDoubleOrNull()
        // Humidity is truncated, so an average of 45.8 gives 45.
        var humidity = filteredHumidity?.mapNotNull { it.humidity }?.average().getIntOrNull()

        val sensor = getSensor(zone)

        if(sensor != null) {
            // This comparison ignores case, unlike the matching in getDevicesData.
            val sensorTelemetry = telemetry?.firstOrNull() { it.serialNumber.equals(other = sensor.deviceIdentifier, ignoreCase = true) }

            if(sensorTelemetry != null) {
                logger.debug("Zone(${zone.name}) Pulling telemetry, taking values from sensor...")
                // The sensor's values replace the averages even when they are null, and they are
                // not rounded.
                temperature = sensorTelemetry.temperature
                humidity = sensorTelemetry.humidity
            }
        }

        val flags = telemetry?.map { ErrorsFlagHelper.getErrorsFlag(it.errorsFlag) }?.flatten()?.distinct() ?: listOf()
        // Null fields are ignored. Breakdown is true if any device reports isEnabled 0, heating is
        // true if any reports isHeating 1, and eco is true if any manualMode is not 3. With no
        // values each is false.
        val breakdown = filteredTemperature?.mapNotNull { it.isEnabled }?.any { it == 0 } ?: false
        val heating = filteredTemperature?.mapNotNull { it.isHeating }?.any { it == 1 } ?: false
        val eco = filteredTemperature?.mapNotNull { it.manualMode }?.any { it != 3 } ?: false
        // The last argument is true whenever the zone has a temperature sensor, even if that
        // sensor sent no telemetry.
        val result = ZoneTelemetryModel(temperature, heaterTemperature, humidity, flags, breakdown, heating, eco, sensor != null)

        logger.debug("Zone(${zone.name}) Calculated telemetry: $result")

        return result
    }

    override suspend fun getZoneTelemetryForTimeRange(request: ZoneTelemetryAggregateRequest): List<ZoneTelemetryAggregate> {
        try {
            val httpClient = client
            val body = JsonConvert.serializeAsync(request)
            val httpRequest = httpClient.withDefaults(httpClient.client.post("house-device/status/telemetry/aggregate")).jsonBody(body)
            val bus = httpClient.bus

            try {
                // The finally block posts the finished message on every path, so each started
                // message is paired with a finished one.
                bus.post(AsyncRequestStartedMessage())
                val (_, _, responseString) = withContext(Dispatchers.IO) { httpRequest.awaitStringResponse() }
                // A null deserialization result throws here, and the outer catch turns that into
                // an empty list.
                val response = JsonConvert.deserializeAsync<ZoneTelemetryAggregateResponse>(responseString)!!
                return response.payload.aggregates
            }
            catch (e: FuelError) {
                // After the client handles the error, it is rethrown so the outer catch can log it
                // and return an empty list.
                httpClient.handleError(e)
                throw e
            }
            finally {
                bus.post(AsyncRequestFinishedMessage())
            }
        }
        catch (e: Throwable) {
            // Every failure ends here, so callers cannot tell a failed request from a time range
            // with no data.
            logger.debug("Error while fetching telemetry aggregate for zone. ${e.message}")
            return listOf()
        }
    }

    /**
     * The sensor is chosen by the device's type field, whereas the filters above use the type
     * derived from the serial number.
     */
    private fun getSensor(zone: HouseZoneModel) = zone.devices.firstOrNull { it.type == DeviceTypes.TemperatureSensor }

    /**
     * toInt truncates toward zero.
     */
    private fun Double?.getIntOrNull() = if(this == null || this.isNaN()) null else this.toInt()

    private fun Double?.getDoubleOrNull(points: Int = 2): Double? {
        if(this == null || this.isNaN()) return null

        // 10 raised to the number of decimal points to keep
        var multiplier = 1.0
        // With the default of 2 points the multiplier is 100, so 3.14159 becomes 3.14.
        repeat(points) { multiplier *= 10 }

        return round(this * multiplier) / multiplier
    }
}
