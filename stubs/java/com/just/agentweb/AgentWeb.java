/*
 * Stand-in for the AgentWeb library (not served by any registry here): the members this app calls,
 * backed by a plain android.webkit.WebView.
 */
package com.just.agentweb;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AgentWeb {
    private final WebView webView;
    private final IAgentWebSettings<?> settings;
    private final JsAccessEntrace jsAccessEntrace;

    private AgentWeb(WebView webView, IAgentWebSettings<?> settings) {
        this.webView = webView;
        this.settings = settings;
        // Arguments are joined into the call as they stand, so each must already be a JavaScript
        // expression. AgentWeb's quickCallJs puts quotes round each argument that is not JSON.
        this.jsAccessEntrace = (name, params) ->
                webView.evaluateJavascript(name + "(" + String.join(",", params) + ")", null);
    }

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    public WebCreator getWebCreator() {
        return () -> webView;
    }

    public UrlLoader getUrlLoader() {
        // Only a post is offered here, whereas AgentWeb's URL loader can also load, reload and
        // stop pages.
        return webView::postUrl;
    }

    public IAgentWebSettings<?> getAgentWebSettings() {
        return settings;
    }

    public JsAccessEntrace getJsAccessEntrace() {
        return jsAccessEntrace;
    }

    public JsInterfaceHolder getJsInterfaceHolder() {
        return (name, object) -> webView.addJavascriptInterface(object, name);
    }

    public WebLifeCycle getWebLifeCycle() {
        return new WebLifeCycle();
    }

    /** Back goes through the page history; other keys are not handled. */
    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK && back();
    }

    public boolean back() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    public void clearWebCache() {
        webView.clearCache(true);
    }

    public enum SecurityType {
        DEFAULT_CHECK, STRICT_CHECK
    }

    public interface WebCreator {
        WebView getWebView();
    }

    public interface UrlLoader {
        void postUrl(String url, byte[] params);
    }

    public interface JsInterfaceHolder {
        void addJavaObject(String name, Object object);
    }

    public class WebLifeCycle {
        public void onPause() {
            webView.onPause();
        }

        public void onResume() {
            webView.onResume();
        }

        public void onDestroy() {
            if (webView.getParent() instanceof ViewGroup) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.destroy();
        }
    }

    /** One builder for the whole chain: every step returns it, go(url) makes the AgentWeb. */
    public static class Builder {
        private final Activity activity;
        private ViewGroup parent;
        private ViewGroup.LayoutParams layoutParams;
        private WebChromeClient webChromeClient;
        private WebViewClient webViewClient;
        private MiddlewareWebChromeBase middlewareWebChrome;
        private MiddlewareWebClientBase middlewareWebClient;
        private IAgentWebSettings<?> settings = AgentWebSettingsImpl.getInstance();
        private int errorLayout;
        private int reloadId;

        Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setAgentWebParent(ViewGroup parent, ViewGroup.LayoutParams layoutParams) {
            this.parent = parent;
            this.layoutParams = layoutParams;
            return this;
        }

        public Builder closeIndicator() {
            return this;
        }

        public Builder setWebChromeClient(WebChromeClient client) {
            webChromeClient = client;
            return this;
        }

        public Builder setWebViewClient(WebViewClient client) {
            webViewClient = client;
            return this;
        }

        /**
         * The interceptor is dropped here, whereas AgentWeb asks it before granting a page's
         * permission requests.
         */
        public Builder setPermissionInterceptor(PermissionInterceptor interceptor) {
            return this;
        }

        public Builder setWebLayout(IWebLayout<?, ?> webLayout) {
            return this;
        }

        public Builder setAgentWebUIController(AgentWebUIControllerImplBase controller) {
            return this;
        }

        public Builder interceptUnkownUrl() {
            return this;
        }

        public Builder setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays ways) {
            return this;
        }

        public Builder useMiddlewareWebChrome(MiddlewareWebChromeBase middleware) {
            middlewareWebChrome = middleware;
            return this;
        }

        public Builder useMiddlewareWebClient(MiddlewareWebClientBase middleware) {
            middlewareWebClient = middleware;
            return this;
        }

        public Builder setAgentWebWebSettings(IAgentWebSettings<?> settings) {
            this.settings = settings;
            return this;
        }

        /** Keeps the error page's layout and its reload view id. */
        public Builder setMainFrameErrorView(int layoutRes, int reloadId) {
            // The layout and reload id are kept, but go never shows them, whereas AgentWeb shows
            // this layout when the main frame fails to load.
            this.errorLayout = layoutRes;
            this.reloadId = reloadId;
            return this;
        }

        public Builder setSecurityType(SecurityType type) {
            return this;
        }

        public Builder createAgentWeb() {
            return this;
        }

        public Builder ready() {
            return this;
        }

        public AgentWeb go(String url) {
            WebView webView = new WebView(activity);
            parent.addView(webView, layoutParams);
            WebChromeClient chrome = webChromeClient;
            if (middlewareWebChrome != null) {
                middlewareWebChrome.setDelegate(chrome);
                chrome = middlewareWebChrome;
            }
            WebViewClient client = webViewClient;
            if (middlewareWebClient != null) {
                middlewareWebClient.setDelegate(client);
                client = middlewareWebClient;
            }
            webView.setWebChromeClient(chrome);
            webView.setWebViewClient(client);
            settings.toSetting(webView);
            webView.loadUrl(url);
            return new AgentWeb(webView, settings);
        }
    }
}
