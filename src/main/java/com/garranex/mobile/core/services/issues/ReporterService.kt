/*
 * Collects the app version and Android build fields into a list of key/value properties,
 * optionally adding an exception's message and stack trace. The list is either serialized as JSON
 * into Intent extras or posted to the "report/mobile" endpoint. Crash reports are rebuilt from
 * that stored JSON, while user reports are built fresh without a stack trace and tagged with a
 * device identifier. Sending runs on the IO dispatcher, posts started and finished messages on the
 * client's bus around the HTTP call, and reports any failure as false.
 */
package com.garranex.mobile.core.services.issues

import android.content.Intent
import android.os.Build
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.github.kittinunf.fuel.coroutines.awaitStringResponse
import com.garranex.mobile.R
import com.garranex.mobile.core.api.internal.requests.reports.MobileCrashProperties
import com.garranex.mobile.core.api.internal.requests.reports.MobileCrashRequest
import com.garranex.mobile.core.api.internal.requests.reports.MobileCrashRequestType
import com.garranex.mobile.core.api.internal.requests.reports.MobileCrashResponse
import com.garranex.mobile.core.api.models.reports.PlatformProperty
import com.garranex.mobile.core.providers.common.configuration.IConfigurationProvider
import com.garranex.mobile.core.providers.common.configuration.models.ConfigurationOption
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.localization.ILocalizationProvider
import com.garranex.mobile.core.providers.common.logging.loggers.ILogger
import com.garranex.mobile.core.providers.common.messagebus.messages.AsyncRequestFinishedMessage
import com.garranex.mobile.core.providers.common.messagebus.messages.AsyncRequestStartedMessage
import com.garranex.mobile.core.providers.extensions.JsonConvert
import com.garranex.mobile.core.providers.http.HttpClientFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.kodein.di.Instance
import org.kodein.di.TT
import org.kodein.di.TypeReference
import java.io.PrintWriter
import java.io.StringWriter

class ReporterService : IReporterService {
    /**
     * Resolved lazily from the service container through the property delegate, on first use
     * rather than at construction.
     */
    private val localizationProvider: ILocalizationProvider by ServiceProvider.fetch.Instance(
        TT(object : TypeReference<ILocalizationProvider>() {}),
        null
    )
    protected val logger: ILogger = ServiceProvider.getLogger(ReporterService::class)
    protected val configurationProvider: IConfigurationProvider by ServiceProvider.fetch.Instance(
        TT(object : TypeReference<IConfigurationProvider>() {}),
        null
    )

    /**
     * Stores a translated prompt and the serialized properties as extras; sendCrashReport expects
     * its details in this same JSON form.
     */
    override fun savePhoneInformations(intent: Intent, exception: Throwable?) {
        intent.putExtra(
            "UNCAUGHT_EXCEPTION_MESSAGE",
            localizationProvider.translate(R.string.report_crash_alert_prompt_text)
        )

        intent.putExtra("UNCAUGHT_EXCEPTION_DETAILS", JsonConvert.serialize(getPhoneInformations(exception)))
    }

    override fun getPhoneInformations(e: Throwable?): MobileCrashProperties {
        return getPhoneInformationsInternal(e, true)
    }

    /**
     * The callback runs inside sendInternal's try block, so a null result from the !! or malformed
     * JSON ends as false instead of an exception.
     */
    override suspend fun sendCrashReport(details: String, timeoutSeconds: Int): Boolean {
        return sendInternal(MobileCrashRequestType.Crash, timeoutSeconds) {
            JsonConvert.deserializeStorage<MobileCrashProperties>(details)!!
        }
    }

    override suspend fun sendUserReport(deviceIdentifier: String, details: String, timeoutSeconds: Int): Boolean {
        return sendInternal(MobileCrashRequestType.User, timeoutSeconds) {
            // The user's text is wrapped in an Exception only so it shows up as the Error entry;
            // passing false skips the stack trace of that exception.
            val report = getPhoneInformationsInternal(Exception(details), false)

            report.properties.appendLine("#device_identifier", deviceIdentifier)

            report
        }
    }

    /**
     * The callback is called on the IO dispatcher inside the try, so errors while building the
     * report are also turned into false.
     */
    private suspend fun sendInternal(
        type: MobileCrashRequestType,
        timeoutSeconds: Int,
        callback: () -> MobileCrashProperties
    ): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                logger.debug("Sending report, preparing request.")

                val request = MobileCrashRequest.Init.create(type, callback())

                val httpClient = HttpClientFactory.create {
                    logger.debug("Report request fail intercepted, $it")
                }

                logger.debug("Sending report, sending request.")

                val client = httpClient.withTimeout(timeoutSeconds)
                val body = JsonConvert.serializeAsync(request)
                val fuelRequest = client.withDefaults(client.client.post("report/mobile")).jsonBody(body)
                val bus = client.bus

                // The bus is told when the request starts and always when it ends
                val payload = try {
                    bus.post(AsyncRequestStartedMessage())

                    // The third element of the returned triple is the response body as a string.
                    val responseBody = fuelRequest.awaitStringResponse().third

                    // A null deserialization result throws a NullPointerException, which skips the
                    // FuelError branch but still reaches the finally block and the outer catch.
                    JsonConvert.deserializeAsync<MobileCrashResponse>(responseBody)!!.payload
                } catch (e: FuelError) {
                    client.handleError(e)
                    // Rethrown after the client's own error handling so the outer catch logs it
                    // and returns false.
                    throw e
                } finally {
                    bus.post(AsyncRequestFinishedMessage())
                }

                val success = payload.success

                logger.debug("Sending report, sending request, done: $success.")

                return@withContext success
            } catch (e: Throwable) {
                logger.debug("Sending report, sending failed: $e.")

                return@withContext false
            }
        }
    }

    @Suppress("SwallowedException")
    private fun getPhoneInformationsInternal(e: Throwable?, includeStackTrace: Boolean = true): MobileCrashProperties {
        val report = mutableListOf<PlatformProperty>()

        val versionName = configurationProvider.getConfiguration(ConfigurationOption.VERSION_NAME.name).toString()
        // A version code that isn't an integer throws NumberFormatException here, before any
        // properties are collected.
        val versionCode = configurationProvider.getConfiguration(ConfigurationOption.VERSION_CODE.name).toString().toInt()

        // For example, version name "2.4" and version code 17 give "2.4.17". The padding in each
        // key is removed by appendLine before the key is stored.
        report.appendLine("Version          ", "$versionName.$versionCode")
        report.appendLine("Phone Model      ", Build.MODEL)
        report.appendLine("Android Version  ", Build.VERSION.RELEASE)
        report.appendLine("Board            ", Build.BOARD)
        report.appendLine("Brand            ", Build.BRAND)
        report.appendLine("Device           ", Build.DEVICE)
        report.appendLine("Host             ", Build.HOST)
        report.appendLine("ID               ", Build.ID)
        report.appendLine("Model            ", Build.MODEL)
        report.appendLine("Product          ", Build.PRODUCT)
        report.appendLine("Type             ", Build.TYPE)
        // When e is null, no Error or StackTrace entries are added.
        e?.let {
            report.appendLine("Error            ", "${e.message}")
            if (includeStackTrace) {
                StringWriter().use { writer ->
                    PrintWriter(writer).use { printWriter ->
                        e.printStackTrace(printWriter)
                        // The text is read while the writers are still open, right after the stack
                        // trace has been printed into the StringWriter.
                        report.appendLine("StackTrace", writer.toString())
                    }
                }
            }
        }

        // Print the phone information to the log
        report.forEach {
            // Every property is written to the debug log, including the full stack trace when it
            // is present.
            logger.debug(it.toString())
        }

        return MobileCrashProperties(report)
    }

    /**
     * trimEnd removes only the trailing alignment spaces, so "Version          " is stored as
     * "Version" and any leading characters are kept.
     */
    private fun MutableList<PlatformProperty>.appendLine(key: String, value: String) {
        add(PlatformProperty(key.trimEnd(), value))
    }
}
