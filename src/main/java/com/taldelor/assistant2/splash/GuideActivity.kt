/*
 * Shows a three-page image guide in full-screen immersive mode, then opens the main page. Skip and
 * Done lead to the same screen, and each closes the guide afterwards so that Back does not return
 * to it.
 */
package com.taldelor.assistant2.splash

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import com.github.paolorotolo.appintro.AppIntro2
import com.taldelor.assistant2.R
import com.taldelor.assistant2.home.MainPageActivity
import androidx.fragment.app.Fragment

class GuideActivity : AppIntro2() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //去掉屏幕顶部的状态栏
        //设置Flag标识 全屏显示
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        //获取LayoutParams
        val params = window.attributes
        //LayoutParams赋值为全屏显示
        params.systemUiVisibility =
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE
        // Assigning the params back to the window is what applies the hidden-navigation and
        // immersive flags.
        window.attributes = params

        // Slides appear in the order they are added, and each one shows a single image resource.
        addSlide(SampleSlide.newInstance(R.mipmap.guide_one));
        addSlide(SampleSlide.newInstance(R.mipmap.guide_two));
        addSlide(SampleSlide.newInstance(R.mipmap.guide_three));
    }

    override fun onSkipPressed(currentFragment: Fragment?) {
        super.onSkipPressed(currentFragment)
        val intent = Intent(this, MainPageActivity::class.java)
        startActivity(intent)
        // Finishing after the main page starts removes the guide from the back stack.
        finish()
    }

    override fun onDonePressed(currentFragment: Fragment?) {
        super.onDonePressed(currentFragment)
        val intent = Intent(this, MainPageActivity::class.java)
        startActivity(intent)
        finish()
    }
}
