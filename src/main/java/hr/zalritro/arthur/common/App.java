/*
 * Main activity that hosts the rendering surface, sends incoming intents and activity results to
 * FrameScheduler as ResponsePayload requests, and ties receivers to the lifecycle. onCreate builds
 * the root layout and a hidden input field, then passes the launch intent to processIntent.
 * initRenderView, also reached through activate, creates one GL or plain view using the cached
 * supportsOpenGlEs2 result and the static device blacklist. onResume and onPause pair the network
 * receiver, GL pause state and AppClass resumed flag, and onStart and onStop pair the screen
 * receiver.
 */
package hr.zalritro.arthur.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.PatternMatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import hr.zalritro.arthur.common.inapp.BillingManager;
import hr.zalritro.arthur.common.inapp.GoogleBilling;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

import org.json.JSONArray;
import org.json.JSONObject;

public class App extends Activity {
	/**
	 * Set in onCreate and cleared in onDestroy; getDisplayDpi relies on it when no view display is
	 * used.
	 */
	static private App instance = null;

	/**
	 * Empty means not yet computed; getVersionCode fills it once per process.
	 */
	static private String cachedVersionCode = "";

	/**
	 * Prefers the measured vertical dpi and falls back to densityDpi when the measurement is
	 * implausible. Values outside 60..600 use densityDpi outright; otherwise the gap times ten
	 * over densityDpi must not exceed 25. Example: ydpi 400 and densityDpi 160 give 240*10/160 =
	 * 15, so 400 is kept; ydpi 580 and densityDpi 120 give about 38.3, so 120 is returned.
	 */
	public static int getDisplayDpi(View view) {
		Display display;

		if (view != null && Build.VERSION.SDK_INT >= 18)
			display = view.getDisplay();
		else
			display = instance.getWindowManager().getDefaultDisplay();

		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		int dpi = Math.round(metrics.ydpi);

		if (dpi < 60 || dpi > 600)
			dpi = metrics.densityDpi;
		else {
			float error = (Math.abs(dpi - metrics.densityDpi) * 10) / (float) metrics.densityDpi;
			if (error > 25.0f) {
				dpi = metrics.densityDpi;
			}
		}

		return dpi;
	}

	static public App getInstance() {
		return instance;
	}

	/**
	 * If the package lookup fails, the fallback "xxxx" is cached instead, so the lookup is not
	 * retried.
	 */
	static public String getVersionCode(final Context context) {
		if (cachedVersionCode.length() == 0) {
			// only do this once
			try {
				final PackageInfo pkgInf = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				cachedVersionCode = Integer.toString(pkgInf.versionCode);
			} catch (final PackageManager.NameNotFoundException e) {
				cachedVersionCode = "xxxx";
			}
		}

		return cachedVersionCode;
	}

	/**
	 * Devices on which GL ES 2 is treated as unavailable. It is filled by the static block at the
	 * end, which runs after this initializer because static initializers run in source order.
	 */
	static List<PendingRequest> blacklist = new ArrayList<PendingRequest>();

	private BillingManager billingManager;
	private ScreenStateReceiver screenReceiver;
	private NetworkStateReceiver networkReceiver;

	InputEditText inputField;
	ProgressDialog progressDialog;

	private RelativeLayout rootLayout;
	private SurfaceView renderView;
	private boolean pendingStart = false;
	private boolean orientationLocked = false;

	/**
	 * -1 means not yet checked, 1 means GL ES 2 usable and 0 means not; it is static, so the probe
	 * runs once per process.
	 */
	static private int glSupport = -1;

	/**
	 * Serialises an extra for the request string. Collections become a JSONArray, arrays are
	 * copied element by element, and other objects become a JSONObject of their own declared
	 * fields, read by reflection. If anything throws, the exception message replaces the JSON. The
	 * result is URI-encoded so it can sit inside the intent URI.
	 */
	static private String toJsonString(final Object source) {
		Object result;

		try {
			if (source instanceof Collection<?>) {
				result = new JSONArray((Collection<?>) source);
			} else if (source.getClass().isArray()) {
				result = new JSONArray();

				final int cnt = Array.getLength(source);

				for (int i = 0; i < cnt; ++i) {
					Object item = Array.get(source, i);

					((JSONArray) result).put(item);
				}
			} else {
				result = new JSONObject();

				for (Field field : source.getClass().getDeclaredFields()) {
					field.setAccessible(true);

					((JSONObject) result).put(field.getName(), field.get(source));
				}
			}
		} catch (Exception e) {
			result = e.getMessage();
		}

		return Uri.encode(result.toString());
	}

	/**
	 * Turns an intent into at most one FrameScheduler request and cancels the notification it came
	 * from; intents without data are ignored.
	 */
	private void processIntent(Intent intent) {
		if (intent != null) {
			Uri data = intent.getData();
			String scheme;

			if (data != null) {
				scheme = data.getScheme() == null ? "" : data.getScheme();

				// A link of the secondary scheme is rewritten to the primary scheme before the checks
				// below.
				if (scheme.length() > 0) {
					if (scheme.equals(AppClass.getInstance().getSecondaryScheme())) {
						Uri.Builder builder = Uri.parse(intent.getDataString()).buildUpon();
						builder.scheme(AppClass.getInstance().getScheme());
						data = builder.build();
						scheme = data.getScheme();
					}
				}

				ResponsePayload payload = new ResponsePayload();

				// Primary-scheme links are passed on whole, except api links, which return at once
				// and so also skip the notification cancel. Geo links become a geo_url request
				// with the original URI in extra, and json links take their body from the json
				// extra.
				if (data != null) {
					if (scheme.equals(AppClass.getInstance().getScheme())) {
						payload.body = data.toString();

						if (payload.body.contains("://api?"))
							return;
					} else if (scheme.equals("geo")) {
						payload.body = AppClass.getInstance().getScheme() + "://geo_url?";
						payload.extra = intent.getDataString();
					} else if (scheme.equals("json")) {
						payload.body = intent.getStringExtra("json");
						payload.extra = "";
					} else {
						String action = intent.getAction();
						if (action != null && action.startsWith("com.facebook"))
							payload.body = intent.getDataString();
					}
				}

				// A missing or empty body, for example from an unmatched scheme, enqueues nothing.
				if (payload.body != null && payload.body.length() > 0)
					FrameScheduler.enqueueRequest(payload);

				if (intent.hasExtra("GCM_NOTIFICATION_ID")) {
					final int notificationId = intent.getIntExtra("GCM_NOTIFICATION_ID", -1);
					// Ids of zero or less, including the -1 default, cancel nothing.
					if (notificationId > 0) {
						NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						notificationManager.cancel(notificationId);
					}
				}
			}
		}
	}

	/**
	 * Returns versionCode before Gingerbread, where lastUpdateTime is unavailable, and the last
	 * update time in milliseconds otherwise; returns "0" if the lookup fails.
	 */
	static public String getBuildStamp(Context context) {
		String stamp = "0";

		try {
			PackageInfo pkgInf = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			stamp = Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD ? Integer.toString(pkgInf.versionCode) : Long.toString(pkgInf.lastUpdateTime);
		} catch (PackageManager.NameNotFoundException e) {
		}

		return stamp;
	}

	static public String getScheme() {
		return AppClass.getInstance().getScheme();
	}

	static public String getSecondaryScheme() {
		return AppClass.getInstance().getSecondaryScheme();
	}

	/*
	 * Utility
	 */

	private boolean supportsOpenGlEs2() {
		if (glSupport != -1) {
			return glSupport == 1;
		}

		if (glSupport == -1) {
			boolean found = false;

			for (final PendingRequest entry : blacklist) {
				boolean matched = false;

				final String model = Build.MODEL;
				final int api = Build.VERSION.SDK_INT;

				// The blacklist is matched by model name against a simple glob; the device's API
				// level is compared with apiLevel in the way that comparison chooses.
				if ((new PatternMatcher(entry.model, PatternMatcher.PATTERN_SIMPLE_GLOB)).match(model)) {
					switch (entry.comparison) {
						case EQUAL: {
							if (api == entry.apiLevel) {
								matched = true;
							}
							break;
						}
						case LESS: {
							if (api < entry.apiLevel) {
								matched = true;
							}
							break;
						}
						case GREATER: {
							if (api > entry.apiLevel) {
								matched = true;
							}
							break;
						}
					}
				}

				// Example: model GT-I9100 on API 16 fits GT-I910.* and 16 > 14, so the search
				// stops and GL is ruled out.
				if (matched) {
					found = true;
					break;
				}
			}

			// Assumed only if no entry matched, software rendering is not forced and
			// reqGlEsVersion is at least 0x20000, the encoding of version 2.0.
			glSupport = !found && !Natives.isSoftwareRenderingForced() && ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000 ? 1
					: 0;
		}

		// Confirms the declared version by asking EGL for an 8-bit RGB, 16-bit depth, 8-bit
		// stencil ES 2 config; none found or any exception gives 0.
		if (glSupport == 1) {
			try {
				EGL10 egl = (EGL10) EGLContext.getEGL();

				EGLDisplay disp = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
				egl.eglInitialize(disp, new int[2]);

				final int attribs[] = { EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_STENCIL_SIZE, 8,
						EGL10.EGL_RENDERABLE_TYPE, 4 /* EGL_OPENGL_ES2_BIT */, EGL10.EGL_NONE };
				EGLConfig configs[] = new EGLConfig[10];
				int nbr[] = new int[1];
				egl.eglChooseConfig(disp, attribs, configs, 10, nbr);

				if (nbr[0] > 0) {
					glSupport = 1;
				} else {
					glSupport = 0;
				}

				egl.eglTerminate(disp);
			} catch (Exception e) {
				glSupport = 0;
			}
		}

		return glSupport == 1;
	}

	/**
	 * orientationLocked lets onConfigurationChanged release the lock when rotation is allowed
	 * again.
	 */
	private void lockPortrait() {
		if (!orientationLocked) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			orientationLocked = true;
		}
	}

	/*
	 * Render view
	 */

	public final void initRenderView() {
		// One render view per activity; later calls only clear pendingStart.
		if (renderView != null) {
			pendingStart = false;
			return;
		}

		if (!Natives.allowScreenChange())
			lockPortrait();

		// True only while the view is being built; onConfigurationChanged calls initRenderView
		// again if it is still set.
		pendingStart = true;

		NetworkStateReceiver.checkConnectivity(this);

		// Both view kinds are added to rootLayout, so onCreate must have run first.
		if (supportsOpenGlEs2()) {
			renderView = new GameSurfaceView(this);
		} else {
			renderView = new GameView(this);
		}

		rootLayout.addView(renderView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		pendingStart = false;
		// Created with the view, so it exists only after initRenderView completes, and it is
		// destroyed in onDestroy.
		billingManager = new BillingManager(this);
	}

	/**
	 * Builds the render view if it is missing and tells the engine that the app is active.
	 */
	public final void activate() {
		initRenderView();
		Natives.activateState();
	}

	public final void showRenderView() {
		if (renderView != null) {
			renderView.setVisibility(View.VISIBLE);
		}
	}

	public final void hideRenderView() {
		if (renderView != null) {
			renderView.setVisibility(View.INVISIBLE);
		}
	}

	final View getRenderView() {
		return renderView;
	}

	/*
	 * Input field (just sits there in background)
	 */

	public final EditText getInputField() {
		return inputField;
	}

	/*
	 * Progress dialog
	 */

	public final void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		progressDialog = null;
	}

	/*
	 * In-app billing and callback results
	 */

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Billing results go to GoogleBilling. Other codes are answered only when
		// Callback.response_map holds a key for them, and that key starts the request body.
		if (requestCode == GoogleBilling.requestCode) {
			GoogleBilling.onActivityResult(requestCode, resultCode, data);
		} else {
			int index = Callback.response_map.indexOfKey(requestCode);

			if (index >= 0) {
				final String key = Callback.response_map.get(requestCode);

				// With no result data the body is just the key.
				if (data == null) {
					ResponsePayload payload = new ResponsePayload();
					payload.body = key;
					FrameScheduler.enqueueRequest(payload);
				} else {
					// The intent is written as an intent: URI ending in end. Each non-null extra
					// whose name does not occur anywhere in that text is inserted before the last
					// end. Example: key pick, URI intent:#Intent;S.a=b;end and extra items give
					// pick/#Intent;S.a=b;JS.items=...;end.
					String output = data.toUri(Intent.URI_INTENT_SCHEME);

					Bundle extras = data.getExtras();

					if (extras != null) {
						Set<String> bundleKeys = extras.keySet();

						for (final String n : bundleKeys) {
							if (!output.contains(n)) {
								Object v = extras.get(n);

								if (v != null && !v.getClass().isPrimitive()) {
									final int pos = output.lastIndexOf("end");

									StringBuilder buffer = new StringBuilder(output).insert(pos, "JS." + n + "=" + toJsonString(v) + ";");

									output = buffer.toString();
								}
							}
						}
					}

					ResponsePayload payload = new ResponsePayload();
					payload.body = key + "/" + output.replaceFirst("intent:", "");
					FrameScheduler.enqueueRequest(payload);
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		boolean allow = Natives.allowScreenChange();
		boolean portraitForced = false;

		// When rotation is allowed, an earlier portrait lock is released to the sensor. When it is
		// not and the new configuration is not portrait, portrait is requested and view creation
		// is skipped for this change.
		if (allow) {
			if (orientationLocked) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				orientationLocked = false;
			}
		} else if (newConfig.orientation != Configuration.ORIENTATION_PORTRAIT) {
			lockPortrait();
			portraitForced = true;
		}

		if (!portraitForced && pendingStart) {
			initRenderView();
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		HeadUnitSupport.detectDevice();

		instance = this;
		renderView = null;

		setVolumeControlStream(HeadUnitSupport.getStreamType());

		final Intent intent = getIntent();

		// processIntent only reads the intent and enqueues requests, so it can run before the
		// layout exists.
		if (intent != null) {
			processIntent(intent);
		}

		rootLayout = new RelativeLayout(this);
		setContentView(rootLayout);

		// The hidden input field sits in a keyboard-aware layout added over the root layout.
		final RelativeLayout keyboardWatcher = new KeyboardAwareLayout(this, this);
		inputField = new InputEditText(this);
		inputField.setVisibility(View.GONE);
		inputField.setFocusable(true);
		inputField.setFocusableInTouchMode(true);
		keyboardWatcher.addView(inputField);

		addContentView(keyboardWatcher, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		final Intent service_intent = new Intent(this, AppService.class);
		service_intent.setAction("android.intent.action.MAIN");
		startService(service_intent);
	}

	@Override
	public void onDestroy() {
		if (renderView != null) {
			renderView = null;
		}

		if (billingManager != null) {
			billingManager.destroy();
			billingManager = null;
		}

		dismissProgress();

		instance = null;

		super.onDestroy();

		try {
			com.google.android.gcm.a.b(this);
		} catch (Exception e) {
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		processIntent(intent);
	}

	@Override
	public void onPause() {
		try {
			// unregisterReceiver throws for a receiver that is not registered; the exception is
			// ignored so onPause always completes.
			unregisterReceiver(networkReceiver);
		} catch (final Exception e) {
		}

		networkReceiver = null;

		if (renderView instanceof GLSurfaceView) {
			((GLSurfaceView) renderView).onPause();
		}

		AppClass.getInstance().markPaused();

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		AppClass.getInstance().markResumed();

		if (renderView instanceof GLSurfaceView) {
			((GLSurfaceView) renderView).onResume();
		}

		// A fresh receiver is registered on every resume, paired with the unregister in onPause.
		networkReceiver = new NetworkStateReceiver();

		IntentFilter filter = new IntentFilter();
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

		registerReceiver(networkReceiver, filter);

		showRenderView();

		// Delivered only to receivers holding the named permission; onStop sends the matching
		// focus loss.
		sendBroadcast(new Intent("com.visteon.gal.ACTION_NAVIGATION_FOCUS").putExtra("focus", true), "com.visteon.gal.permissions.NATIVE_NAVIGATION");
	}

	@Override
	public void onStart() {
		super.onStart();

		screenReceiver = new ScreenStateReceiver(this);

		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.SCREEN_OFF");
		filter.addAction("android.intent.action.USER_PRESENT");

		registerReceiver(screenReceiver, filter);
	}

	@Override
	public void onStop() {
		sendBroadcast(new Intent("com.visteon.gal.ACTION_NAVIGATION_FOCUS").putExtra("focus", false), "com.visteon.gal.permissions.NATIVE_NAVIGATION");

		try {
			unregisterReceiver(screenReceiver);
		} catch (final Exception e) {
		}

		screenReceiver = null;

		super.onStop();
	}

	/*
	 * class init
	 */

	static {
		// Each entry holds a model glob, an API level and a comparison; these three match their
		// models above API 14, 13 and 14.
		blacklist.add(new PendingRequest("GT-I910.*", 14, ComparisonOp.GREATER));
		blacklist.add(new PendingRequest("GT-I9082.*", 13, ComparisonOp.GREATER));
		blacklist.add(new PendingRequest("MediaPad 7 Lite", 14, ComparisonOp.GREATER));
	}
}
