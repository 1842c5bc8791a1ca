/*
 * Starts a ZXing barcode scan from an activity. The scan is limited to a fixed list of formats,
 * uses camera 0, leaves the orientation unlocked and shows the given capture activity. The result
 * comes back to that activity through its activity-result handling.
 */
package com.taldelor.assistant2.utils

import android.app.Activity
import com.google.zxing.integration.android.IntentIntegrator
import java.util.Arrays
import java.util.Collections

class ScanUtil {
    companion object {
        fun onScanBarcode(activity: Activity, captureActivity: Class<*>) {
            IntentIntegrator(activity).run {
                setDesiredBarcodeFormats(
                    list(
                        "QR_CODE",
                        "UPC_A",
                        "UPC_E",
                        "EAN_8",
                        "EAN_13",
                        "RSS_14",
                        "CODE_39",
                        "CODE_93",
                        "CODE_128",
                        "ITF", "RSS_14", "RSS_EXPANDED"

                    )
                )
                setCameraId(0)
                setOrientationLocked(false)
                setCaptureActivity(captureActivity)
                // initiateScan must come after the setters, because it builds the scan intent from
                // the options set so far.
                initiateScan()
            }
        }

        private fun list(vararg values: String): List<String> {
            return Collections.unmodifiableList(Arrays.asList(*values))
        }
    }
}
