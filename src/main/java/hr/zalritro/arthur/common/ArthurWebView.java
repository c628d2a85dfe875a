/*
 * Keeps one ArthurWebView2 in a full-screen RelativeLayout added on top of the App activity's
 * content, and rebuilds both whenever App.getInstance() is a different activity than the one they
 * were built for. show places the view in a rectangle with a fade-in, and hide fades it out before
 * setting it GONE. load and loadHtml bind a native handle before loading content. A global layout
 * listener shrinks the layout when more than a quarter of the root height is covered, as by a soft
 * keyboard.
 */
package hr.zalritro.arthur.common;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;

/*
    This is a single WebView2 instance that can be recycled.
 */


public class ArthurWebView {

    ArthurWebView2 mWebView;

    private RelativeLayout mLayout;
    /**
     * Weak, so this holder does not keep a finished activity alive, and compared by identity in
     * init to detect a new activity.
     */
    private WeakReference<App> mApp = new WeakReference<App>(App.getInstance());

    /**
     * Last visible height seen, reset to 0 by show so the next layout pass always recomputes the
     * size.
     */
    private int usableHeightPrevious;
    private int computeUsableHeight() {
        Rect r = new Rect();
        mLayout.getWindowVisibleDisplayFrame(r);

        return r.bottom - r.top;
    }

    /**
     * Example: root 1920 and visible 1000 give a difference of 920, above 480, so the height
     * becomes 1000. Visible 1800 gives a difference of 120, so the height returns to 1920.
     */
    final void possiblyResizeChildOfContent() {

        int usableHeightNow = computeUsableHeight();
        FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) mLayout.getLayoutParams();

        if (usableHeightNow != usableHeightPrevious) {

            int viewHeight = mLayout.getRootView().getHeight();
            int heightDifference = viewHeight - usableHeightNow;

            if (heightDifference > (viewHeight / 4)) {
                // keyboard probably just became visible
                frameLayoutParams.height = viewHeight - heightDifference;
            } else {
                // keyboard probably just became hidden
                frameLayoutParams.height = viewHeight;
            }
            mLayout.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }


    /**
     * Both fades last 500 ms, set in the constructor and reused on every call.
     */
    Animation mFadeIn = new AlphaAnimation(0.0f, 1.0f);
    Animation mFadeOut = new AlphaAnimation(1.0f, 0.0f);

    public void show(int left, int top, int right, int bottom) {
        init();
        if (mWebView != null) {

            usableHeightPrevious = 0;

            // Only the horizontal edges are put in order, while top and bottom are used as given.
            int l = Math.min(left, right);
            int r = Math.max(left, right);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mWebView.getLayoutParams();
            lp.leftMargin = l;
            lp.topMargin = top;
            lp.height = bottom - top;
            lp.width = r - l;
            mWebView.setLayoutParams(lp);
            mWebView.setVisibility(View.VISIBLE);
            mWebView.startAnimation(mFadeIn);
            mWebView.requestFocus();
        }
    }


    public void hide() {
        init();
        if (mWebView != null) {
            // GONE is set only when the fade-out ends, so the animation stays visible. The
            // listener is replaced on each call.
            mFadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation anim) {
                }
                @Override
                public void onAnimationEnd(Animation a) {
                    mWebView.setVisibility(View.GONE);
                }
                @Override
                public void onAnimationRepeat(Animation a) {
                }
            });
            mWebView.startAnimation(mFadeOut);
        }
    }

    public void load(final String sURL, final long pArt) {
        init();
        if (mWebView != null) {
            mWebView.setNativeHandle(pArt);
            // A plain URL load clears any base URL left by an earlier loadHtml.
            mWebView.setBaseUrl(null);
            mWebView.loadUrl(sURL);
        }
    }

    public void loadHtml(final String html, final String sURL, final long pArt) {
        init();
        if (mWebView != null) {
            mWebView.setNativeHandle(pArt);
            mWebView.setBaseUrl(sURL);
            mWebView.loadDataWithBaseURL(sURL, html, "text/html", null, null);
        }
    }

    /**
     * Does not call init and relies on the constructor having created mWebView. A loadState of 0
     * gives -1.
     */
    public int status() {
        return mWebView.loadState - 1;
    }

    public ArthurWebView() {
        mFadeIn.setDuration(500);
        mFadeOut.setDuration(500);

        init();
    }

    /**
     * Needs a non-null App.getInstance(), because the new layout is added to that activity's
     * content.
     */
    private void init() {

        if (mWebView != null)
            if (mApp.get() == App.getInstance()) return;

        mApp = new WeakReference<App>(App.getInstance());
        mWebView = new ArthurWebView2(mApp.get());

        mWebView.setVisibility(View.GONE);
        mWebView.setFocusableInTouchMode(true);
        mLayout = new RelativeLayout(mApp.get());

        // Starts at zero size, and show sets the real margins and size later.
        mLayout.addView(mWebView, new RelativeLayout.LayoutParams(0, 0));

        ViewTreeObserver vto = mLayout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                          @Override
                                          public void onGlobalLayout() {
                                              possiblyResizeChildOfContent();
                                          }
                                      });

        mApp.get().addContentView(mLayout, new android.view.ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
