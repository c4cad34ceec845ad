/*
 * Collects a device serial number and auth code typed by hand and returns them to the calling
 * activity as a result. onCreate reads the house id from the launching intent, and the serial
 * number's does-not-exist check uses it. Both fields are validated while the user types. On
 * confirm, the serial format and the auth code are checked again, and if both pass the two strings
 * are returned with RESULT_OK under TYPED_SERIAL_NUMBER and TYPED_SERIAL_AUTH_CODE. The back
 * button finishes without setting any result.
 */
package com.garranex.mobile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.garranex.mobile.core.utils.InputValidators
import com.garranex.mobile.core.utils.toText
import com.garranex.mobile.view.components.TermaActivity
import com.garranex.mobile.view.components.common.hookUiValidatorEvents
import kotlinx.android.synthetic.main.activity_register_device_type_code.*

class RegisterDeviceTypeCodeActivity : TermaActivity<RegisterDeviceTypeCodeActivity>() {

    override val viewIdentifier = R.layout.activity_register_device_type_code
    override val className = RegisterDeviceTypeCodeActivity::class

    private lateinit var houseIdentifier: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra becomes an empty string, so the lateinit field is always set before the
        // validators read it.
        this.houseIdentifier = this.intent.getStringExtra("HOUSE_ID_EXTRAS") ?: ""
    }

    override fun initializeUiComponents() {
        super.initializeUiComponents()

        // Back button
        this.register_device_type_code_back_button.setOnClickListener {
            this.finish()
        }

        // Serial number text
        this.type_code_serial_number_text.hookUiValidatorEvents {
            var correctSerialNumber = InputValidators.requiredValidSerialNumber(this, this.type_code_serial_number_text.toText(), false)
            // Because && short-circuits, the existence check for this house runs only when the
            // serial number is already well-formed.
            correctSerialNumber = correctSerialNumber && InputValidators.requiredDeviceNotExist(this, this.type_code_serial_number_text.toText(), this.houseIdentifier, false)

            correctSerialNumber
        }

        // Auth code
        this.type_code_auth_code_text.hookUiValidatorEvents {
            InputValidators.requiredValidAuthCode(this, this.type_code_auth_code_text.toText(), false)
        }

        // Botó de confirmar
        this.type_code_confirm_button.setOnClickListener {
            var correctSerialNumber = InputValidators.requiredValidSerialNumber(this, this.type_code_serial_number_text.toText(), true)
            // If the serial check fails, && skips the auth-code check, so nothing is returned and
            // the screen stays open.
            correctSerialNumber = correctSerialNumber && InputValidators.requiredValidAuthCode(this, this.type_code_auth_code_text.toText(), true)

            if(correctSerialNumber) {
                val resultIntent = Intent()

                resultIntent.putExtra("TYPED_SERIAL_NUMBER", this.type_code_serial_number_text.toText())
                resultIntent.putExtra("TYPED_SERIAL_AUTH_CODE", this.type_code_auth_code_text.toText())

                this.setResult(Activity.RESULT_OK, resultIntent)
                this.finish()
            }
        }
    }
}
