/*
 * Scans a QR code with the camera and hands the serial number and auth code it contains back to
 * the calling activity. The flow starts in initializeUiComponents: if camera permission is already
 * granted, loadCamera runs straight away; otherwise the permission is requested and
 * onRequestPermissionsResult calls loadCamera once it is granted. loadCamera sets up the scanner
 * view to decode QR codes continuously into callback, and onPause and onResume pass through to
 * that view only after it has been created. The callback splits the text at its last dash, puts
 * both parts into the result intent and finishes the activity.
 */
package com.garranex.mobile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.ImageView
import androidx.core.app.ActivityCompat
import com.google.zxing.BarcodeFormat
import com.google.zxing.ResultPoint
import com.google.zxing.client.android.BeepManager
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import com.garranex.mobile.core.api.models.house.extensions.toDeviceType
import com.garranex.mobile.view.components.TermaActivity
import kotlin.reflect.KClass

class RegisterDeviceTypeQrActivity: TermaActivity<RegisterDeviceTypeQrActivity>() {

    override val viewIdentifier: Int
        get() = R.layout.activity_register_device_type_qr

    override val className: KClass<RegisterDeviceTypeQrActivity>
        get() = RegisterDeviceTypeQrActivity::class

    val PERMISSIONS_REQUEST_ACCESS_CAMERA = 1232

    private var barcodeView: DecoratedBarcodeView? = null
    private var beepManager: BeepManager? = null

    private lateinit var houseIdentifier: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If the caller sent no house extra, this falls back to an empty string.
        houseIdentifier = intent.getStringExtra("HOUSE_ID_EXTRAS") ?: ""
    }

    private val callback = object: BarcodeCallback {
        override fun barcodeResult(result: BarcodeResult) {
            // Null or empty decodes are ignored, and because decoding is continuous the scanner
            // keeps looking for the next code.
            if (result.text != null && result.text.isNotEmpty()) {
                try {

                    logger.debug("Parse QR code content: ${result.text}")

                    // QR content is "<serial number>-<auth code>"
                    val indexOfSeparator = result.text.lastIndexOf('-')

                    // Splitting at the last dash lets the serial contain dashes: "AB-12-X9" gives
                    // serial "AB-12" and auth code "X9". Text with no dash makes lastIndexOf
                    // return -1, so this substring throws and the catch block handles it.
                    val serialNumber = result.text.substring(0, indexOfSeparator)
                    val authCode     = result.text.substring(indexOfSeparator + 1)

                    // This call only feeds the log, but it sits inside the try, so anything it
                    // throws also goes to the catch path.
                    logger.debug("Parse QR code content as device: ${serialNumber.toDeviceType()}")

                    val returnIntent = Intent()
                    returnIntent.putExtra("TYPED_SERIAL_NUMBER", serialNumber)
                    returnIntent.putExtra("TYPED_SERIAL_AUTH_CODE", authCode)
                    setResult(Activity.RESULT_OK, returnIntent)
                    finish()

                } catch (e: Throwable) {
                    logger.error("Couldn't parse QR code content", e)
                    setResult(Activity.RESULT_OK, null)
                    finish()
                }
            }
        }
        override fun possibleResultPoints(resultPoints: List<ResultPoint>) {

        }
    }

    override fun initializeUiComponents() {
        super.initializeUiComponents()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                loadCamera()
            } else {
                // Denying the request leaves barcodeView null, so the pause and resume overrides
                // do nothing.
                requestPermissions(arrayOf(Manifest.permission.CAMERA), PERMISSIONS_REQUEST_ACCESS_CAMERA)
            }
        } else {
            loadCamera()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only the first result is checked because just one permission was requested under this
        // code.
        if (requestCode == PERMISSIONS_REQUEST_ACCESS_CAMERA && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadCamera()
        }
    }

    override fun onPause() {
        super.onPause()

        barcodeView?.pause()
    }

    override fun onResume() {
        super.onResume()

        // Restarts the camera preview and decoding when the activity returns to the foreground.
        barcodeView?.resume()
    }

    private fun loadCamera() {
        val view = findViewById<DecoratedBarcodeView>(R.id.barcode_scanner)
        // Limits decoding to QR codes only.
        view.barcodeView.decoderFactory = DefaultDecoderFactory(listOf(BarcodeFormat.QR_CODE))
        view.initializeFromIntent(intent)
        view.decodeContinuous(callback)
        view.setStatusText("")

        beepManager = BeepManager(this)

        // Started here because onResume may already have run while barcodeView was still null.
        view.resume()

        // Stored so that the lifecycle overrides can pause and resume this scanner.
        barcodeView = view

        val image = findViewById<ImageView>(R.id.barcodePreview)
        // Makes the preview image at least as tall as its current width.
        image.minimumHeight = image.width
    }
}
