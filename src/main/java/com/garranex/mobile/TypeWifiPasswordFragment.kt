/*
 * Shows a dialog that asks for the password of a named Wi-Fi network and hands the entered text to
 * onPasswordEntered. The network name is written to the saved-state bundle and read back in
 * onCreate, before onCreateView puts it on screen. The field is validated as the user types and
 * again when Next is pressed. Only a value that passes closes the dialog and starts the callback
 * in a coroutine on the main dispatcher.
 */
package com.garranex.mobile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.garranex.mobile.core.utils.InputValidators
import com.garranex.mobile.core.utils.toText
import com.garranex.mobile.view.components.TermaBlurDialog
import com.garranex.mobile.view.components.common.hookUiValidatorEvents

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class TypeWifiPasswordFragment(private var networkName: String = "") : TermaBlurDialog(),
    CoroutineScope {
    /**
     * A SupervisorJob keeps a failing callback coroutine from cancelling the scope's other
     * children.
     */
    private val job = SupervisorJob()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * It defaults to doing nothing. It runs after dismiss, so it should not rely on this dialog
     * still being shown.
     */
    var onPasswordEntered: suspend (String) -> Unit = {}

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putString("networkName", networkName)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedInstanceState?.let {
            it.getString("networkName")?.let { restoredNetworkName ->
                if (restoredNetworkName.isNotBlank()) {
                    this@TypeWifiPasswordFragment.networkName = restoredNetworkName
                }
            }

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_type_wifi_password, container, false)

        val passwordTextObj = v.findViewById<EditText>(R.id.type_wifi_password_text)

        passwordTextObj.hookUiValidatorEvents {
            InputValidators.required(context!!, passwordTextObj.toText(), R.string.form_password, false)
        }

        v.findViewById<TextView>(R.id.type_wifi_password_network_name).text = networkName

        v.findViewById<Button>(R.id.type_wifi_password_cancel).setOnClickListener {
            dismiss()
        }

        v.findViewById<Button>(R.id.type_wifi_password_next).setOnClickListener {
            if (InputValidators.required(context!!, passwordTextObj.toText(), R.string.form_password, true)) {
                dismiss()
                // This launch uses the fragment as its scope, so the callback runs on
                // Dispatchers.Main under job. It reads the text from the field reference it still
                // holds.
                launch {
                    onPasswordEntered(passwordTextObj.toText())
                }
            }
        }
        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
