/*
 * Signs a user in: a tap on the login button reads the name and access key, shows a progress
 * dialog and runs a PublicKeyPresenterAdapter through the presenter. The @GoBack method taking a
 * PublicKeyBean uses the returned key to encrypt the request and runs a LoginPresenterAdapter. The
 * one taking a UserResultBean closes the dialog, opens GuideActivity and finishes. The @GoError
 * method, and a key response with no result, both close the dialog and show the message as a
 * toast. The two adapter fields hold the current attempt, so the key callback must follow a login
 * call.
 */
package com.taldelor.assistant2.login

import android.os.Bundle
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.githang.statusbar.StatusBarCompat
import com.wookii.gomvp.annotation.DataSource
import com.wookii.gomvp.annotation.GoBack
import com.wookii.gomvp.annotation.GoError
import com.wookii.gomvp.aspectJ.MVPAspect
import com.wookii.gomvp.base.LifecyclePresenter
import com.taldelor.assistant2.R
import com.taldelor.assistant2.repository.RepositoryInjection
import com.taldelor.assistant2.repository.bean.PublicKeyBean
import com.taldelor.assistant2.repository.bean.UserResultBean
import com.taldelor.assistant2.splash.GuideActivity
import com.taldelor.assistant2.utils.LoginDataUtils
import com.taldelor.assistant2.views.ProcessDialog
import org.aspectj.lang.JoinPoint
import org.aspectj.runtime.reflect.Factory

class LoginActivity : AppCompatActivity() {

    @DataSource(RepositoryInjection::class)
    private lateinit var presenter: LifecyclePresenter<*>
    /**
     * Kept so the key callback can encrypt with the same name and password; reading it before any
     * login call throws UninitializedPropertyAccessException.
     */
    private lateinit var publicKeyPresenterAdapter: PublicKeyPresenterAdapter
    private lateinit var loginPresenterAdapter: LoginPresenterAdapter

    companion object {
        // Join point describing onCreate, handed to the presenter aspect
        private val onCreateJoinPoint: JoinPoint.StaticPart =
                Factory("LoginActivity.kt", LoginActivity::class.java).let { factory ->
                    factory.makeSJP("method-execution",
                            factory.makeMethodSig("4", "onCreate", "com.taldelor.assistant2.login.LoginActivity",
                                    "android.os.Bundle", "savedInstanceState", "", "void"), 31)
                }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate; the presenter field carries @DataSource and is not
        // assigned anywhere in this class.
        MVPAspect.aspectOf().createPresenterForField(Factory.makeJP(onCreateJoinPoint, this, this, savedInstanceState))
        super.onCreate(savedInstanceState)
        StatusBarCompat.setStatusBarColor(this, resources.getColor(R.color.cffffff))
        setContentView(R.layout.activity_login)
        val loginUserName = findViewById<EditText>(R.id.login_user_name)
        // Pre-fills the user name with the value stored by LoginDataUtils.
        loginUserName.setText(LoginDataUtils.getPin(applicationContext))
        val loginButton = findViewById<Button>(R.id.btn_login)
        loginButton.setOnClickListener {
            val loginUserName = findViewById<EditText>(R.id.login_user_name)
            val userName = loginUserName.text.toString()
            val loginAccessKey = findViewById<EditText>(R.id.login_access_key)
            val accessKey = loginAccessKey.text.toString()
            this@LoginActivity.login(userName, accessKey)
        }
    }

    /**
     * The dialog stays up until openHomePage or getKeyError cancels it.
     */
    private fun login(name: String, acessKey: String) {
        ProcessDialog.show(this)
        publicKeyPresenterAdapter = PublicKeyPresenterAdapter(name, acessKey)
        presenter.execute(publicKeyPresenterAdapter)
    }

    private fun getUserInfo(encryptLoginRequest: String) {
        loginPresenterAdapter = LoginPresenterAdapter(encryptLoginRequest)
        presenter.execute(loginPresenterAdapter)
    }

    @GoBack
    fun getPublicKey(bean: PublicKeyBean) {
        // The elvis branch runs only when result is null, since getUserInfo returns Unit and the
        // let block never yields null.
        bean.result?.let {
            val encryptLoginRequest = publicKeyPresenterAdapter.encryptLoginRequest(it)
            getUserInfo(encryptLoginRequest)
        } ?: getKeyError(bean.message.toString())
    }

    @GoBack
    fun openHomePage(userInfo: UserResultBean) {
        ProcessDialog.cancle()
        startActivity(Intent(this, GuideActivity::class.java))
        finish()
    }

    @GoError
    fun getKeyError(errorMessage: String) {
        ProcessDialog.cancle()
        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show()
    }
}
