/*
 * Connects the native engine to Android services, exposing methods for audio and tone playback,
 * device identification, intent and URL launching, SMS, dialing and volume. create must run first,
 * because instance returns null until then; destroy tears down the native wrapper, the tone thread
 * and the tone track. audioWrite, audioStop and audioPlay share mBytesPlaying and
 * mAudioFocusListener: writes add up bytes, and audioStop waits for them to drain before it resets
 * the count and abandons focus. Device identification tries sources in a configured order and
 * caches both the value found and the source that produced it.
 */
package hr.zalritro.arthur.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.util.SparseArray;
import android.view.WindowManager;

import hr.zalritro.arthur.api.GuidanceController;
import hr.zalritro.arthur.common.encoding.HexEncoder;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Callback {

  /**
   * Message code that tonePlay sends to the tone handler thread, with the PCM bytes carried as the
   * message object.
   */
  public static final int PLAY_TONE_MSG = 1;
  /**
   * Cap on stall time in blockUntilCompletion: once the playback head has stayed still for more
   * than this many milliseconds in total, waiting stops.
   */
  static final int MAX_PROGRESS_WAIT_MS = 2000;
  /**
   * openUrl stores the caller's request id here, keyed by the request code it passes to
   * startActivityForResult.
   */
  public static SparseArray<String> response_map = new SparseArray<String>();

  /**
   * Singleton set by create and cleared by destroy.
   */
  static Callback mInstance = null;

  Context mCtx;
  AudioTrack mToneTrack = null;
  Handler mToneHandler = null;
  Looper mToneLooper = null;
  final AudioManager mAudioManager;
  /**
   * Stream type from HeadUnitSupport, used for created tracks, audio focus and volume.
   */
  int mAudioStream;

  // cached IDs
  String mDeviceID = ""; 
  /**
   * Last result of getZeroID; getSupportInfo also reports it under the IMEI key.
   */
  String mCachedZeroID = "";
  String mGoogleID = "";
  String mNetworkOperator = "";
  /**
   * First 10 characters of the encoded SHA1 digest of the first Google account name; getDeviceID
   * appends it.
   */
  String mGoogleIDHash = "";
  /**
   * Source that produced the current zero id, or none when every configured source failed.
   */
  DeviceIdSource mActiveId = DeviceIdSource.none;

  // state
  Object mAudioFocusListener = null;
  /**
   * Bytes written since the last audioStop; blockUntilCompletion converts this count to frames.
   */
  private int mBytesPlaying = 0;
  /**
   * Remembers which SMS intent last started successfully, so later calls only try that one.
   */
  private int mCachedSmsVariant = SmsVariant.UNTRIED;
  private String mGoogleAnalyticsTrackerId = null;
  
  
//
// class factories
//

  private Callback(Context ctx) {
	mCtx = ctx;
    mAudioManager = (AudioManager) mCtx.getSystemService(Context.AUDIO_SERVICE);
    mAudioStream  = HeadUnitSupport.getStreamType();
    // getZeroID also sets mActiveId, and mNetworkOperator when the imei source is tried.
    mCachedZeroID = getZeroID();
    obtainGoogleAccount();
    initTone();
    // Native registration happens after the tone thread and every field the public methods read
    // have been set.
    Natives.initWrapper(this);
    Natives.initHttpWrapper(HttpCallback.create());
  }

  /**
   * Only the first call builds the instance; later calls are ignored, whatever context they pass.
   */
  public static void create(Context ctx) {
    if (mInstance == null)
      mInstance = new Callback(ctx);
  }

  public static void destroy() {
    if (mInstance != null) {
      mInstance.clear();
      mInstance = null;
    }
  }

  public static Callback instance() {
    return mInstance;
  }
  

//
// instance methods
//
  
  private void blockUntilCompletion(final AudioTrack track) {
    
	// bytes -> frames
    final int frameSize  = Callback.getBytesPerFrame(track.getAudioFormat()) * track.getChannelCount();
    // Example: 16-bit mono gives a frameSize of 2, so 8820 buffered bytes are 4410 frames, about
    // 100 ms at 44100 Hz.
    final int totalFrames = mBytesPlaying / frameSize;
    int lastFramePos = -1;
    long lastFrameTime = 0;
    
    // loop
    while(true) {
      int currentFramePos;
      currentFramePos = track.getPlaybackHeadPosition();
      // Stops once the head reaches the end of the written data, or when the track is no longer
      // playing.
      if (currentFramePos >= totalFrames)
        break;
      if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
        break;
      // Sleeps for the playback time left, but at least 20 ms; for example, 4410 frames left at
      // 44100 Hz gives 100 ms.
      long nextFrameTime = Math.max(20 /* ms */, (totalFrames - currentFramePos) * 1000 / track.getSampleRate());
      // A head that did not move adds the sleep to the stall total, and any movement resets it;
      // with 20 ms polls and a frozen head, the loop exits after about a hundred polls.
      if (currentFramePos == lastFramePos) {
    	// playback head did not move -> accumulate stall time
        lastFrameTime += nextFrameTime;
        if (lastFrameTime > MAX_PROGRESS_WAIT_MS)
          break;
      } else
        lastFrameTime = 0;
      SystemClock.sleep(nextFrameTime);
      lastFramePos = currentFramePos;
    }
    
  }

  /**
   * Relies on initTone having created the looper and the tone track.
   */
  private void clear() {
      Natives.clearWrapper();
      mToneLooper.quit();
      mToneHandler = null;
      mToneTrack.release();
      mToneTrack = null;
  }

  /**
   * Returns an empty string when the setting is absent or empty, or when reading it throws.
   */
  private String getBuzzUUID() {
	  String uuid = null;
	  try {
		  uuid = Settings.System.getString(mCtx.getContentResolver(), "read_uuid");
	  } catch (Exception e) { /* Nothing to do */ }
	  return (uuid == null || uuid.length() == 0) ? "" : uuid;
  }

  /**
   * Bytes per single sample; any encoding other than 8-bit or 16-bit PCM gives -1.
   */
  private static int getBytesPerFrame(int audioFormat) {
    switch(audioFormat) {
      case AudioFormat.ENCODING_PCM_8BIT:
        return 1;
      case AudioFormat.ENCODING_PCM_16BIT:
        return 2;
      default:
        return -1;
    }
  }

  /**
   * Reads Build.SERIAL by reflection and returns an empty string on any exception.
   */
  private String getGingerbreadSerial() {
	try {  	
		Class clazz = Class.forName("android.os.Build");
		Field idstring = clazz.getField("SERIAL");
		if (idstring != null) {
			return (String) idstring.get(clazz);
		}
	} catch (Exception e) {	/* Unknown error, return empty string.*/ }
	return "";
  }

  /**
   * If Wi-Fi is off, it is switched on and polled every 10 ms for up to 500 ms, then switched off
   * again once info has been read, or when none is returned.
   */
  private String getMACAddress() {
	WifiManager wifiMan = (WifiManager)mCtx.getSystemService(Context.WIFI_SERVICE);
	if (wifiMan != null) {
		boolean isJustSwitched = false;
		boolean wifiEnabled = wifiMan.isWifiEnabled();
		if (!wifiEnabled) {
			wifiMan.setWifiEnabled(true);
			isJustSwitched = true;
		    long abortscan = SystemClock.uptimeMillis() + 500; // no more worries than that
		    do {
		        if (wifiMan.getWifiState() == WifiManager.WIFI_STATE_ENABLED)
		        	break;
		        SystemClock.sleep(10);
		    } while (SystemClock.uptimeMillis() <= abortscan);
		}
		WifiInfo wifiInf = wifiMan.getConnectionInfo();
		if (wifiInf != null) {
			String mac = wifiInf.getMacAddress();
			if (isJustSwitched) // leave the switch as it was before
				wifiMan.setWifiEnabled(false);
			return mac;
		}
		if (isJustSwitched) { // leave the switch as it was before
			wifiMan.setWifiEnabled(false);
		}
	}
	return "";
  }

  /**
   * Calls SystemProperties.get for ro.serialno through reflection and returns an empty string on
   * any failure.
   */
  private String getSerialNumber2() {
	try {  
		Class clazz = Class.forName("android.os.SystemProperties");
		Method get = clazz.getMethod("get", String.class);	
		if (get != null) {
			return (String) get.invoke(clazz, "ro.serialno");
		}
	} catch (Exception e) { /* Unknown error, return empty string.*/ }
	return "";
  }

  /**
   * Returns the first valid value in the configured order. mActiveId is assigned inside the
   * switch, so it names the source that was returned, and it is set to none when the list runs
   * out.
   */
  private String getZeroID() {
	  List<DeviceIdSource> ids = parseDeviceOrder();
	  for(DeviceIdSource id : ids) {
		  String value = "";
		  switch(mActiveId = id) {
		  	case guid:
		  		value = getSpecificID("android.provider.Settings.Secure.ANDROID_ID");
		  		if (isValidID(value))
		  			return value;
		  		break;
		  	case ginger:
		  		value = getGingerbreadSerial();
		  		if (isValidID(value))
		  			return value;
		  		break;
		  	case sno2:
		  		value = getSerialNumber2();
		  		if (isValidID(value))
		  			return value;
		  		break;
		  	case imei:
	            TelephonyManager telManager = (TelephonyManager) mCtx.getSystemService(Context.TELEPHONY_SERVICE);
	            if (telManager != null) {
	            	// The network operator is only captured when the imei source gets its turn.
	            	mNetworkOperator = telManager.getNetworkOperator();
	            	if (mNetworkOperator == null)
	            		mNetworkOperator = "";
	                value = telManager.getDeviceId();
	                if (isValidID(value))
	                	return value;
	            }
	            break;
		  	case mac:
		  		value = getMACAddress();
		  		if (isValidID(value))
		  			return value;
		  		break;
		  	case buzz:
		  		value = getBuzzUUID();
		  		if (isValidID(value))
		  			return value;
		  		break;
		  	default:
		  		break;
		  }
	  }
	  mActiveId = DeviceIdSource.none;
	  return "";
  }
  
  /**
   * The tone track is fixed at 44100 Hz, mono, 16-bit on the notification stream, with four times
   * the minimum buffer; tone messages run on their own HandlerThread.
   */
  private void initTone() {
	    final int tone_bufsize = 4 * AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
	    mToneTrack = new AudioTrack(AudioManager.STREAM_NOTIFICATION, 44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, tone_bufsize, AudioTrack.MODE_STREAM); 
	    HandlerThread thread = new HandlerThread("tone handler");
	    thread.start();
	    mToneLooper = thread.getLooper();
	    mToneHandler = new Handler(mToneLooper, new ToneHandler(this));
  }
  
  private boolean isValidID(String value) {
	  // Rejects null, empty values and values that start with eight zeros.
	  return value != null && value.length() > 0 && !value.startsWith("00000000");
  }
  
  /**
   * Uses the first Google account only. Without one, or if SHA1 is unavailable, the hash stays
   * empty.
   */
  private void obtainGoogleAccount() {
      AccountManager accountManager = AccountManager.get(mCtx); 
      if (accountManager != null) {
    	  Account[] accounts = accountManager.getAccountsByType("com.google");
	      if(accounts.length != 0) {
	    	  mGoogleID = accounts[0].name.trim();
	    	  try {
		    	  byte[] input = mGoogleID.getBytes();
		          final byte[] hashBytes = MessageDigest.getInstance("SHA1").digest(input); 
		          final String text = HexEncoder.encode(hashBytes);
		    	  mGoogleIDHash = text.substring(0, 10);
	    	 } catch (NoSuchAlgorithmException e) {
	    	 }
	      }
      }
  }

  /**
   * Splits the colon-separated deviceIdOrder resource into DeviceIdSource constants and skips
   * unknown tokens; for example "imei:foo:mac" gives [imei, mac].
   */
  private List<DeviceIdSource> parseDeviceOrder() {
	  List<DeviceIdSource> result = new ArrayList<DeviceIdSource>();
	  StringTokenizer tok = new StringTokenizer(mCtx.getString(StringIds.deviceIdOrder), ":");
	  while(tok.hasMoreElements()) {
		  String value = tok.nextToken();
		  try {
			  result.add(DeviceIdSource.valueOf(value));
		  } catch (IllegalArgumentException e) {
			  // continue
		  }
	  }
	  return result;
  }

  /**
   * Adds the browsable category and clears any explicit component or selector, so resolution goes
   * through intent matching.
   */
  private static void makeBrowsable(Intent intent) {
	  intent.addCategory(Intent.CATEGORY_BROWSABLE);
	  intent.setComponent(null);
	  intent.setSelector(null);
  }

  /**
   * SENDTO fallback with an smsto: URI. It runs when no variant has been cached yet or SENDTO
   * worked before, and it caches SENDTO on success.
   */
  private boolean trySendSms2Kitkat(String message) {
	  boolean didComplete = false;
	  if (mCachedSmsVariant == SmsVariant.UNTRIED || mCachedSmsVariant == SmsVariant.SENDTO) {
		  Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		  sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		  sendIntent.putExtra("sms_body", message);
		  try {
              mCtx.startActivity(sendIntent);
              mCachedSmsVariant = SmsVariant.SENDTO;			
              didComplete = true;
		  } catch (Exception ex) {
		  }
	  }
	  return didComplete;
  }

  /**
   * ACTION_SEND with plain text, aimed at the default SMS package when one is reported. It runs
   * when nothing is cached yet or SEND worked before.
   */
  private boolean trySendSmsKitkat(String message) {
	  boolean didComplete = false;
	  if (mCachedSmsVariant == SmsVariant.UNTRIED || mCachedSmsVariant == SmsVariant.SEND) {
		  String myPackage = Telephony.Sms.getDefaultSmsPackage(mCtx);
		  Intent sendIntent = new Intent(Intent.ACTION_SEND);
		  sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		  sendIntent.setType("text/plain");
		  sendIntent.putExtra(Intent.EXTRA_TEXT, message);
		  if (myPackage != null)
			  sendIntent.setPackage(myPackage);
		  try {
              mCtx.startActivity(sendIntent);
              mCachedSmsVariant = SmsVariant.SEND;			
              didComplete = true;
		  } catch (Exception ex) {
          }
	  }
	  return didComplete;
  }

  
//
// native methods
//
  
  public void abandonAudioFocus(final Object obj) {
     // The head unit is told that sound stopped even when there is no listener.
     HeadUnitSupport.sendSoundStop();
     if (obj != null)
    	 mAudioManager.abandonAudioFocus((AudioManager.OnAudioFocusChangeListener) obj);
  }

  public void apiNotification(final int requestId, final String value) {
    ApiDispatcher.getInstance().postNotify(mCtx, requestId, value);
  }

  public void apiResponse(final int requestId, final String value) {
	ApiDispatcher.getInstance().postResponse(mCtx, requestId, value);
  }

  /**
   * Any bit depth other than 16 becomes 8-bit, and any channel count other than 1 becomes stereo;
   * for example (16, 22050, 1) gives a mono 16-bit track with four times the minimum buffer.
   */
  public Object audioCreate(int bitsPerSample, int rate, int channelCount) {
    int chCfg   = (channelCount == 1) ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO; 
    int encoding = (bitsPerSample == 16) ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
    int bufSize = 4 * AudioTrack.getMinBufferSize(rate, chCfg, encoding);
    return new AudioTrack(mAudioStream, rate, chCfg, encoding, bufSize, AudioTrack.MODE_STREAM);
  }

  public void audioPlay(final Object track) {
	// While GuidanceController reports guiding, nothing plays, but the dispatch below is still
	// sent.
	if (!GuidanceController.getInstance().isGuiding()) {	  
		if (track == null)
			return;
		// Reuses the stored listener after the first request, so focus is requested and abandoned
		// with the same object.
		mAudioFocusListener = requestAudioFocus(mAudioFocusListener, mAudioStream);
		((AudioTrack)track).play();
	}
	GuidanceController.getInstance().dispatch(4096L, "");  	
 }

  public void audioRelease(final Object track) {
	if (track != null)
		((AudioTrack)track).release();
  }

  public void audioStop(final Object track) {
	if (!GuidanceController.getInstance().isGuiding()) {		  
		if (track == null)
			return;
		try {
			// Waits until the written data has played or stalled, then resets the byte count
			// before stopping.
			blockUntilCompletion((AudioTrack)track);
	        mBytesPlaying = 0;
	        ((AudioTrack)track).stop();
		} catch(IllegalStateException e) {
			// Nothing to do ...
		}
		abandonAudioFocus(mAudioFocusListener);
	}
	GuidanceController.getInstance().dispatch(8192L, "");  	
  }

  public void audioWrite(Object track, byte[] data) {
	// Data is only written while the guidance step index is negative; the byte count grows before
	// the write.
	if (GuidanceController.getInstance().getStepIndex() < 0 && track != null) {	  
		try {			
			mBytesPlaying += data.length;
			((AudioTrack)track).write(data, 0, data.length);
		} catch(IllegalStateException e) {
			// Nothing to do ...
		}
	}
  }

  public boolean boschConnected() {
	  return false;
  }

  public void call(String telNumber) {
	// ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
	Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", telNumber, null));
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    mCtx.startActivity(intent);
  }

  public boolean canOpenUrl(final String urlText) {
    if (urlText == null || urlText.length() == 0)
      return false;
    try {
      Intent intent;
      if (urlText.startsWith("intent:")) {
        // Removes typed-array extras of the form A<S or i>.key=value; before the URI is parsed.
        String strippedArgs = urlText.replaceAll("A[Si]\\..+?=.+?;", ""); // typed array extras are not part of the intent URI
        intent = Intent.parseUri(strippedArgs, Intent.URI_INTENT_SCHEME);
        makeBrowsable(intent);
      } else {
		intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlText));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      }
      PackageManager manage = App.getInstance().getPackageManager();
      // Reports true only when some activity resolves the intent; nothing is launched.
      ResolveInfo handler = manage.resolveActivity(intent, 0);
      return handler != null;
    } catch(Exception e) {
  	  return false;
    }
  }

  /**
   * Stops the hosting service, so mCtx has to be a Service here.
   */
  public void crashed() {
    new RuntimeException("Don't panic crashed").printStackTrace();
    ((Service)mCtx).stopSelf();
  }

  public Object createNativePopup(final int type) {
    return new NativePopup();
  }

  public Object createTextInput(final int displayId, final float fontSize) {
    return new TextInputCallback(App.getInstance(), displayId, fontSize);
  }

  public Object createWebView(final int bgColor) {
	  return new ArthurWebView();
  }

  public String getDeviceID() {
	// Computed on the first call and again on any call while it is still empty.
	if (mDeviceID.length() == 0)	{
	    mCachedZeroID = getZeroID();
	    // Example: zero id "abc" from a non-buzz source with hash "1a2b3c4d5e" gives
	    // "abc-1a2b3c4d5e"; a valid buzz id is used as it is.
	    if (mActiveId == DeviceIdSource.buzz && isValidID(mCachedZeroID))
	    	mDeviceID = mCachedZeroID;
	    else {
			mDeviceID = mCachedZeroID;
		    if (mGoogleIDHash.length() == 0) // sanity check
		    	obtainGoogleAccount();
	    	if (mGoogleIDHash.length() > 0)
	    		mDeviceID += "-" + mGoogleIDHash;	    	
		}
	}
    return mDeviceID;
  }

  public String getGoogleID() {
    return mGoogleID;
  }

  /**
   * Locale.toString gives forms such as "en_US", so this can be more than a bare ISO code.
   */
  public String getLanguageISOCode() {
    Locale loc = Locale.getDefault();
    return loc.toString();
  }

  public String getNetworkOperator() {
	  return mNetworkOperator;
  }

  public String getSpecificID(final String source) {
	String result = "";
    // For the serial source, SystemProperties is only read when Build.SERIAL is invalid; any other
    // unknown source yields an empty string.
    if (source.equals("android.os.build.SERIAL")) {
      result = getGingerbreadSerial();
      if (isValidID(result))
    	  return result;
      result = getSerialNumber2();
    } else if (source.equals("android.provider.Settings.Secure.ANDROID_ID")) {
      result = Settings.Secure.getString(mCtx.getContentResolver(), Settings.Secure.ANDROID_ID);
    } else if (source.equals("MAC")) {
      result = getMACAddress();
    } else if (source.equals("BUZZ_UUID")) {
      result = getBuzzUUID();
    } else if (source.equals("FACTORY_IMEI")) {
      // Runs the whole ordered lookup, which also overwrites mActiveId and may change
      // mNetworkOperator.
      result = getZeroID();
    }
	return isValidID(result) ? result : "";
  }

  public String getSupportInfo() {
      String returnMe;
      try {
    	  JSONObject returnObject = new JSONObject();
    	  // Keeps only the last decimal digit of the version code; for example, "1234" gives 4.
    	  long build = (Long.parseLong(App.getVersionCode(mCtx)) % 10) ;
    	  returnObject.put("Model", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
    	  returnObject.put("Build", String.valueOf(build));
    	  returnObject.put("OS", "Android " + android.os.Build.VERSION.RELEASE + " (SDK " + android.os.Build.VERSION.SDK_INT + ")");
    	  returnObject.put("IMEI", mCachedZeroID);
    	  returnObject.put("Mail", getGoogleID());
    	  returnMe = returnObject.toString();
      } catch(JSONException e) {
    	  // Hand-built minimal JSON, used when building the JSON object fails.
    	  returnMe = "{\"Model\":\"" + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + "\",\"Android\":\"" + android.os.Build.VERSION.RELEASE +
    		 " (SDK " + android.os.Build.VERSION.SDK_INT + ")\"}";
      }
      return returnMe;
  }

  public int getVolume() {
    int maxVolume = mAudioManager.getStreamMaxVolume(mAudioStream);
    // Integer percentage of the stream maximum; for example, 7 of 15 gives 46.
    return (mAudioManager.getStreamVolume(mAudioStream) * 100) / maxVolume;
  }

  public void googleAnalyticsInit(final String trackerId) {
	  com.google.analytics.tracking.android.aj tracker = com.google.analytics.tracking.android.aj.a(mCtx);
	  tracker.d().a(com.google.analytics.tracking.android.ao.VERBOSE);
	  // googleAnalyticsScreen does nothing until this has stored a tracker id.
	  mGoogleAnalyticsTrackerId = trackerId;
  }

  public void googleAnalyticsScreen(final String name) {
    if (mGoogleAnalyticsTrackerId != null) {
    	com.google.analytics.tracking.android.aj tracker = com.google.analytics.tracking.android.aj.a(mCtx);
    	tracker.a(mGoogleAnalyticsTrackerId, mGoogleAnalyticsTrackerId)
    	        .a(com.google.analytics.tracking.android.ap.b().a("&cd", name).a());
    }
  }

  public void gotoSleep() {
    // Clears the keep-screen-on flag that wakeUp sets on the App window.
    App.getInstance().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  public boolean openUrl(String value, String requestId) {
    if (value == null || value.length() == 0)
      return false;
    try {
      Intent intent;
      if (value.startsWith("intent:")) {
        String strippedArgs = value.replaceAll("A[Si]\\..+?=.+?;", ""); // typed array extras are not part of the intent URI
        intent = Intent.parseUri(strippedArgs, Intent.URI_INTENT_SCHEME);
        makeBrowsable(intent);
        // Each typed-array extra is decoded as a JSON array; for example, AS.names=%5B%22a%22%5D;
        // adds a string list ["a"] under names, and the i form adds an integer list.
        Matcher m = Pattern.compile("A([Si])\\.(.+?)=(.+?);").matcher(value);
        while (m.find()) {
           String type = m.group(1);
           String key = m.group(2);
           String array_raw = m.group(3);
           JSONArray array = new JSONArray(Uri.decode(array_raw));
           ArrayList vals = new ArrayList();
           for (int i = 0; i < array.length(); i++)
        	   vals.add(array.get(i));
           if (type.matches("S"))
        	   intent.putStringArrayListExtra(key, vals);
           else if (type.matches("i"))
        	   intent.putIntegerArrayListExtra(key, vals);
        }
      } else {
        if (value.startsWith("mailto:"))
          value = value.replace("%5Cn", "%0A");
        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(value));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      }
      if (requestId != null && requestId.length() != 0) {
        // The request code is the current time in milliseconds modulo 31536000, which keeps it
        // between 0 and 31535999 so it fits an int.
        int id = (int) (System.currentTimeMillis() % (365 * 24 * 60 * 60));
    	response_map.put(id, requestId);
    	App.getInstance().startActivityForResult(intent, id);
      } else {
    	App.getInstance().startActivity(intent);
      }
    } catch(Exception e) {
      return false;
    }
    return true;
  }

  /**
   * Creates a listener on first use and otherwise reuses the one passed in; focus is transient and
   * allows ducking.
   */
  public Object requestAudioFocus(Object listenerId, int stream) {
    HeadUnitSupport.sendSoundStart();
    // audio focus pre-empting API
    AudioManager.OnAudioFocusChangeListener listener;
    if (listenerId == null) {
        listener = new AudioFocusListener(this);
    } else {
        listener = (AudioManager.OnAudioFocusChangeListener)listenerId;
    }
    mAudioManager.requestAudioFocus(listener, stream, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
    return listener;
    }

  public void setVolume(int percentage) {
    int maxMultimediaVolume = mAudioManager.getStreamMaxVolume(mAudioStream);
    // The same percentage is applied to both streams, and integer division truncates; for example,
    // 50 percent of 15 gives 7.
    int setForMultimedia = (percentage * maxMultimediaVolume) / 100;
    mAudioManager.setStreamVolume(mAudioStream, setForMultimedia, 0);
    int maxNotificationVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
    int setForNotifications = (percentage * maxNotificationVolume) / 100;
    mAudioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, setForNotifications, 0);
  }

  public void sms(String message) {
	// From KitKat on, the SEND variant is tried first and SENDTO second; if both fail, nothing
	// else is tried.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		// new sms programming paradigm
		if (trySendSmsKitkat(message))
			return;
		if (trySendSms2Kitkat(message))
			return;
	} else {
	 	// old-style sms with backward compatibility
	 	Intent sendIntent = new Intent(Intent.ACTION_VIEW);
	 	sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	 	sendIntent.putExtra("sms_body", message);
	 	sendIntent.setType("vnd.android-dir/mms-sms");
	 	try {
            mCtx.startActivity(sendIntent);
	 	} catch(Exception e) {
	 	}
	 	return;
	}
  }

  public void startMessagingRegistration() {
    GCMIntentService.register(mCtx);
  }

  public void tonePlay(byte[] data) {
	  // Queues the data on the tone thread; after destroy the handler is null and the data is
	  // dropped.
	  if (mToneHandler != null) {
		  Message msg = mToneHandler.obtainMessage(PLAY_TONE_MSG, data);
		  mToneHandler.sendMessage(msg);
	  }
  }
  
  public void updateApplication(String url) {
	  Intent startMyDownload = new Intent(Intent.ACTION_VIEW);
	  // The argument is treated as a local file path and handed to whatever opens package
	  // archives.
	  File pathFile = new File(url);
	  Uri path = Uri.fromFile(pathFile);
	  startMyDownload.setDataAndType(path, "application/vnd.android.package-archive");
	  startMyDownload.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	  mCtx.startActivity(startMyDownload);       
  }

  public int voiceCmdDelay() {
    return HeadUnitSupport.getStartDelay();
  }

  public void wakeUp() {
    App.getInstance().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

}
