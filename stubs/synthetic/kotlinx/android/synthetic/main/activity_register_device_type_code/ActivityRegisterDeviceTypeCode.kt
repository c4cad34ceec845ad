// stand-in for the kotlin-android-extensions synthetic accessors of layout activity_register_device_type_code
package kotlinx.android.synthetic.main.activity_register_device_type_code

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.garranex.mobile.R

/**
 * Throws on an absent view, where the plugin's accessor gives null.
 */
val Activity.register_device_type_code_back_button: TextView get() = findViewById(R.id.register_device_type_code_back_button)!!
val Activity.type_code_serial_number_text: EditText get() = findViewById(R.id.type_code_serial_number_text)!!
val Activity.type_code_auth_code_text: EditText get() = findViewById(R.id.type_code_auth_code_text)!!
val Activity.type_code_confirm_button: Button get() = findViewById(R.id.type_code_confirm_button)!!
