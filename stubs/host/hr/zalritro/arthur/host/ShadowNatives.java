/*
 * Each entry point below passes its arguments to record, which stores them as one Call under the
 * class lock; tests read the log through calls(), which gives a copy of the list, or through
 * calls(name), which gives only the argument arrays of matching calls. Array arguments are copied
 * when they are recorded, so a caller that reuses its buffers does not change what was logged.
 * dispatchState keeps only the first size bytes of data, and paintFrame logs the frame buffer's
 * class name instead of the buffer.
 */
package hr.zalritro.arthur.host;

import hr.zalritro.arthur.common.Natives;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine (libArthur), which is not here: a Robolectric shadow of
 * Natives. It answers so that the Java side proceeds (init succeeds; initialized() is true from
 * the first frame, processInputs, on; each createWindow gives a new handle; frames are prepared;
 * the app is not asked to stop unless a test sets processInputs' answer) and keeps every call it
 * received, in order, with its arguments.
 */
@Implements(Natives.class)
public class ShadowNatives {

    /** One call the engine received. */
    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString() {
            StringBuilder b = new StringBuilder(name).append('(');
            for (int i = 0; i < args.length; i++) {
                Object arg = args[i];
                b.append(i == 0 ? "" : ", ");
                b.append(arg != null && arg.getClass().isArray() ? arrayText(arg) : String.valueOf(arg));
            }
            return b.append(')').toString();
        }
    }

    private static final List<Call> calls = new ArrayList<Call>();
    private static boolean initialized = false;
    private static long lastWindow = 0;
    /** What processInputs answers; 0 unless a test sets another. */
    public static int inputsAnswer = 0;

    /** Forgets every call and the engine's state, as a fresh process would. */
    public static synchronized void reset() {
        calls.clear();
        initialized = false;
        inputsAnswer = 0;
    }

    public static synchronized List<Call> calls() {
        return new ArrayList<Call>(calls);
    }

    /** The arguments of each call of the given name, in order. */
    public static synchronized List<Object[]> calls(String name) {
        List<Object[]> result = new ArrayList<Object[]>();
        for (Call call : calls) {
            if (call.name.equals(name)) {
                result.add(call.args);
            }
        }
        return result;
    }

    private static synchronized void record(String name, Object... args) {
        Object[] kept = args.clone();
        for (int i = 0; i < kept.length; i++) {
            if (kept[i] != null && kept[i].getClass().isArray()) {
                kept[i] = copyArray(kept[i]);
            }
        }
        calls.add(new Call(name, kept));
    }

    private static Object copyArray(Object array) {
        int length = Array.getLength(array);
        Object copy = Array.newInstance(array.getClass().getComponentType(), length);
        System.arraycopy(array, 0, copy, 0, length);
        return copy;
    }

    private static String arrayText(Object array) {
        List<Object> items = new ArrayList<Object>();
        for (int i = 0; i < Math.min(Array.getLength(array), 8); i++) {
            items.add(Array.get(array, i));
        }
        return items.toString() + (Array.getLength(array) > 8 ? "..." : "");
    }

    @Implementation protected static int paintFrame(long id, Object frameBuffer) { record("paintFrame", id, frameBuffer == null ? null : frameBuffer.getClass().getSimpleName()); return 0; }
    @Implementation protected static int init(String dataDir, String externalPath, String libPath) {
        record("init", dataDir, externalPath, libPath);
        return 0;
    }
    @Implementation protected static int activateState() { record("activateState"); return 0; }
    @Implementation protected static int backgroundFrame() { record("backgroundFrame"); return -1; }
    @Implementation protected static synchronized int processInputs() { record("processInputs"); initialized = true; return inputsAnswer; }
    @Implementation protected static boolean prepareFrame(long id) { record("prepareFrame", id); return true; }
    @Implementation protected static int background(boolean inBackground) { record("background", inBackground); return 0; }
    @Implementation protected static void dispatchState(long id, short newState, byte[] data, int size) {
        record("dispatchState", id, newState, data == null ? null : Arrays.copyOf(data, size), size);
    }
    @Implementation protected static void initWrapper(Object obj) { record("initWrapper", obj); }
    @Implementation protected static void clearWrapper() { record("clearWrapper"); }
    @Implementation protected static void exit() { record("exit"); initialized = false; }
    @Implementation protected static void createResources(long id, int dpi) { record("createResources", id, dpi); }
    @Implementation protected static void clearResources(long id) { record("clearResources", id); }
    @Implementation protected static void initHttpWrapper(Object httpWrapper) { record("initHttpWrapper", httpWrapper); }
    @Implementation protected static void processRequest(String request, String extra, long requestId) { record("processRequest", request, extra, requestId); }
    @Implementation protected static void touchEvent(long id, int count, long[] ids, int[] xs, int[] ys, int downMask) { record("touchEvent", id, count, ids, xs, ys, downMask); }
    @Implementation protected static boolean key(long id, int keyCode, int metaState, boolean down) { record("key", id, keyCode, metaState, down); return true; }
    @Implementation protected static void sizeChanged(long id, int width, int height, int dpi) { record("sizeChanged", id, width, height, dpi); }
    @Implementation protected static void forceSoftwareRendering(boolean enable) { record("forceSoftwareRendering", enable); }
    @Implementation protected static boolean isSoftwareRenderingForced() { record("isSoftwareRenderingForced"); return false; }
    @Implementation protected static boolean allowScreenChange() { record("allowScreenChange"); return true; }
    @Implementation protected static void setNetworkState(int state) { record("setNetworkState", state); }
    @Implementation protected static boolean webViewCheckUrl(String url, long handle) { record("webViewCheckUrl", url, handle); return true; }
    @Implementation protected static void setMessagingDeviceToken(int status, String token) { record("setMessagingDeviceToken", status, token); }
    @Implementation protected static synchronized boolean initialized() { record("initialized"); return initialized; }
    @Implementation protected static void endSatellites() { record("endSatellites"); }
    @Implementation protected static void startSatellites(int count) { record("startSatellites", count); }
    @Implementation protected static void satelliteData(boolean usedInFix, float elevation, float azimuth, int prn, float snr) { record("satelliteData", usedInFix, elevation, azimuth, prn, snr); }
    @Implementation protected static void setBatteryLevel(int batteryLevel) { record("setBatteryLevel", batteryLevel); }
    @Implementation protected static void initBilling(Object billing) { record("initBilling", billing); }
    @Implementation protected static void setPaymentResult(boolean success, String orderId, String productId, String token, String payload) {
        record("setPaymentResult", success, orderId, productId, token, payload);
    }
    @Implementation protected static void setLocation(double lon, double lat, long time, float speed, float course, float accuracy, double altitude, float heading) {
        record("setLocation", lon, lat, time, speed, course, accuracy, altitude, heading);
    }
    @Implementation protected static void setGpsStatus(boolean enabled) { record("setGpsStatus", enabled); }
    @Implementation protected static void setInfoResult(boolean result, String a, String b, String c, String d, double price, String currency) {
        record("setInfoResult", result, a, b, c, d, price, currency);
    }
    @Implementation protected static void finishRestore() { record("finishRestore"); }
    @Implementation protected static synchronized long createWindow(int type, int width, int height, int dpi, int screenPlacement) {
        record("createWindow", type, width, height, dpi, screenPlacement);
        return ++lastWindow;
    }
    @Implementation protected static void invalidate(long s) { record("invalidate", s); }
    @Implementation protected static void destroyWindow(long s) { record("destroyWindow", s); }
}
