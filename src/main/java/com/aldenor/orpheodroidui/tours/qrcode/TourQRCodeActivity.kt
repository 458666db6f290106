package com.aldenor.orpheodroidui.tours.qrcode

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.aldenor.orpheodroidui.R

/**
 * Screen that scans a tour's QR code (TourQRCodeFragment) to open that tour; the extra
 * "tour_qrcode", when given, is the only code accepted.
 */
class TourQRCodeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tour_qrcode)

        // After a recreation the fragment manager restores the fragment with its arguments; adding
        // it again would stack a second one.
        if (savedInstanceState == null) {
            val fragment = TourQRCodeFragment()
            // Without the extra the fragment gets no arguments, so any code is accepted.
            intent.getStringExtra(EXTRA_TOUR_QRCODE)?.let {
                fragment.arguments = Bundle().apply { putString(EXTRA_TOUR_QRCODE, it) }
            }
            supportFragmentManager.beginTransaction()
                    .replace(R.id.tour_qrcode_content, fragment)
                    .commit()
        }
    }

    /**
     * Both constants hold "tour_qrcode" but name different things: a preferences file and an
     * intent extra.
     */
    companion object {
        /** SharedPreferences file of the scanned tour codes, keyed by tour id. */
        const val SHARED_PREF_FILE_TOUR_QRCODE = "tour_qrcode"

        /** Intent extra (and fragment argument) of the one code expected. */
        const val EXTRA_TOUR_QRCODE = "tour_qrcode"
    }
}
