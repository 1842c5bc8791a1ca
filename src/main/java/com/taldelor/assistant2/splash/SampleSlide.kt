/*
 * A fragment for one guide page. The factory stores an image resource id in the arguments bundle,
 * onCreate reads it back into resId, and onCreateView puts it into the layout's image view.
 * Keeping the id in arguments rather than in a constructor lets it survive when the system
 * recreates the fragment.
 */
package com.taldelor.assistant2.splash

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.taldelor.assistant2.R

class SampleSlide : Fragment() {

    /**
     * Stays 0 if the arguments are missing or lack the key.
     */
    private var resId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null && arguments!!.containsKey(ARG_LAYOUT_RES_ID)) {
            resId = arguments!!.getInt(ARG_LAYOUT_RES_ID)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val layoutView = inflater.inflate(R.layout.fragment_guide, container, false)
        layoutView.findViewById<ImageView>(R.id.guide_iamge).setImageResource(resId)
        return layoutView
    }

    companion object {
        //限定用于保存设置布局 resource ID arg 的键。
        private val ARG_LAYOUT_RES_ID = "resId"

        fun newInstance(resId: Int): SampleSlide {
            val sampleSlide = SampleSlide()
            val args = Bundle()
            args.putInt(ARG_LAYOUT_RES_ID, resId)
            sampleSlide.arguments = args
            return sampleSlide
        }
    }
}
