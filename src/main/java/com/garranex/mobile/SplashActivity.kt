/*
 * Shows a full-screen splash, reads user settings, then decides where to go. A pending error in
 * the launching intent is shown as a dialog and stops navigation, leaving the splash open.
 * Otherwise it waits the configured delay and opens the loader for a logged-in user or the login
 * screen, then finishes.
 */
package com.garranex.mobile

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.providers.common.configuration.models.ConfigurationOption
import com.garranex.mobile.view.components.TermaActivity
import com.garranex.mobile.view.components.common.handlers.ExceptionHandlerResolver
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SplashActivity : TermaActivity<SplashActivity>() {

	override var subscribeToToastMessage = false

	override fun initializeUiComponents() {
		super.initializeUiComponents()
		window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			or View.SYSTEM_UI_FLAG_FULLSCREEN)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// The configuration value is read as text and parsed, so a non-numeric value throws here
		// before anything is launched.
		val delayMilliseconds = configurationProvider.getConfiguration(ConfigurationOption.APP_UI_SPLASH_SCREEN_DELAY_MILLISECONDS.name).toString().toLong()

		launch {
			GarraNexClient.userSettingsService.readUserSettings()

			goToActivity(delayMilliseconds)
		}
	}

	private suspend fun goToActivity(delay: Long) {

		// Checked before the delay so a pending error appears at once.
		val errorHandlerPlugin = ExceptionHandlerResolver(intent)

		// Show a pending error from the intent instead of continuing
		if (errorHandlerPlugin.hasErrorToShow()) {
			errorHandlerPlugin.showErrorDialog(this)
			return
		}

		delay(delay)

		// Launch next activity
		if (GarraNexClient.authService.isLoggedIn()) {
			logger.debug("Lunching init view loader activity")
			startActivity(Intent(this, InitViewLoaderActivity::class.java))
		} else {
			logger.debug("Lunching login view")
			startActivity(Intent(this, LoginActivity::class.java))
		}
		// Removes the splash so Back does not return to it.
		finish()
	}

	override val viewIdentifier = R.layout.activity_splash
	override val className = SplashActivity::class
}
