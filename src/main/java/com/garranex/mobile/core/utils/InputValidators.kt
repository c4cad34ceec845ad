/*
 * Validators for form input that return true when the input passes and, when notify is set, show a
 * toast that names the failure. Each field-specific check first calls required, so null or empty
 * input fails with the required-field message before any pattern is tried. requiredPasswordsMatch
 * takes no notify flag, so it shows its toast on every mismatch. requiredDeviceNotExist blocks the
 * calling thread while it looks up the house through GarraNexClient.
 */
package com.garranex.mobile.core.utils

import android.content.Context
import android.util.Patterns
import androidx.annotation.StringRes
import com.garranex.mobile.R
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.api.models.house.extensions.devices
import com.garranex.mobile.view.components.common.services.ToastService
import kotlinx.coroutines.runBlocking

object InputValidators {
    fun required(context: Context, input: String?, @StringRes field: Int, notify: Boolean): Boolean {
        // Both null and "" fail here, but whitespace-only text passes. The label of the field's
        // string resource is formatted into the required message.
        if (input.isNullOrEmpty()) {
            if (notify) {
                ToastService.toast(context, context.getString(R.string.validation_field_required, context.getString(field)))
            }
            return false
        }
        return true
    }

    fun requiredLength(context: Context, input: String?, field: Int, from: Int, to: Int, notify: Boolean): Boolean {
        if (required(context, input, field, notify)) {
            // The range is inclusive at both ends: with from=2 and to=20, lengths 2 and 20 pass
            // and 21 fails. required has already rejected null, so the !! holds.
            if (input!!.length in from..to)
                return true

            if (notify) {
                ToastService.toast(context, context.getString(R.string.validation_name_length))
            }

            return false
        }

        return false
    }

    fun requiredEmail(context: Context, input: String?, notify: Boolean): Boolean {
        if (!required(context, input, R.string.form_e_mail_address, notify))
            return false

        // matches() requires the whole string to fit Android's built-in email pattern, not just a
        // substring.
        if (!Patterns.EMAIL_ADDRESS.matcher(input).matches()) {
            if (notify) {
                ToastService.toast(context, context.getString(R.string.validation_invalid_email))
            }
            return false
        }

        return true
    }

    fun requiredPassword(context: Context, input: String?, notify: Boolean): Boolean {
        if (!required(context, input, R.string.form_password, notify))
            return false

        val currentPassword = input
        // The password needs six or more characters, including an uppercase letter, a lowercase
        // letter and a digit. "Abc123" passes, while "abc123" fails for lacking an uppercase
        // letter. Every failure shows the same pattern message.
        if (currentPassword != null && currentPassword.length >= 6) {
            if (currentPassword.any { it.isUpperCase() } && currentPassword.any { it.isLowerCase() } && currentPassword.any { it.isDigit() }) {
                return true
            }
        }

        if (notify) {
            ToastService.toast(context, context.getString(R.string.validation_invalid_password_pattern))
        }

        return false
    }

    fun requiredPasswordsMatch(context: Context, passwordInput: String?, confirmPasswordInput: String?): Boolean {
        // This is plain equality, so two nulls count as matching.
        if (passwordInput != confirmPasswordInput) {
            ToastService.toast(context, context.getString(R.string.validation_password_mismatch))
            return false
        }
        return true
    }

    fun requiredValidSerialNumber(context: Context, input: String?, notify: Boolean): Boolean {
        if (!required(context, input, R.string.register_device_serial_no, notify))
            return false
        // matches() checks the whole input: ten uppercase letters or digits, then '#', one digit,
        // '#' and exactly two word characters, as in "AB12CD34EF#3#x9".
        val serialNumberPattern = Regex("^[A-Z0-9]{10}#[0-9]#\\w{2}")
        if (!serialNumberPattern.matches(input!!)) {
            if (notify) {
                ToastService.toast(context, context.getString(R.string.validation_invalid_serial_number_pattern))
            }
            return false
        }
        return true
    }

    fun requiredValidAuthCode(context: Context, input: String?, notify: Boolean): Boolean {
        if (!required(context, input, R.string.register_device_auth_code, notify))
            return false
        // The code must be exactly four digits, with nothing before or after them.
        val authCodePattern = Regex("^\\d{4}\$")
        if (!authCodePattern.matches(input!!)) {
            if (notify) {
                ToastService.toast(context, context.getString(R.string.validation_invalid_auth_code))
            }
            return false
        }
        return true
    }

    fun requiredDeviceNotExist(context: Context, input: String?, houseIdentifier: String, notify: Boolean): Boolean {
        if (!required(context, input, R.string.validation_error_device_name_missing, notify))
            return false

        var result = true

        // runBlocking holds the current thread until getHouse returns.
        runBlocking {
            val house = GarraNexClient.houseService.getHouse(houseIdentifier)

            // A null house skips the search and falls through to the failure branch, so an unknown
            // house also returns false.
            if (house != null) {
                val device = house.devices.find { it.deviceIdentifier == input }

                if (device == null)
                    // Only the case where no device has this identifier leaves result true.
                    return@runBlocking
            }

            if (notify) {
                ToastService.toast(context, context.getString(R.string.validation_device_already_exists))
            }

            result = false
        }

        return result
    }
}
