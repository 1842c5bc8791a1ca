package com.taldelor.assistant2

import com.journeyapps.barcodescanner.CaptureActivity

/**
 * The scanner screen that the page's BARCODE message opens through IntentIntegrator.
 */
class ScanCodeActivity : CaptureActivity()
