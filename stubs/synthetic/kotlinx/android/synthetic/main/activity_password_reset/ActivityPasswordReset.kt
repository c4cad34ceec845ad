// stand-in for the kotlin-android-extensions synthetic accessors of layout activity_password_reset
package kotlinx.android.synthetic.main.activity_password_reset

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.garranex.mobile.R

/**
 * Throws on a missing view; the plugin's accessor returns null and caches views.
 */
val Activity.reset_password_email_text: EditText get() = findViewById(R.id.reset_password_email_text)!!
val Activity.send_email_button: Button get() = findViewById(R.id.send_email_button)!!
val Activity.progress_overlay: FrameLayout get() = findViewById(R.id.progress_overlay)!!
val Activity.back_to_login_text: TextView get() = findViewById(R.id.back_to_login_text)!!
