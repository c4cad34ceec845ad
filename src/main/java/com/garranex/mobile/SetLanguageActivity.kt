/*
 * Shows the supported languages in a list, lets the user mark one, applies it through the
 * localization provider, then closes with RESULT_OK. The list adapter is built during UI
 * initialization from the supported languages and the provider's current language. onPostCreate
 * then fetches the user's stored language in a coroutine and checks the matching row, so it
 * depends on the adapter already being set. The chosen row is read from the isSelected flags of
 * the adapter's row views, not from the list's checked state.
 */
package com.garranex.mobile

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.ListView
import android.widget.TextView

import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.localization.getSupportedLanguages
import com.garranex.mobile.core.services.IUserService
import com.garranex.mobile.view.components.TermaActivity

import kotlinx.coroutines.launch

import org.kodein.di.generic.instance

class SetLanguageActivity : TermaActivity<SetLanguageActivity>() {

    override val viewIdentifier = R.layout.activity_set_language

    override val className = SetLanguageActivity::class

    private val userService: IUserService by ServiceProvider.fetch.instance()

    override fun initializeUiComponents() {
        super.initializeUiComponents()

        // Combines two localized strings into one button label, lowercasing the second part.
        findViewById<Button>(R.id.set_language_set_button).text = this.getString(R.string.general_set) + " " + this.getString(R.string.settings_my_account_language).toLowerCase()

        findViewById<Button>(R.id.set_language_set_button).setOnClickListener {
            val adapter = findViewById<ListView>(R.id.set_language_list_view).adapter as LanguagesListAdapter
            // Takes the first row view flagged as selected; its key is passed to getItem to get
            // the language.
            val selectedEntry = adapter.viewItems.filter { it.value.isSelected }.entries.firstOrNull()
            selectedEntry?.apply {
                val selectedLanguage = adapter.getItem(key)
                launch {
                    localizationProvider.setLanguage(
                        SetLanguageActivity::class.simpleName!!,
                        resources,
                        selectedLanguage!!.language
                    )
                    // Set only after setLanguage returns inside the coroutine, so the caller sees
                    // RESULT_OK once the language is applied.
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            } ?: run {
                // With no flagged row, the activity closes without setting a result.
                finish()
            }
        }

        findViewById<ListView>(R.id.set_language_list_view).setOnItemClickListener { parent, view, position, id ->
            (parent.adapter as LanguagesListAdapter).viewItems.values.forEach { it.isSelected = false }
            view.isSelected = true
        }

        findViewById<TextView>(R.id.set_language_back_button).setOnClickListener {
            finish()
        }

        findViewById<ListView>(R.id.set_language_list_view).adapter =
            LanguagesListAdapter(this, getSupportedLanguages().values.toList(), localizationProvider.currentLanguage)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        launch {
            val userLanguage = userService.getUserLanguage()

            val listView = findViewById<ListView>(R.id.set_language_list_view)
            val languagesListAdapter = listView.adapter as LanguagesListAdapter

            // Matches the user's language code against the adapter's language list, ignoring case.
            listView.setItemChecked(languagesListAdapter.languages
                .indexOfFirst { askedLanguage ->
                    askedLanguage.language.equals(
                        userLanguage,
                        ignoreCase = true
                    )
                },
                true
            )
        }
    }
}
