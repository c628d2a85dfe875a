package hr.zalritro.arthur.common;

public class Natives {
	static native int paintFrame(long id, Object o);
	static native int init(String sResDir, String sDocRoot, String sLang);
	static native int activateState();
	static native int backgroundFrame();
	static native int processInputs();
	static native boolean prepareFrame(long id);
	static native int background(boolean focusChanged);
    static native void dispatchState(long id, short newState, byte[] data, int size);
    static native void initWrapper(Object obj);
	static native void clearWrapper();
    static native void exit();
    static native void createResources(long ID, int orientation);
    static native void clearResources(long ID);
    static native void initHttpWrapper(Object httpWrapper);
    static native void processRequest(String httpRequestId, String httpRequest, long dpApp);
    static native void touchEvent(long id, int type, long[] ids, int[] xs, int[] ys, int size);
    static native boolean key(long id, int extra_id, int keycode, boolean didKeyEvent);
    static native void sizeChanged(long id, int width, int height, int scale);
    static native void forceSoftwareRendering(boolean enable);
    static native boolean isSoftwareRenderingForced();
    static native boolean allowScreenChange();
    static native void setNetworkState(int state);
    static native boolean webViewCheckUrl(String url, long data);
	static native void setMessagingDeviceToken(int status, String token);
	static native boolean initialized();
	static native void endSatellites();
	static native void startSatellites(int mode);
	static native void satelliteData(boolean fix, float lat, float lon, int movement, float speed);
	static native void setBatteryLevel(int batteryLevel);
	
    public static native void initBilling(Object billing);
    static public native void setPaymentResult(boolean success, String orderId, String productId, String purchaseToken, String developerPayload);

    static public native void setLocation(double lat, double lon, long time, float speed, float course, float accuracy, double horizontalAccuracy, float verticalAccuracy);
    static public native void setGpsStatus(boolean disabled);
    public static native void setInfoResult(boolean userRejection, String firstName, String lastName, String password, String phoneNumber, double price, String currency);
    public static native void finishRestore();

    native static long createWindow(int ix, int y, int width, int height, int screenPlacement);
    native static void invalidate(long s);
    native static void destroyWindow(long s); 
}
