/*
 * Scans QR codes with the camera, finds the tour whose "tour_qrcode" property equals the scanned
 * text and whose language matches the application's language, then starts that tour and finishes
 * the hosting activity. onCreateView builds the reader view only if camera permission is already
 * granted. Otherwise refresh, called from onResume, asks for permission, and a granted result
 * builds the view and starts the camera. onPause stops the camera and onResume starts it again
 * after reattaching the preview callback. Error dialogs are limited to one at a time by a flag
 * that is cleared on dismiss and on every resume.
 */
package com.aldenor.orpheodroidui.tours.qrcode

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.PointF
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.dlazaro66.qrcodereaderview.QRCodeReaderView
import com.google.zxing.client.android.camera.CameraManager
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager
import com.aldenor.orpheodroidui.OrpheoApplication
import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.presenters.TourPresenter

import org.slf4j.LoggerFactory

class TourQRCodeFragment : Fragment(), QRCodeReaderView.OnQRCodeReadListener {

    private val LOG = LoggerFactory.getLogger(javaClass)

    private var tourId: String? = null

    private var qrCodeReaderView: QRCodeReaderView? = null
    /** Main layout. */
    private lateinit var qrcodeLayout: ViewGroup
    /** Set while an invalid QR code dialog is shown, to avoid showing several. */
    private var invalidQrCodeDialogShown: Boolean = false
    /** Set once the camera is refused, so resuming does not ask for it again. */
    private var cameraPermissionDenied: Boolean = false

    /**
     * {@inheritDoc}
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        qrcodeLayout = inflater.inflate(R.layout.qrcode_layout, container, false) as ViewGroup
        initQrCodeReaderView()
        return qrcodeLayout
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        LOG.debug("onRequestPermissionsResult()")
        if (requestCode == MY_PERMISSIONS_REQUEST_CAMERA) {
            // firstOrNull makes an empty grantResults array count as a denial instead of throwing.
            val permissionGranted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
            if (permissionGranted) {
                // The reader view is only inflated when permission is present, so on a first grant
                // qrCodeReaderView stays null until this call, and startCamera would do nothing
                // without it.
                initQrCodeReaderView()
                qrCodeReaderView?.startCamera()
            } else {
                // Once this is set, refresh stops requesting the permission for the rest of this
                // fragment instance's life.
                cameraPermissionDenied = true
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    override fun onResume() {
        super.onResume()

        refresh()
    }

    /**
     * {@inheritDoc}
     */
    override fun onPause() {
        super.onPause()

        clear()
    }

    /**
     * {@inheritDoc}
     */
    override fun onQRCodeRead(contents: String?, points: Array<PointF>) {
        // Clear tour id
        tourId = null
        // Invalid QR code
        if (contents == null || contents.isBlank()) {
            val message = TranslationManager.getInstance().getTranslationForDefaultLocale(context, "stop_qrcode_invalid_message")!!
            // Show invalid QR code dialog
            showInvalidQrCodeDialog(message)
            return
        }

        // Find corresponding tour
        for (tourRef in TourMLManager.getInstance().currentApplication?.tourRefList ?: emptyList()) {
            // The default is null, and contents is known to be non-blank here, so a tour without
            // the property can never match.
            val qrcode = TourMLManager.getInstance().getProperty(tourRef, "tour_qrcode", null)
            if (qrcode != contents) {
                continue
            }
            // Several tour refs may share one QR value, one per language. Only the ref in the
            // application's current language is taken, and the loop breaks at the first such
            // match.
            if (tourRef.lang != ((activity!!.applicationContext) as OrpheoApplication).language.lang) {
                continue
            }

            tourId = tourRef.id

            // Stores the scanned code in a private preferences file keyed by the tour id, so
            // scanning the same tour again overwrites the earlier entry.
            activity!!.getSharedPreferences(TourQRCodeActivity.SHARED_PREF_FILE_TOUR_QRCODE, Context.MODE_PRIVATE)
                    .edit()
                    .putString(tourId, qrcode)
                    .apply()

            break
        }

        // tourId was cleared at the start of this method, so null here means no tour matched both
        // the code and the language.
        if (tourId == null) {
            // No corresponding tour found, invalidate Qr Code.
            val message = TranslationManager.getInstance().getTranslationForDefaultLocale(context, "stop_qrcode_invalid_message")!!
            showInvalidQrCodeDialog(message)
        } else {
            val toursPresenter = TourPresenter()

            // A corresponding tour is found, check qr code from arguments is corresponding.
            if (arguments != null && arguments!!.containsKey(TourQRCodeActivity.EXTRA_TOUR_QRCODE)) {
                // Tour can be unlock, check Qr Code corresponding
                val tourQrcode = arguments!!.getString(TourQRCodeActivity.EXTRA_TOUR_QRCODE)
                // When the caller passed an expected code, the tour starts only if the scanned
                // value equals it. For example, if "A" is expected and "B" belongs to another
                // tour, the not-corresponding dialog is shown and the camera keeps scanning.
                if (tourQrcode == contents) {
                    // The camera is stopped before launching, so no further reads reach
                    // onQRCodeRead while the activity finishes.
                    clear()
                    toursPresenter.startTourActivity(context, tourId, true, false)
                    activity?.finish()
                } else {
                    val errorMessage = TranslationManager.getInstance().getTranslationForDefaultLocale(context, "tour_state_qrcode_locked_not_corresponding")!!
                    showInvalidQrCodeDialog(errorMessage)
                }
            } else {
                // No expected QR code, start the tour
                clear()
                toursPresenter.startTourActivity(context, tourId, true, false)
                activity?.finish()
            }
        }
    }

    /**
     * Try to request permissions if needed to function properly.
     */
    private fun refresh() {
        // Cleared on each resume so the guard in showInvalidQrCodeDialog cannot stay set across a
        // pause and resume.
        invalidQrCodeDialogShown = false
        if (hasCameraPermission()) {
            qrCodeReaderView?.let {
                // The preview callback is reattached before every startCamera call.
                resetPreViewCallback(it)
                it.startCamera()
            }
        } else if (!cameraPermissionDenied) {
            // Android M Permission check
            requestPermissions(arrayOf(Manifest.permission.CAMERA), MY_PERMISSIONS_REQUEST_CAMERA)
        }
    }

    /**
     * Stop QR decoder from scanning.
     */
    private fun clear() {
        qrCodeReaderView?.stopCamera()
    }

    /**
     * Internal hack to reset the preview callback on the [CameraManager] if not set correctly.
     *
     * @param qrCodeReaderView the QR reader view.
     */
    private fun resetPreViewCallback(qrCodeReaderView: QRCodeReaderView) {
        try {
            // Reads the library view's private field by its name. If the lookup or access fails,
            // the exception is printed and the camera is still started without the reset.
            val mCameraManagerField = QRCodeReaderView::class.java.getDeclaredField("mCameraManager")
            mCameraManagerField.isAccessible = true
            val cameraManager = mCameraManagerField.get(qrCodeReaderView) as CameraManager
            cameraManager.setPreviewCallback(qrCodeReaderView)
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        } catch (e: SecurityException) {
            e.printStackTrace()
        }
    }

    private fun hasCameraPermission(): Boolean {
        // A detached fragment has a null context, so the comparison becomes null ==
        // PERMISSION_GRANTED, which is false and is treated as no permission.
        return context?.let { ContextCompat.checkSelfPermission(it, Manifest.permission.CAMERA) } == PackageManager.PERMISSION_GRANTED
    }

    private fun initQrCodeReaderView() {
        LOG.debug("initQrCodeReaderView()")

        // Camera is not available
        if (!hasCameraPermission()) {
            return
        }

        // Captured before the assignment below so the scale animation only plays the first time a
        // reader view is built.
        val firstInflation = qrCodeReaderView == null
        // Initialize [QRCodeReaderView]
        val qrcodeView = layoutInflater.inflate(R.layout.qrcode_view, qrcodeLayout, true)
        qrCodeReaderView = qrcodeView.findViewById(R.id.qrcode_qrdecoderview)
        val ivAnim = qrcodeView.findViewById<ImageView>(R.id.qrcode_qrcode_animation)
        // Scales from 3x down to 0 around the image centre. With a duration of 333 ms, a
        // repeatCount of 7 and REVERSE mode, that gives 8 alternating shrink and grow passes,
        // about 2.7 s in total.
        val animation = ScaleAnimation(3f, 0f, 3f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        animation.duration = 333
        animation.repeatCount = 7
        animation.repeatMode = Animation.REVERSE
        if (firstInflation) {
            ivAnim.startAnimation(animation)
        }

        /** Callback to use with the [QRCodeReaderView] */
        qrCodeReaderView?.setOnQRCodeReadListener(this)
        qrCodeReaderView?.setQRDecodingEnabled(true)
        // The interval is in milliseconds, so autofocus is retriggered every 2 seconds while the
        // camera runs.
        qrCodeReaderView?.setAutofocusInterval(2000)
        qrCodeReaderView?.setBackCamera()
    }

    private fun showInvalidQrCodeDialog(message: String) {
        // Avoid to show several alert dialog
        if (invalidQrCodeDialogShown || context == null) {
            return
        }
        invalidQrCodeDialogShown = true
        val title = TranslationManager.getInstance().getTranslationForDefaultLocale(context, "stop_qrcode_invalid_title")
        AlertDialog.Builder(context!!)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString(R.string.ui_ok), null)
                .setOnDismissListener { invalidQrCodeDialogShown = false }
                .show()
    }

    /**
     * Holds the request code that onRequestPermissionsResult compares against, so results for
     * other requests are ignored.
     */
    companion object {
        /** Requests for permission when QR code reader is shown. */
        private const val MY_PERMISSIONS_REQUEST_CAMERA = 1245
    }
}
