/* Stand-in for AgentWeb's chrome middleware: passes each call the app's client handles on to it. */
package com.just.agentweb;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Only these two calls reach the delegate, whereas AgentWeb's middleware forwards every
 * WebChromeClient call.
 */
public class MiddlewareWebChromeBase extends WebChromeClient {
    private WebChromeClient delegate;

    void setDelegate(WebChromeClient delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        return delegate != null && delegate.onShowFileChooser(webView, filePathCallback, fileChooserParams);
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
        if (delegate != null) {
            delegate.openFileChooser(uploadFile, acceptType, capture);
        }
    }
}
