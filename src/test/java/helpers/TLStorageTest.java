/*
 * Checks that TLStorage keeps values between instances on one application. A string, boolean, long
 * and a map of strings written through one instance are read back by a new one. checkRegister is
 * true on empty storage and false once values are set; clearStorageData returns it to true and
 * resets the boolean. setProfileResponse must store nothing until the JSON holds every profile
 * field.
 */
package helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TLStorageTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void valuesOfEachKindSurviveUntilCleared() {
        TLStorage sto = new TLStorage(app);
        assertTrue(sto.checkRegister());
        sto.setValueString("device_reg_id", "r1");
        sto.setValueBoolean("dark", true);
        sto.setValueLong("opened", 5L);
        sto.setValueStringMulti(new HashMap<>(Map.of("x", "1", "y", "2")));

        TLStorage again = new TLStorage(app);
        assertFalse(again.checkRegister());
        assertTrue(again.getValueBoolean("dark"));
        assertEquals(5L, (long) again.getValueLong("opened"));
        // Joined so one assertion covers both keys of the multi-value write.
        assertEquals("1" + "2", again.getValueString("x") + again.getValueString("y"));

        again.clearStorageData();
        assertTrue(new TLStorage(app).checkRegister());
        // A cleared boolean reads as false, its default.
        assertFalse(new TLStorage(app).getValueBoolean("dark"));
    }

    @Test
    public void profileIsStoredOnlyWhenTheResponseIsWhole() throws Exception {
        TLStorage sto = new TLStorage(app);
        JSONObject partial = new JSONObject("{\"id\":\"9\",\"name\":\"Ann\"}");
        sto.setProfileResponse(partial, "s1");
        // xmpp_id, xmpp_pass and profile_pic are missing, so nothing is stored and name still
        // reads as empty.
        assertEquals("", sto.getValueString("name"));

        partial.put("xmpp_id", "ann@x").put("xmpp_pass", "pw").put("profile_pic", "ann.png");
        sto.setProfileResponse(partial, "s1");
        // sap_id comes from the second argument, not the JSON, and profile_pic is stored under
        // "image".
        assertEquals("s1 9 Ann ann@x pw ann.png", String.join(" ", sto.getValueString("sap_id"), sto.getValueString("id"),
                sto.getValueString("name"), sto.getValueString("xmpp_id"), sto.getValueString("xmpp_pass"), sto.getValueString("image")));
    }
}
