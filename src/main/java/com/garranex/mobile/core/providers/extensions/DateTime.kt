/*
 * Converts between epoch seconds, Date objects and UTC timestamp strings, and formats dates and
 * times for display. Parsing tries the millisecond pattern first and falls back to the
 * seconds-only pattern. Every formatter is pinned to UTC, so the trailing 'Z' is matched as
 * literal text and not read as an offset. Time display asks IDateTimeService for the user's format
 * on each call.
 */
package com.garranex.mobile.core.providers.extensions

import android.content.Context
import android.text.format.DateFormat
import com.garranex.mobile.core.api.models.schedule.ScheduleTime
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.localization.SupportedTimeFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.kodein.di.generic.instance

object DateTime {

    /**
     * The quoted 'Z' is a literal character, so it is the UTC timezone set on each formatter that
     * makes these strings UTC.
     */
    private const val pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
    private const val pattern2 = "yyyy-MM-dd'T'HH:mm:ss'Z'"

    private val logger = ServiceProvider.getLogger(DateTime::class)

    val utcNow: String get() = toUtcString(Date())
    val timeZone: String get() = TimeZone.getDefault().id

    fun toUtcString(date: Date): String = SimpleDateFormat(pattern)
        .apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        .format(date)

    /**
     * Integer division truncates to whole seconds, and toDate multiplies back by 1000, so any
     * milliseconds are lost in a round trip.
     */
    fun epochUnixNow(): Long = System.currentTimeMillis() / 1000

    fun toDate(timestamp: Long) = Date(timestamp * 1000)

    /**
     * Returns null, after printing the stack trace, when neither pattern can parse the string.
     */
    fun convertToEpochMinutes(utcDateTime: String): Long? =
        runCatching { convertUtcStringToDateInstance(utcDateTime).time / 1000 / 60 }
            .getOrElse {
                it.printStackTrace()
                null
            }

    fun getDate(context: Context, date: Date): String = DateFormat.getDateFormat(context).format(date)

    /**
     * The locale date format and the toTime result are joined with a space; a string that matches
     * neither pattern throws ParseException.
     */
    fun getDateTime(context: Context, utc: String) =
        convertUtcStringToDateInstance(utc)
            .let { getDate(context, it) + " " + toTime(it) }

    private fun parse(utcDateTime: String, formatPattern: String): Date {
        val locale = Locale.getDefault()
        val formatter = SimpleDateFormat(formatPattern, locale)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }

        return formatter.parse(utcDateTime)
    }

    /**
     * A string without the .SSS part fails the first pattern and is then parsed by pattern2; a
     * ParseException from that second attempt reaches the caller.
     */
    fun convertUtcStringToDateInstance(utcDateTime: String): Date {
        return try {
            parse(utcDateTime, pattern)
        } catch (e: ParseException) {
            parse(utcDateTime, pattern2)
        }
    }

    fun toUserTime(time: ScheduleTime): String {
        val today = Date()
        return toTime(Date(today.year, today.month, today.day, time.hours, time.minutes))
    }

    /**
     * Check if the passed time compared to current one is more than the given max number of seconds.
     * If the time passed is null, the current time is used instead.
     */
    fun isExpired(timestamp: Long?, expirationSeconds: Long): Boolean {
        // With now at 1000 and expirationSeconds at 300, upper is 700: timestamp 699 counts as
        // expired and 700 does not. A null timestamp becomes now, which is never below upper when
        // expirationSeconds is not negative.
        val upper = epochUnixNow() - expirationSeconds
        val timestampValue = timestamp ?: epochUnixNow()
        val result = timestampValue < upper
        logger.debug("Checking expiration for $timestampValue - [expired: $result]")
        return timestampValue < upper
    }

    /**
     * A null date gives an empty string. T12 uses the US locale, so the AM/PM markers are English.
     * Any other format builds HH:mm from the Date's local hour and minute, so 7 and 5 give
     * "07:05".
     */
    fun toTime(date: Date?) =
        date?.let {
            val timeService: IDateTimeService by ServiceProvider.fetch.instance()
            when (timeService.getCurrentUnit()) {
                SupportedTimeFormat.T12 -> SimpleDateFormat("hh:mm a", Locale.US).format(it)
                else -> "${it.hours.toString().padStart(2, '0')}:${
                    it.minutes.toString().padStart(2, '0')
                }"
            }
        } ?: ""

}
