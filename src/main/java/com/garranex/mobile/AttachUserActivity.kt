/*
 * Lets the user attach another user to a house by email. The house id comes from the launching
 * intent. The email field is checked as it is edited and checked again when the button is tapped.
 * Only a passing email starts a coroutine that sends an AttachHouseUserRequest through the house
 * service. On success the screen returns RESULT_OK to its caller and closes.
 */
package com.garranex.mobile

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView

import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.AttachHouseUserRequest
import com.garranex.mobile.core.utils.InputValidators
import com.garranex.mobile.core.utils.toText
import com.garranex.mobile.view.components.TermaActivity
import com.garranex.mobile.view.components.TooltipHelper
import com.garranex.mobile.view.components.common.hookUiValidatorEvents
import com.garranex.mobile.view.components.common.onCallback

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AttachUserActivity : TermaActivity<AttachUserActivity>() {
    override val viewIdentifier = R.layout.activity_attach_user
    override val className = AttachUserActivity::class

    /**
     * Set once in onCreate from the launching intent and sent with every attach request.
     */
    lateinit var houseId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        // Assigned before super.onCreate so the id is set before any base setup runs; a missing
        // HOUSE_ID_EXTRAS extra makes the double-bang throw a NullPointerException.
        houseId = intent.getStringExtra("HOUSE_ID_EXTRAS")!!
        super.onCreate(savedInstanceState)
    }

    override fun initializeUiComponents() {
        super.initializeUiComponents()
        val emailInput = findViewById<EditText>(R.id.add_user_email_text)

        emailInput.hookUiValidatorEvents { InputValidators.requiredEmail(this, emailInput.toText(), false) }

        findViewById<ImageView>(R.id.tooltip_info).setOnClickListener { view ->
            TooltipHelper().show(getString(R.string.users_add_tooltip_info), view, this, Gravity.BOTTOM)
        }

        findViewById<Button>(R.id.add_user_next_button).setOnClickListener {
            // The request starts only when this check returns true, so an invalid email leaves the
            // screen idle.
            if (InputValidators.requiredEmail(this, emailInput.toText(), true)) {
                launch {
                    onCallback(findViewById<FrameLayout>(R.id.progress_overlay)) {
                        val request = AttachHouseUserRequest(
                            houseId,
                            findViewById<EditText>(R.id.add_user_email_text).toText(),
                        )
                        try {
                            GarraNexClient.houseService.addHouseUser(request)
                            // Result and finish run on the main dispatcher; the caller sees
                            // RESULT_OK only after addHouseUser returns without throwing.
                            withContext(Dispatchers.Main) {
                                setResult(Activity.RESULT_OK)
                                finish()
                            }
                        } catch (e: Throwable) {
                            // Failures are ignored; the screen stays open
                        }
                    }
                }
            }
        }
    }
}
