/*
 * Shows a download dialog that builds a download task from the fragment's arguments, starts it and
 * shows its progress and state. createInstance packs the request details into arguments, and
 * onCreateDialog reads them to create the task once and register the fragment as its listener.
 * Progress goes straight to the bar. State changes are moved to the UI thread, and FAILED or
 * COMPLETE shows a toast and dismisses the dialog. The pause button's enabled state follows the
 * last reported state, and the listener is removed on detach.
 */
package com.taldelor.assistant2.downloadfile

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.widget.Button
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.taldelor.assistant2.R

class DownLoadDialogFragment : DialogFragment(), DownLoadTask.DownLoadListen {

    /**
     * Assigned in onCreateDialog before the fragment registers with the task, so progress
     * callbacks find it set.
     */
    lateinit var barView: ProcessBarView
    var pauseButton: Button? = null
    var cancelButton: Button? = null
    internal var task: DownLoadTask? = null
    /**
     * Last state the task reported; it outlives dialog recreation so onStart can restore the pause
     * button.
     */
    private var lastState = DownLoadTask.DownLoadState.NEW

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Kept when the activity is recreated (e.g. rotated), so its running task goes on alone
        retainInstance = true
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        Log.i("ssss", "onCreateDialog")
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.down_load_fragment,null,true)
        barView = view.findViewById(R.id.progress_view)

        val url: String? = arguments?.getString(URL)
        val userAgent: String? = arguments?.getString(USERAGENT)
        val contentDisposition: String? = arguments?.getString(CONTENTDISPOSITION)
        val mimeType: String? = arguments?.getString(MIMETYPE)
        val contentLength: Long? = arguments?.getLong(CONTENTLENGTH)
        if (task == null) {
            // Every argument is asserted non-null only here, on first creation, so a fragment made
            // without createInstance throws at this point; the file is saved under the external
            // storage root.
            task = DownLoadTaskCreater.create(url!!,userAgent!!,contentDisposition!!,mimeType!!,contentLength!!,Environment.getExternalStorageDirectory().path)
            task?.register(this)
            task?.startDownLoad()
        } else {
            // The retained fragment's dialog is created again: it listens to the running task.
            task?.register(this)
        }
        // Besides running these listeners, AlertDialog buttons dismiss the dialog when clicked.
        val cancelAction = object: DialogInterface.OnClickListener {

            override fun onClick(di: DialogInterface?, i: Int) {
                if (task != null){
                    task?.cancelDownLoad()
                }
            }
        }

        val pauseAction = object:DialogInterface.OnClickListener {

            override fun onClick(di: DialogInterface?, i: Int) {
                if (task != null){
                    task?.pauseDownLoad()
                }
            }
        }
        val alertDialog = AlertDialog.Builder(context).setTitle("下载").setView(view).setNegativeButton("取消",cancelAction)
                .setNeutralButton("暂停",pauseAction).create()
        return alertDialog
    }

    /**
     * Unlike onDownLoadStateChange, this does not switch threads before touching the view.
     */
    override fun onProgressUpdate(progress: Int) {
        barView.setProgress(progress)
    }

    /**
     * AlertDialog buttons exist only once the dialog is shown, which super.onStart does, so they
     * are fetched here rather than in onCreateDialog.
     */
    override fun onStart() {
        super.onStart()
        if (dialog != null){
            cancelButton = (dialog as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE)
            pauseButton = (dialog as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL)
        }
        // For example, a lastState of NEW keeps pause disabled, while RUNNING enables it.
        pauseButton?.setEnabled(lastState != DownLoadTask.DownLoadState.NEW)

    }

    /**
     * Posted to the UI thread because the view and toasts need it; when the fragment has no
     * activity, the update is dropped.
     */
    override fun onDownLoadStateChange(state: DownLoadTask.DownLoadState, message: String) {
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                Log.i("ssss","state:" + state.toString() + ",message:" + message)
                if (state == DownLoadTask.DownLoadState.FAILED){
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                    dismiss()
                }else if (state == DownLoadTask.DownLoadState.COMPLETE){
                    Toast.makeText(context, "下载完成", Toast.LENGTH_LONG).show()
                    dismiss()
                }
                // Recorded even after dismiss so a later onStart can still read it.
                lastState = state
                pauseButton?.isEnabled = state != DownLoadTask.DownLoadState.NEW
            }

        })

    }

    /**
     * Stops the task from calling into a detached fragment; the retained fragment registers again
     * in onCreateDialog.
     */
    override fun onDetach() {
        task?.unRegister(this)
        super.onDetach()
    }

    companion object {
        private val URL :String = "download_url"
        private val USERAGENT :String = "download_useragent"
        private val CONTENTDISPOSITION :String = "download_contentdisposition"
        private val MIMETYPE :String = "download_mimetype"
        private val CONTENTLENGTH :String = "download_contentlength"

        /**
         * Takes all five values as non-null, which matches the assertions in onCreateDialog.
         */
        fun createInstance(url: String, userAgent: String, contentDisposition: String, mimetype: String, contentLength: Long):DownLoadDialogFragment{
            val downLoadDialogFragment =DownLoadDialogFragment()
            val bundle = Bundle()
            bundle.putString(URL,url)
            bundle.putString(USERAGENT,userAgent)
            bundle.putString(CONTENTDISPOSITION,contentDisposition)
            bundle.putString(MIMETYPE,mimetype)
            bundle.putLong(CONTENTLENGTH,contentLength)
            downLoadDialogFragment.arguments = bundle
            return downLoadDialogFragment
        }
    }
}
