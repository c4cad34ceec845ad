// stand-in for the kotlin-android-extensions synthetic accessors of layout activity_register
package kotlinx.android.synthetic.main.activity_register

import android.app.Activity
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.facebook.login.widget.LoginButton
import com.garranex.mobile.R

/**
 * Each access looks the view up again and throws if it is missing, while the plugin's accessors
 * cache views per Activity and give null instead.
 */
val Activity.register_back_to_login_text: TextView get() = findViewById(R.id.register_back_to_login_text)!!
val Activity.fb_register_button: LoginButton get() = findViewById(R.id.fb_register_button)!!
val Activity.external_fb_register_layout: ConstraintLayout get() = findViewById(R.id.external_fb_register_layout)!!
val Activity.external_google_register_layout: ConstraintLayout get() = findViewById(R.id.external_google_register_layout)!!
val Activity.register_button: Button get() = findViewById(R.id.register_button)!!
val Activity.progress_overlay: FrameLayout get() = findViewById(R.id.progress_overlay)!!
val Activity.address_text: EditText get() = findViewById(R.id.address_text)!!
val Activity.password_text: EditText get() = findViewById(R.id.password_text)!!
val Activity.confirm_password_text: EditText get() = findViewById(R.id.confirm_password_text)!!
val Activity.policy_checkbox: CheckBox get() = findViewById(R.id.policy_checkbox)!!
