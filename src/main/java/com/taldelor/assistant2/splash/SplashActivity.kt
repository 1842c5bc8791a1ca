/*
 * A full-screen splash screen that waits 700 ms, then opens the main page if the stored login
 * check passes, or the login screen if it does not. A single Runnable posted on a Handler does
 * this navigation. It is removed in onStop and posted again in onRestart, so leaving during the
 * wait does not navigate in the background. Returning to the screen restarts the full delay. A
 * permission denial closes the screen, and a grant posts the same delayed work.
 */
package com.taldelor.assistant2.splash

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.taldelor.assistant2.R
import com.taldelor.assistant2.home.MainPageActivity
import com.taldelor.assistant2.login.LoginActivity
import com.taldelor.assistant2.utils.LoginDataUtils
import pub.devrel.easypermissions.EasyPermissions

class SplashActivity : AppCompatActivity(), EasyPermissions.PermissionCallbacks {
    private lateinit var mHandler: Handler
    private lateinit var delayWork : Runnable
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
        window.attributes = params
        setContentView(R.layout.activity_splash)
        // A Handler created without a looper uses the current thread's looper, here the main
        // thread, so intoMain runs on the UI thread.
        mHandler = Handler()
        delayWork = Runnable {
            intoMain()
        }
        // The delay is in milliseconds.
        mHandler.postDelayed(delayWork,700)
    }

    private fun intoMain(){
        if(LoginDataUtils.isLogin(applicationContext)){
            val intent = Intent(this,MainPageActivity::class.java)
            startActivity(intent)
        }else{
            val intent = Intent(this,LoginActivity::class.java)
            startActivity(intent)
        }
        // Whichever screen opened, finishing keeps the splash out of the back stack.
        finish()
    }
    override fun onStop() {
        super.onStop()
        mHandler.removeCallbacks(delayWork)
    }

    override fun onRestart() {
        super.onRestart()
        mHandler.postDelayed(delayWork,700)
    }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        finish()
    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        mHandler.postDelayed(delayWork,700)
    }
}
