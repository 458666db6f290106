/*
 * Scans QR codes with the camera and opens the stop named by each code. The reader view is added
 * to the layout only once the camera permission is granted: at view creation if it is already
 * held, otherwise from the permission result. `resume` either starts the camera or asks for the
 * permission, and `pause` stops the camera. Each scanned text is trimmed and given to
 * StopLauncher. A blank text, or one StopLauncher refuses, shows an error dialog, at most one at a
 * time.
 */
package com.aldenor.orpheodroidui.stop.qrcode

import android.Manifest
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.PointF
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.dlazaro66.qrcodereaderview.QRCodeReaderView
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager
import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.stop.StopFragment
import com.aldenor.orpheodroidui.stop.StopLauncher

/**
 * QR code stop: scans a code with the camera and opens the stop whose id it holds.
 */
class StopQRCodeFragment : StopFragment(), QRCodeReaderView.OnQRCodeReadListener {

    /**
     * Null until the permission is held and the reader view has been inflated; every use is
     * null-safe.
     */
    private var qrCodeReaderView: QRCodeReaderView? = null
    /**
     * Set in `onCreateView` before `initQrCodeReaderView` needs it as the parent of the reader
     * view.
     */
    private lateinit var qrcodeLayout: ViewGroup
    /** Set while an invalid code dialog is shown, to avoid showing several. */
    private var showingInvalidDialog = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        qrcodeLayout = inflater.inflate(R.layout.qrcode_layout, container, false) as ViewGroup
        // Without the permission this does nothing, and the view is added later when the
        // permission is granted.
        initQrCodeReaderView()
        return qrcodeLayout
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // An empty result, as when the request is cancelled, gives null from `firstOrNull` and
        // counts as a refusal.
        if (requestCode == PERMISSION_REQUEST_CAMERA && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            initQrCodeReaderView()
            // The camera is started here, because the earlier `resume` call only asked for the
            // permission.
            qrCodeReaderView?.startCamera()
        }
    }

    override fun onQRCodeRead(contents: String?, points: Array<PointF>) {
        // A code read after the fragment has left its activity is ignored.
        val activity = activity ?: return
        // The text is trimmed first, so " 12 " is passed as "12"; a null or blank text shows the
        // dialog without trying to open a stop.
        if (contents.isNullOrBlank() || !StopLauncher.openStop(activity, contents.trim())) {
            showInvalidDialog()
        }
    }

    private fun initQrCodeReaderView() {
        // This stops a second reader view from being added when this runs both at creation and
        // after the permission result.
        if (!hasCameraPermission() || qrCodeReaderView != null) {
            return
        }
        // With attachToRoot true, `inflate` returns the parent layout, so the reader view is found
        // by searching that layout.
        val qrcodeView = layoutInflater.inflate(R.layout.qrcode_view, qrcodeLayout, true)
        qrCodeReaderView = qrcodeView.findViewById(R.id.qrcode_qrdecoderview)
        qrCodeReaderView?.setOnQRCodeReadListener(this)
        qrCodeReaderView?.setQRDecodingEnabled(true)
        qrCodeReaderView?.setAutofocusInterval(2000)
        qrCodeReaderView?.setBackCamera()
    }

    private fun hasCameraPermission(): Boolean {
        // With no context, `let` yields null, which is not PERMISSION_GRANTED, so the result is
        // false.
        return context?.let { ContextCompat.checkSelfPermission(it, Manifest.permission.CAMERA) } == PackageManager.PERMISSION_GRANTED
    }

    private fun showInvalidDialog() {
        if (showingInvalidDialog || context == null) {
            return
        }
        // The flag is cleared only by the dismiss listener below, so repeated scans of a bad code
        // show one dialog.
        showingInvalidDialog = true
        AlertDialog.Builder(requireContext())
                .setTitle(TranslationManager.getInstance().getTranslationForDefaultLocale(context, "stop_qrcode_invalid_title"))
                .setMessage(TranslationManager.getInstance().getTranslationForDefaultLocale(context, "stop_qrcode_unknown_stop"))
                .setPositiveButton(getString(R.string.ui_ok), null)
                .setOnDismissListener { showingInvalidDialog = false }
                .show()
    }

    override fun onResume() {
        super.onResume()
        resume()
    }

    override fun onPause() {
        super.onPause()
        pause()
    }

    /** Starts the camera, or asks for its permission. */
    override fun resume() {
        if (hasCameraPermission()) {
            qrCodeReaderView?.startCamera()
        } else {
            // The answer arrives in `onRequestPermissionsResult` with this request code; after a
            // refusal, the next resume asks again.
            requestPermissions(arrayOf(Manifest.permission.CAMERA), PERMISSION_REQUEST_CAMERA)
        }
    }

    override fun pause() {
        qrCodeReaderView?.stopCamera()
    }

    override fun refresh() {}

    override fun clear() {}

    override fun preferredScreenOrientation(): Int {
        return ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
    }

    companion object {
        /**
         * Used only to recognise this fragment's own permission result.
         */
        private const val PERMISSION_REQUEST_CAMERA = 1246
    }
}
