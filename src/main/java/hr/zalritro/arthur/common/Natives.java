/*
 * Declares the Java side of a native library. Every method is static native and has its body in
 * compiled code, so calling one before that library is loaded throws UnsatisfiedLinkError. Most
 * entries are package-private and called from this package, such as setMessagingDeviceToken from
 * GCMIntentService. Only six are public: initBilling, setPaymentResult, setLocation, setGpsStatus,
 * setInfoResult and finishRestore.
 */
package hr.zalritro.arthur.common;

public class Natives {
	static native int paintFrame(long id, Object frameBuffer);
	static native int init(String dataDir, String externalPath, String libPath);
	static native int activateState();
	static native int backgroundFrame();
	static native int processInputs();
	static native boolean prepareFrame(long id);
	static native int background(boolean inBackground);
    static native void dispatchState(long id, short newState, byte[] data, int size);
    static native void initWrapper(Object obj);
	static native void clearWrapper();
    static native void exit();
    static native void createResources(long id, int dpi);
    static native void clearResources(long ID);
    static native void initHttpWrapper(Object httpWrapper);
    static native void processRequest(String request, String extra, long requestId);
    static native void touchEvent(long id, int count, long[] ids, int[] xs, int[] ys, int downMask);
    static native boolean key(long id, int keyCode, int metaState, boolean down);
    static native void sizeChanged(long id, int width, int height, int dpi);
    static native void forceSoftwareRendering(boolean enable);
    static native boolean isSoftwareRenderingForced();
    static native boolean allowScreenChange();
    static native void setNetworkState(int state);
    static native boolean webViewCheckUrl(String url, long handle);
	/**
	 * GCMIntentService passes status 0 with a registration id, -1 and -2 with a reason text, -3
	 * with a received id and -4 with a message id.
	 */
	static native void setMessagingDeviceToken(int status, String token);
	static native boolean initialized();
	static native void endSatellites();
	static native void startSatellites(int count);
	static native void satelliteData(boolean usedInFix, float elevation, float azimuth, int prn, float snr);
	static native void setBatteryLevel(int batteryLevel);
	
    public static native void initBilling(Object billing);
    static public native void setPaymentResult(boolean success, String orderId, String productId, String purchaseToken, String developerPayload);

    static public native void setLocation(double lon, double lat, long time, float speed, float course, float accuracy, double altitude, float heading);
    static public native void setGpsStatus(boolean enabled);
    public static native void setInfoResult(boolean userRejection, String firstName, String lastName, String password, String phoneNumber, double price, String currency);
    public static native void finishRestore();

    native static long createWindow(int type, int width, int height, int dpi, int screenPlacement);
    native static void invalidate(long s);
    native static void destroyWindow(long s); 
}
