/*
 * Exposes callAndroid to a WebView's JavaScript. Because JavaScript calls arrive off the UI
 * thread, it posts to a main-looper Handler that shows the message as a long Toast. The AgentWeb
 * argument is not stored.
 */
package com.taldelor.h5;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.just.agentweb.AgentWeb;

class AndroidInterface {
    private Handler deliver = new Handler(Looper.getMainLooper());
    private Context context;

    public AndroidInterface(AgentWeb agent, Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public void callAndroid(final String msg) {
        deliver.post(new Runnable() {
            @Override
            public void run() {
                Log.i("Info", "main Thread:" + Thread.currentThread());
                // Appending "" turns a null message into the text "null", and the application
                // context keeps the Toast from holding on to an activity.
                Toast.makeText(context.getApplicationContext(), msg + "", Toast.LENGTH_LONG).show();
            }
        });
        Log.i("Info", "Thread:" + Thread.currentThread());
    }
}
