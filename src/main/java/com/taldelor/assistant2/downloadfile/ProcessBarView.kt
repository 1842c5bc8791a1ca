package com.taldelor.assistant2.downloadfile

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * The download's horizontal progress bar, 0 to 100; setProgress may be called from any thread.
 */
class ProcessBarView(context: Context, attrs: AttributeSet?) :
    ProgressBar(context, attrs, 0, android.R.style.Widget_ProgressBar_Horizontal)
