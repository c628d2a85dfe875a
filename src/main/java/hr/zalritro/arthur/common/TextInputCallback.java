/*
 * Drives the app's single shared EditText as a text input controlled from outside. The object
 * holds the wanted text, placeholder, return-key type and done flag. show applies these to the
 * field, places it in a rectangle, makes it visible and raises the keyboard, while hide and
 * setDone(true) hide it again.
 */
package hr.zalritro.arthur.common;

import android.content.Context;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;

public class TextInputCallback {

	private float _textSize = 12.0f;
	int _displayID = 1;
	private String _placeHolder = "";	
	
	String _text = "";
	int _returnKey = 0;
	boolean _done = false;		
	
	private TextWatcher _watcher = new InputTextWatcher(this);
	/**
	 * Weak reference to the field the listeners were last attached to; init compares against it so
	 * the same listeners are not added twice.
	 */
	WeakReference<EditText> mSaveEditText = null;	
	
	// return key types
	static final int return_key_default = 0; // Default
	static final int return_key_done = 1;    // Done
	static final int return_key_next = 2;    // Next
	static final int return_key_search = 3;  // Search
	
	public TextInputCallback(Context context, int displayID, float textSize) {	
		_textSize = textSize;
		_displayID = displayID;
	}	
	
	private void init() {
		EditText field = App.getInstance().getInputField();
		// getTextSize returns pixels, so the size is also set in pixels to keep the comparison
		// valid.
		if (field.getTextSize() != _textSize) {
			field.setTextSize(TypedValue.COMPLEX_UNIT_PX, _textSize);
		}		
		
		// Listeners are attached only when the field differs from the last one, because
		// addTextChangedListener adds another watcher on every call.
		if ((mSaveEditText == null) ||(mSaveEditText.get() != field)) {
			mSaveEditText = new WeakReference<EditText>(field);
			field.addTextChangedListener(_watcher);
			field.setOnEditorActionListener(new InputEditorActionListener(this));
			field.setOnKeyListener(new BackKeyListener(this));
		}		
	}
	
	/**
	 * Maps return_key_* values to IME actions; 0 and any unknown value give
	 * IME_ACTION_UNSPECIFIED.
	 */
	static int cvtReturnType(int returnKey) {
		int type = EditorInfo.IME_ACTION_UNSPECIFIED;
		
		switch (returnKey) {
		case return_key_done:
			type = EditorInfo.IME_ACTION_DONE;
			break;
				
		case return_key_next:
			type = EditorInfo.IME_ACTION_NEXT;
			break;
			
		case return_key_search:
			type = EditorInfo.IME_ACTION_SEARCH;
			break;
		}
		return type;		
	}
	
	public static void showKeyboard(boolean visible) {
		EditText field = App.getInstance().getInputField();
		InputMethodManager imm = (InputMethodManager)(App.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE));		
		
		if (visible) {
			// Restarting input on an already active field makes the keyboard pick up changed
			// editor options.
			if (imm.isActive(field))
				imm.restartInput(field);
			imm.showSoftInput(field, InputMethodManager.SHOW_FORCED);
		} else {
			imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
		}		
	}	
	
	public String getPlaceholder() {
		return _placeHolder;		
	}
	
	public int getReturnKey() {
		return _returnKey;
	}
	
	public String getText() {
		return _text;
	}

	public void hide() {
		showKeyboard(false);
		EditText field = App.getInstance().getInputField();		
		field.setVisibility(View.GONE);
	}

	public boolean isDone() {
		return _done;
	}

	public boolean isVisible() {
		EditText field = App.getInstance().getInputField();
		return (field.getVisibility() == View.VISIBLE);
	}
		
	public void setDone(boolean done) {
		_done = done;
		if (_done)
			hide();
	}
	
	public void setPlaceholder(String value) {
		_placeHolder = value;
	}
	
	public void setReturnKey(int type) {
		_returnKey = type;
	}
	
	// input handling
	public void setText(String text) {
		_text = text;
		
		App context = App.getInstance();
		if (context != null) {
			EditText field = context.getInputField();			
			// When the field is not shown, only _text changes; show copies it into the field
			// later.
			if (field.isShown()) {				
				field.setText(_text);				
				field.setSelection(_text.length());
			}
		}
	}
	
	public void show(int x0, int y0, int x1, int y1) {
		init();
		
		// Reopening a hidden field starts a new edit, so the done flag is cleared.
		if (!isVisible())
			_done = false;
		
		// The two corners may come in any order. Example: x0 100 and x1 40 give left 40 and width
		// 60.
		int left = Math.min(x0, x1);
		int width = Math.abs(x1 - x0);
		int top = Math.min(y0, y1);
		int height = Math.abs(y1 - y0);		
		
		
		EditText field = App.getInstance().getInputField();
		boolean updateLayout = false;		
		
		if (!_text.equals(field.getText().toString())) {
			field.setText(_text);				
			field.setSelection(_text.length());
		}
		
		if (!_placeHolder.equals(field.getHint())) {
			field.setHint(_placeHolder);
		}
		
		// IME_FLAG_NO_EXTRACT_UI keeps the keyboard from switching to full-screen extract mode.
		int imeOptions = cvtReturnType(_returnKey) | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		if (imeOptions != field.getImeOptions()) {
			field.setImeOptions(imeOptions);
			updateLayout = true;
		}
		
		if (field.getWidth() != width) {
			field.setWidth(width);
		}
		
		if (field.getHeight() != height) {
			field.setHeight(height);
		}
							
		if (field.getVisibility() != View.VISIBLE) {
			field.setVisibility(View.VISIBLE);
		}	
		
		// A changed IME action forces focus and the keyboard again so the new action takes effect.
		if (!field.hasFocus() || updateLayout) {
			field.requestFocus();
			showKeyboard(true);
		}
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)field.getLayoutParams();
		
		// The field's parent must use RelativeLayout params, whose margins place the field. The
		// params are reassigned only when something changed.
		if ((params.leftMargin != left) ||
			(params.topMargin != top) || 
			(params.height != height) || 
			(params.width != width)) {
				params.leftMargin = left;
				params.topMargin = top;
				params.height = height;
				params.width = width;				
				field.setLayoutParams(params);
			}
	}
}
