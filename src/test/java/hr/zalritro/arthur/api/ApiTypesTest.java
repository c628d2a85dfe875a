/*
 * Robolectric tests of the API types: an Advice built from JSON must keep its fields and nested
 * route through a parcel, and GuidanceController must stay idle when fed text that is not JSON.
 */
package hr.zalritro.arthur.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiTypesTest {

    /**
     * Goes through writeParcelable and readParcelable, so the class name and CREATOR are used as a
     * receiver would use them; the position must be reset to 0 before reading back.
     */
    static Advice throughParcel(Advice advice) {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(advice, 0);
        parcel.setDataPosition(0);
        Advice copy = parcel.readParcelable(Advice.class.getClassLoader());
        parcel.recycle();
        return copy;
    }

    @Test
    public void adviceKeepsItsFieldsAndRouteThroughAParcel() throws Exception {
        JSONObject route = new JSONObject("{\"length\":1200,\"points\":[[45.8,15.9],[45.81,15.98]]}");
        Advice advice = Advice.fromJson(new JSONObject().put("advice_type", 7).put("is_destination", true)
                .put("blowup_radius", 30).put("entry_course", 90).put("dtg", 1500)
                .put("next_street_name", "Ilica").put("current_street_name", "undefined").put("route", route));

        Advice copy = throughParcel(advice);
        assertEquals(7, copy.adviceType);
        assertEquals(true, copy.destination);
        assertEquals(false, copy.viaPoint);
        assertEquals(30, copy.blowupRadius);
        assertEquals(90, copy.entryCourse);
        assertEquals(1500, copy.distanceToGo);
        assertEquals("Ilica", copy.nextStreetName);
        // The input held "undefined" here, so the expected empty string shows that fromJson maps
        // that value to "".
        assertEquals("", copy.currentStreetName);
        assertEquals(route.toString(), copy.route.json);

        assertNull(throughParcel(Advice.fromJson(new JSONObject())).route);
    }

    @Test
    public void guidanceIgnoresMalformedNotifications() {
        GuidanceController guidance = GuidanceController.getInstance();
        // Each of these notification types gets the same broken text, and none of them may start
        // guidance or set a step.
        for (long type : new long[] {1, 2, 4, 8}) {
            guidance.dispatch(type, "{not json");
        }
        assertEquals(false, guidance.isGuiding());
        assertEquals(-1, guidance.getStepIndex());
    }
}
