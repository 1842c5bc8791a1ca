/*
 * Shows a web page inside the layout's web_content frame. It loads the URL passed as the apps_url
 * extra, or a fixed home page when none is given. Links sent to native code open as a fresh
 * instance of this same activity.
 */
package com.taldelor.assistant2.home

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.ViewGroup
import android.widget.FrameLayout
import com.githang.statusbar.StatusBarCompat
import com.wookii.gomvp.aspectJ.MVPAspect
import com.taldelor.assistant2.R
import org.aspectj.lang.JoinPoint
import org.aspectj.runtime.reflect.Factory

class MainPageActivity : WebPageProtocolActivity() {

    companion object {
        // Join point describing onCreate, handed to the presenter aspect
        private val onCreateJoinPoint: JoinPoint.StaticPart =
                Factory("MainPageActivity.kt", MainPageActivity::class.java).let { factory ->
                    factory.makeSJP("method-execution",
                            factory.makeMethodSig("4", "onCreate", "com.taldelor.assistant2.home.MainPageActivity",
                                    "android.os.Bundle", "savedInstanceState", "", "void"), 17)
                }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Binds this activity as both the caller and the target, with the saved state as the sole
        // argument.
        val point = Factory.makeJP(onCreateJoinPoint, this, this, savedInstanceState)
        // Runs before super.onCreate, so whatever the aspect sets up on fields exists when the
        // base class initialises.
        MVPAspect.aspectOf().createPresenterForField(point)
        super.onCreate(savedInstanceState)
        StatusBarCompat.setStatusBarColor(this, resources.getColor(R.color.cffffff))
        setContentView(R.layout.activity_web_page)
    }

    override fun getUrl(): String {
        val apps_url = intent.getStringExtra("apps_url")
        // isEmpty is true for both null and "", so a missing or blank extra falls back to the
        // default page.
        if (TextUtils.isEmpty(apps_url)) {
            return "https://mobile-office.example/view/home"
        }
        return apps_url
    }

    override fun getWebViewParent(): ViewGroup {
        return  findViewById<FrameLayout>(R.id.web_content)
    }

    override fun goNative(link:String){
        // Each link stacks a new activity instead of reloading this WebView, so Back returns to
        // the previous page.
        val intent = Intent(this, MainPageActivity::class.java)
        intent.putExtra("apps_url", link)
        startActivity(intent)
    }

}
