/*
 * Exercises the views the engine creates through Callback after a normal start: the native popup
 * dialog, the text input field and the web overlay. Each test checks what the view shows, where it
 * is placed, and which results or engine calls it produces.
 */
package hr.zalritro.arthur.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import hr.zalritro.arthur.host.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class EngineViewsTest extends AppTestCase {

    /**
     * Collects every Button under the view depth first, in child order, so list indexes follow the
     * dialog's layout order.
     */
    static List<Button> buttons(View view) {
        List<Button> found = new ArrayList<Button>();
        if (view instanceof Button) {
            found.add((Button) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(buttons(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    @Test
    public void popupShowsTheGivenButtonsAndReportsThePressedOne() {
        start();
        NativePopup popup = (NativePopup) Callback.instance().createNativePopup(0);
        popup.show("Route", "Recalculate?", "No", "Yes", "Later");
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<Button> buttons = buttons(dialog.getWindow().getDecorView());
        assertEquals(3, buttons.size());
        assertEquals("Later", buttons.get(2).getText().toString());
        // done() is 0 while no button has been pressed.
        assertEquals(0, popup.done());

        // Pressing the second button found must report 2 and dismiss the dialog.
        buttons.get(1).performClick();
        assertEquals(2, popup.done());
        assertFalse(dialog.isShowing());

        NativePopup plain = (NativePopup) Callback.instance().createNativePopup(0);
        // With an empty first label and a null third one, the test expects no Button views at all,
        // despite the second label.
        plain.show("Note", "Saved", "", "Yes", null);
        assertEquals(0, buttons(ShadowDialog.getLatestDialog().getWindow().getDecorView()).size());
    }

    @Test
    public void textInputShowsTheFieldAndEndsOnItsReturnKey() {
        start();
        TextInputCallback input = (TextInputCallback) Callback.instance().createTextInput(3, 24f);
        input.setPlaceholder("Search");
        input.setReturnKey(TextInputCallback.return_key_search);
        // The arguments act as right, top, left, bottom: the margins take left 10 and top 20, the
        // width is 110 - 10 = 100 and the height is 60 - 20 = 40.
        input.show(110, 20, 10, 60);
        EditText field = app.getInputField();

        assertEquals(View.VISIBLE, field.getVisibility());
        assertEquals("Search", field.getHint().toString());
        // The search return key maps to IME_ACTION_SEARCH, and NO_EXTRACT_UI keeps the keyboard
        // from opening a full-screen editor.
        assertEquals(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI, field.getImeOptions());
        RelativeLayout.LayoutParams place = (RelativeLayout.LayoutParams) field.getLayoutParams();
        assertEquals(10, place.leftMargin);
        assertEquals(20, place.topMargin);
        assertEquals(100, place.width);
        assertEquals(40, place.height);
        InputMethodManager keyboard = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());

        field.setText("Zagreb");
        assertEquals("Zagreb", input.getText());
        // Only the configured return key action ends input and hides the keyboard; NEXT leaves
        // input open.
        field.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertFalse(input.isDone());
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(input.isDone());
        assertFalse(shadowOf(keyboard).isSoftInputVisible());

        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The back key goes to the engine's key call, whose first value is the id 3 given to
        // createTextInput.
        assertEquals(List.of(3L, KeyEvent.KEYCODE_BACK, 0, false), List.of(lastCall("key")));
        input.hide();
        assertEquals(View.GONE, field.getVisibility());
    }

    @Test
    public void webOverlayLoadsShowsAndLetsTheEngineCheckLinks() {
        start();
        ArthurWebView web = (ArthurWebView) Callback.instance().createWebView(0);
        web.load("https://example.com/help", 77);
        ArthurWebView2 view = web.mWebView;
        assertEquals("https://example.com/help", shadowOf(view).getLastLoadedUrl());
        assertEquals(0, web.status());

        // Same placement rule as the text field: left 10, top 50, width 300 - 10 = 290, height 450
        // - 50 = 400.
        web.show(300, 50, 10, 450);
        assertEquals(View.VISIBLE, view.getVisibility());
        RelativeLayout.LayoutParams place = (RelativeLayout.LayoutParams) view.getLayoutParams();
        assertEquals(10, place.leftMargin);
        assertEquals(50, place.topMargin);
        assertEquals(290, place.width);
        assertEquals(400, place.height);

        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, "https://example.com/help", null);
        assertEquals(1, web.status());
        client.onReceivedError(view, -2, "offline", "https://example.com/help");
        client.onPageFinished(view, "https://example.com/help");
        // An error followed by a finish leaves 2, which is error (3) less one, so finishing the
        // page does not clear the error.
        assertEquals(2, web.status());
        // A link followed inside the page is offered to the engine with the handle 77 given to
        // load, and the view goes on to load it.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://example.com/next"));
        assertEquals(List.of("https://example.com/next", 77L), List.of(lastCall("webViewCheckUrl")));

        web.loadHtml("<a href='https://elsewhere.org/'>x</a>", "file:///help/", 0);
        assertEquals("file:///help/", shadowOf(view).getLastLoadDataWithBaseURL().baseUrl);
        // After loadHtml with handle 0, this link is taken over and opened as an external
        // activity.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://elsewhere.org/"));
        assertEquals("https://elsewhere.org/", shadowOf(app).getNextStartedActivity().getDataString());

        web.hide();
        // hide takes effect only after the main looper has run, hence Host.run before the check.
        Host.run(1000);
        assertEquals(View.GONE, view.getVisibility());
    }
}
