/*
 * WebView with JavaScript enabled whose page loads are policed by ArthurWebViewClient. The client
 * reads baseUrl and nativeHandle from this view and writes loadState. Back key presses are routed
 * to the app's render view instead of the page history.
 */
package hr.zalritro.arthur.common;

import android.content.Context;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

@SuppressWarnings("deprecation")
final class ArthurWebView2 extends WebView {
    public int loadState;
    String baseUrl;
    long nativeHandle;

    public ArthurWebView2(final Context context) {
        super(context);
        loadState = LoadState.idle;
        final WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        ArthurWebViewClient client = new ArthurWebViewClient(this);
        setWebViewClient(client);
    }

    public final void setNativeHandle(final long handle) {
        nativeHandle = handle;
    }

    public final void setBaseUrl(final String url) {
        baseUrl = url;
    }

    @Override
    public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back is always consumed here, whatever the render view does with it, so the WebView
        // never navigates back on its own.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            App.getInstance().getRenderView().onKeyDown(keyCode, event);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onKeyUp(final int keyCode, final KeyEvent event) {
        return (keyCode == KeyEvent.KEYCODE_BACK) ? App.getInstance().getRenderView().onKeyUp(keyCode, event) : super.onKeyUp(keyCode, event);
    }
}
