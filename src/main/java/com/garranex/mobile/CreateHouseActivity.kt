/*
 * A screen for naming a new house. Each edit of the name field re-runs a length check, which also
 * switches the next button between enabled and disabled backgrounds. Pressing next checks the
 * length again with notify set, then runs the injected validator on a CreateHouseRequest built
 * from the name and DateTime.timeZone. On success it passes the name to
 * CreateHouseLocalizationActivity and closes itself. Back press first looks up the user's houses
 * off the main thread, then decides whether to log out or go back.
 */
package com.garranex.mobile

import android.content.Intent
import android.widget.Button
import android.widget.EditText

import androidx.core.content.ContextCompat

import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.CreateHouseRequest
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.extensions.DateTime
import com.garranex.mobile.core.utils.InputValidators
import com.garranex.mobile.core.utils.toText
import com.garranex.mobile.core.validators.IValidator
import com.garranex.mobile.view.components.TermaActivity
import com.garranex.mobile.view.components.common.hookUiValidatorEvents

import kotlin.reflect.KClass

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.kodein.di.generic.instance

class CreateHouseActivity: TermaActivity<CreateHouseActivity>(){
    override val viewIdentifier: Int
        get() = R.layout.activity_create_house
    override val className: KClass<CreateHouseActivity>
        get() = CreateHouseActivity::class
    /**
     * Looked up by its full generic type, so this needs the binding for
     * IValidator<CreateHouseRequest>.
     */
    val validator: IValidator<CreateHouseRequest> by ServiceProvider.fetch.instance()

    override fun initializeUiComponents() {
        super.initializeUiComponents()

        findViewById<EditText>(R.id.create_house_name).also {
            // Calls validate() with its default notify=false, so typing only refreshes the button
            // background from the length check.
            it.hookUiValidatorEvents {
                validate()
            }
        }

        findViewById<Button>(R.id.create_house_next_button).also { button ->
            button.setOnClickListener {
                launch {
                    // Checks the length again with notify=true before the injected validator runs;
                    // a name that fails the 3 to 30 length rule stops here.
                    if (!validate(true)){
                        return@launch
                    }

                    // Only a true result moves on; a false one leaves the user on this screen.
                    val validation = validator.validate(
                        this@CreateHouseActivity,
                        CreateHouseRequest(
                            findViewById<EditText>(R.id.create_house_name).toText(),
                            DateTime.timeZone
                        )
                    )

                    if (validation) {
                        // Only the name is forwarded; the request built for validation is not
                        // passed along.
                        val extras = mapOf<String, String>(
                            "HOUSE_NAME_EXTRAS" to findViewById<EditText>(R.id.create_house_name).toText()
                        )
                        val intent = Intent(this@CreateHouseActivity, CreateHouseLocalizationActivity::class.java)

                        for ((key, value) in extras) {
                            intent.putExtra(key, value)
                        }
                        startActivity(intent)
                        // finish() removes this screen from the back stack, so going back from the
                        // localization screen does not return here.
                        finish()
                    }
                }
            }
        }
    }

    // Without any house there is nothing to go back to, so the user is logged out instead.
    override fun onBackPressed() {
        launch {
            // The house list is fetched on Dispatchers.IO; any() is true as soon as one house
            // exists.
            if (!withContext(Dispatchers.IO) {
                GarraNexClient.houseService.getAllHouses().any()
            }){
                GarraNexClient.authService.logoutUser()
                return@launch
            }
            // Runs inside the coroutine, so the default back handling waits until the house lookup
            // completes.
            super.onBackPressed()
        }
    }

    /**
     * Returns InputValidators.requiredLength's verdict on the name with bounds 3 and 30, and also
     * sets the next button's background. For example, a 2-character name gives false and the
     * disabled shape.
     */
    fun validate(notify: Boolean = false) : Boolean {
        return InputValidators.requiredLength(
            this@CreateHouseActivity,
            findViewById<EditText>(R.id.create_house_name).toText(),
            R.string.create_house_name_hint,
            3,
            30,
            notify
        ).also {
            findViewById<Button>(R.id.create_house_next_button).background = ContextCompat.getDrawable(this@CreateHouseActivity, when(it) {
                true -> R.drawable.primary_color_rounded_shape_ripple
                false -> R.drawable.primary_disabled_color_rounded_shape_ripple
            })
        }
    }
}
