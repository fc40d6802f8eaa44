/*
 * Keeps app settings and the user profile in one private SharedPreferences file named by
 * API.PREF_NAME, opened once in the constructor. Every setter writes through a single shared
 * editor and commits synchronously before returning, while getters fall back to "", false or 0
 * when a key is absent. setProfileResponse copies fields of a profile JSON object into string keys
 * through setValueStringMulti, and checkRegister reads the stored device_reg_id.
 */
package helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import config.API;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TLStorage {

    private static String TAG = TLStorage.class.getSimpleName();
    // Shared Preferences
    SharedPreferences pref;

    // Editor for Shared preferences
    SharedPreferences.Editor editor;

    // Context
    Context _context;

    // Shared pref mode
    int PRIVATE_MODE = Context.MODE_PRIVATE;

    // Sharedpref file name
    private static final String PREF_NAME = API.PREF_NAME;

    // Constructor
    public TLStorage(Context context) {
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        // One editor is reused by all setters, so a commit also writes any edits still pending on
        // it.
        editor = pref.edit();
    }

    //Create String
    public void setValueString(String name, String value) {
        editor.putString(name, value);

        editor.commit();
        Log.d(TAG, name + ":" + value);
    }

    public void setValueStringMulti(HashMap<String, String> hashMap) {
        Iterator it = hashMap.entrySet().iterator();
        while (it.hasNext()){
            Map.Entry pair = (Map.Entry)it.next();

            editor.putString((String) pair.getKey(), (String) pair.getValue());
            // Values may hold credentials, so only the key is logged
            Log.d(TAG, (String) pair.getKey());
        }
        // Committing once after the loop stores every map entry in a single write.
        editor.commit();
    }

    /**
     * Check whether the device still needs to register
     */

    public boolean checkRegister() {

        // A missing key reads back as "", so an absent id and an empty stored id both count as
        // unregistered.
        boolean value = false;
        // No stored registration id means not registered yet
        if (getValueString("device_reg_id").isEmpty() == true) {


            value = true;

        }
        return value;
    }

    //Get String
    public String getValueString(String name) {
        return pref.getString(name, "");
    }

    //Create Boolean
    public void setValueBoolean(String name, Boolean value){
        editor.putBoolean(name, value);

        editor.commit();
        Log.d(TAG, name+":"+value);
    }

    //Get Boolean
    public Boolean getValueBoolean(String name) {
        Boolean bool = pref.getBoolean(name, false);
        Log.d(TAG, name+":"+bool);
        return bool;
    }

    //Clear storage
    public void clearStorageData() {
        // Uses a new editor and removes every key in the file, including profile fields and
        // device_reg_id.
        pref.edit().clear().commit();
    }

    //Profile
    public void setProfileResponse(final JSONObject response, String id)  {
        HashMap<String, String> profile = new HashMap<>();
        // getString throws on a missing field before setValueStringMulti runs, so nothing is
        // stored.
        try {
            profile.put("sap_id", id);
            profile.put("id", response.getString("id"));
            profile.put("name", response.getString("name"));
            profile.put("xmpp_id", response.getString("xmpp_id"));
            profile.put("xmpp_pass", response.getString("xmpp_pass"));
            // The JSON field profile_pic is stored under the key "image".
            profile.put("image", response.getString("profile_pic"));

            setValueStringMulti(profile);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //Create Long
    public void setValueLong(String name, Long value){
        editor.putLong(name, value);

        editor.commit();
    }

    //Get Long
    public Long getValueLong(String name) {
        // A missing key returns 0, boxed into a Long.
        return pref.getLong(name, 0);
    }
}
