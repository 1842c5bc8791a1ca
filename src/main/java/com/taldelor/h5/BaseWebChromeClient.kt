/*
 * Handles file-input requests from an embedded page. onShowFileChooser stores the page's callback
 * and, once camera and storage permissions are held, shows a bottom popup offering file browsing,
 * gallery picking, camera capture or cancel. Each choice starts an activity for result on the
 * owning activity with a request code from the companion, and the activity's result handling must
 * pair that code with callbackArray or callback, and with photoUri. The openFileChooser overloads
 * skip the popup and open an image-only chooser with a single-Uri callback. Cancelling, or having
 * no camera app, answers the page with null.
 */
package com.taldelor.h5

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.SystemClock
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Button
import android.widget.PopupWindow
import androidx.core.content.FileProvider
import pub.devrel.easypermissions.EasyPermissions
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The activity launches every picker and owns the window that gets dimmed, while context is used
 * for the FileProvider and the package manager.
 */
class BaseWebChromeClient(context: Context, activity: BaseWebPageActivity) : WebChromeClient() {
    val context = context
    val activity = activity

    companion object {
        //        选择本地文件
        val REQUEST_SELECT_FILE = 100
        /**
         * FILECHOOSER_RESULTCODE is used by the image chooser in the openFileChooser overloads,
         * while REQUEST_SELECT_FILE serves both the any-file and gallery buttons.
         */
        val FILECHOOSER_RESULTCODE = 2
        //        调用摄像头
        val REQUEST_CAMERA_IMAGE = 101

        val PREMISSION_REQUEST_CODE_CAMERA = 292
    }

    /**
     * The single-Uri callback is set by the openFileChooser overloads, and the array form below is
     * set by onShowFileChooser and reset to null whenever this class answers it.
     */
    var callback: ValueCallback<Uri>? = null
    var callbackArray: ValueCallback<Array<Uri>>? = null

    lateinit var mCurrentPhotoPath: String

    // 将图片存储在指定的位置
    lateinit var photoUri: Uri

    protected fun openFileChooser(callback: ValueCallback<Uri>, acceptType: String) {
        this.callback = callback
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.type = "image/*"
        activity.startActivityForResult(
            Intent.createChooser(i, "File Browser"),
            FILECHOOSER_RESULTCODE
        )
    }

    override fun onShowFileChooser(
        mWebView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        callbackArray = filePathCallback
        showPopupWindow()
        // Returning true tells the WebView that this client will answer filePathCallback, which it
        // expects exactly once before it opens another chooser.
        return true
    }

    override fun openFileChooser(
        uploadMsg: ValueCallback<Uri>,
        acceptType: String,
        capture: String
    ) {
        callback = uploadMsg
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.type = "image/*"
        activity.startActivityForResult(
            Intent.createChooser(i, "File Browser"),
            FILECHOOSER_RESULTCODE
        )
    }

    protected fun openFileChooser(uploadMsg: ValueCallback<Uri>) {
        callback = uploadMsg
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.type = "image/*"
        activity.startActivityForResult(
            Intent.createChooser(i, "File Chooser"),
            FILECHOOSER_RESULTCODE
        )
    }


    //为H5提供的调用摄像头，图片选择等的方法
    fun showPopupWindow() {
        //获取权限列表
        var perms = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
        )
        // Both storage write and camera permissions are required before the popup appears, even
        // for the file and gallery buttons.
        if (!EasyPermissions.hasPermissions(
                activity.getBaseContext(),
                perms[0],
                perms[1]
            )
        ) {
            // If either permission is missing, only the request is made, so the popup does not
            // open on this call and callbackArray is left unanswered.
            EasyPermissions.requestPermissions(
                activity,
                "当前应用没有摄像头权限，否则应用将无法正常使用，是否继续申请？",
                PREMISSION_REQUEST_CODE_CAMERA,
                perms[0],
                perms[1]
            )
        } else {
            //弹框布局
            val root = View.inflate(activity, R.layout.popupwindow_camera_need, null)
            //权限成功后的方法
            val btn_allfile =
                root.findViewById<Button>(R.id.btn_pop_allfile) //选择文件
            val btn_photo = root.findViewById<Button>(R.id.btn_pop_album) //调用相册
            val btn_capture = root.findViewById<Button>(R.id.btn_pop_camera) //调用摄像头
            val btn_cancel = root.findViewById<Button>(R.id.btn_pop_cancel) //取消
            // The popup is full screen width and one third of the screen height, so a 1080x2400
            // display gives 1080x800; the false makes it non-focusable.
            val pop = PopupWindow(
                root,
                activity.getResources().getDisplayMetrics().widthPixels,
                activity.getResources().getDisplayMetrics().heightPixels * 1 / 3,
                false
            )
            pop.setOutsideTouchable(false) //设置false点击外部不消失，true则相反
            btn_allfile.setOnClickListener {
                val i = Intent(Intent.ACTION_GET_CONTENT)
                i.addCategory(Intent.CATEGORY_OPENABLE)
                // Any MIME type is accepted here, unlike the image-only chooser of the
                // openFileChooser overloads.
                i.type = "*/*"
                activity.startActivityForResult(
                    Intent.createChooser(i, "File Browser"),
                    REQUEST_SELECT_FILE
                )
                pop.dismiss()
            }
            btn_photo.setOnClickListener {
                val galleryIntent =
                    Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                activity.startActivityForResult(galleryIntent, REQUEST_SELECT_FILE)
                pop.dismiss()
            }
            btn_capture.setOnClickListener {
                takeCamera(REQUEST_CAMERA_IMAGE)
                pop.dismiss()
            }
            btn_cancel.setOnClickListener {
                pop.dismiss()
                // Cancel answers the page with null so its file input works again, while the other
                // buttons leave callbackArray set for the started activity's result.
                callbackArray?.onReceiveValue(null)
                callbackArray = null
            }
            pop.setBackgroundDrawable(null)
            // Dismissal by any button restores the full window alpha that is dimmed just below.
            pop.setOnDismissListener(object : PopupWindow.OnDismissListener {
                override fun onDismiss() {
                    //恢复背景颜色
                    val lp = activity.getWindow().getAttributes()
                    lp.alpha = 1f
                    activity.getWindow().setAttributes(lp)
                }
            })
            //设置背景颜色变暗
            val lp = activity.getWindow().getAttributes()
            // The window is dimmed to half opacity while the popup is showing.
            lp.alpha = 0.5f
            activity.getWindow().setAttributes(lp)
            pop.showAtLocation(root, Gravity.BOTTOM, 0, 0)
        }
    }

    /**
     * Names the target file after the current thread's running time in milliseconds at the
     * external storage root. Its Uri is kept in photoUri so the captured image can be read after
     * the result arrives, and then the camera is launched.
     */
    private fun takeCamera(requestCode: Int) {
        //用于保存调用相机拍照后所生成的文件
        var photoFile =
            File(Environment.getExternalStorageDirectory().getPath() + "/" + SystemClock.currentThreadTimeMillis() + ".jpg")
        photoUri =
            Uri.fromFile(photoFile)
        // From API 24 a file Uri handed to another app throws, so a content Uri from the
        // FileProvider registered under the package name plus .provider replaces it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            photoUri = FileProvider.getUriForFile(
                this.context,
                activity.getPackageName() + ".provider",
                photoFile
            )
        }
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // This lets the camera app access the content Uri it is given.
            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        // EXTRA_OUTPUT is added only when a camera app resolves, and without it the capture does
        // not write to photoFile.
        if (takePictureIntent.resolveActivity(this.context.getPackageManager()) != null) {
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
        }

        try {
            activity.startActivityForResult(takePictureIntent, requestCode)
        } catch (e: ActivityNotFoundException) {
            // No camera app: the page's file callback is answered so its input works again.
            callbackArray?.onReceiveValue(null)
            callbackArray = null
        }
    }

    //生成图片文件名，未用到
    private fun generateFileName(): String {
        // The pattern gives a 15-character timestamp, which is placed between JPEG_ and a trailing
        // underscore.
        val dateFormat = SimpleDateFormat("yyyyMMdd_HHmmss")
        val date = Date()
        val dateStr = dateFormat.format(date)
        return "JPEG_" + dateStr + "_"
    }
}
