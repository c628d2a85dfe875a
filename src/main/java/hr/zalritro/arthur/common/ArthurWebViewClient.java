/*
 * Decides which URLs the WebView may load and tracks its load state in ArthurWebView2.loadState.
 */
package hr.zalritro.arthur.common;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class ArthurWebViewClient extends WebViewClient {
    final ArthurWebView2 webView;

    ArthurWebViewClient(ArthurWebView2 webView) {
        this.webView = webView;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean handled = false;
        if (webView.baseUrl == null || !webView.baseUrl.equals(url)) {
            if (webView.nativeHandle != 0L) {
                if (!Natives.webViewCheckUrl(url, webView.nativeHandle)) {
                    handled = true;
                }
            } else {
                if (webView.baseUrl != null && !url.startsWith(webView.baseUrl)) {
                    Callback.instance().openUrl(url, "");
                }
                handled = true;
            }
        }
        return handled;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        // Reuses the URL check, so a finished page returns to idle only if it would be allowed to
        // load and no error was reported.
        if (!shouldOverrideUrlLoading(view, url) && webView.loadState != LoadState.error) {
            webView.loadState = LoadState.idle;
        }
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap bitmap) {
        webView.loadState = LoadState.loading;
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        webView.loadState = LoadState.error;
    }
}
