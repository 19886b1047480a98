/*
 * Represents a Parse "IRPeripheral": an IR- or RF-controlled appliance with a brand, a type, an
 * owner, an RF flag and a JSON array of code-set names. getCurtainType maps RF brands to numeric
 * device type codes. createDefaultIRPeripheral builds a non-RF "Custom" peripheral for the current
 * user and saves it twice. The first save obtains an objectId, the second stores a code set named
 * after that id, and the callback fires only after the second save succeeds.
 */
package dm.beyond.beyondapp.models;

import android.util.Log;

import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.Serializable;

import org.json.JSONArray;

@ParseClassName("IRPeripheral")
public class IRPeripheral extends ParseObject implements Serializable {

    public static final String LEARN_COMMAND_NOTIFY_CAPABILITY = "3";
    public static final String SEND_COMMAND_CAPABILITY = "2";
    public static final String LEARN_COMMAND_START_CAPABILITY = "6";

    public static final String EXTRA_IR_PERIPHERAL = "extra-ir-peripheral";
    private static final String TAG = "IRPeripheral";

    public interface ParseCallback {
        void onDefaultPeripheralCreated(IRPeripheral customIRPeripheral);
    }


    public void setBrand(String brand) {
        put("brand", brand);
    }

    public String getBrand() {
        return getString("brand");
    }

    // Device type code: 7 for non-RF/unknown brands, 8-10 for known RF curtain brands
    public Number getCurtainType() {
        // Non-RF peripherals return 7 before the brand is read. For RF peripherals the brand match
        // ignores case: "Somfy" gives 8, and an unknown brand gives 7. The RF path needs a
        // non-null brand, because toLowerCase is called on it directly.
        if (!getRf())
            return 7;
        switch (getBrand().toLowerCase()) {
            case "somfy":
                return 8;
            case "dooya":
                return 9;
            case "tube":
                return 10;
            default:
                return 7;
        }
    }

    public void setOwner(ParseUser owner) {
        put("owner", owner);
    }

    public ParseUser getOwner() {
        return getParseUser("owner");
    }

    public void setRf(boolean rf) {
        put("rf", rf);
    }

    public boolean getRf() {
        return getBoolean("rf");
    }

    public void setType(String type) {
        put("type", type);
    }

    public String getType() {
        return getString("type");
    }


    public void setCodeSets(JSONArray codeSets) {
        put("codeSets", codeSets);
    }

    public JSONArray getCodeSets() {
        return getJSONArray("codeSets");
    }


    public static void createDefaultIRPeripheral(final String brand, final ParseCallback callback) {
        // The objectId is unknown until this first save completes, so the code set cannot be set
        // here.
        final IRPeripheral customIRPeripheral = new IRPeripheral();
        customIRPeripheral.setRf(false);
        customIRPeripheral.setBrand(brand);
        customIRPeripheral.setOwner(ParseUser.getCurrentUser());
        customIRPeripheral.setType("Custom");
        customIRPeripheral.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // A failed first save is only logged; the callback is never called in this case.
                if (e != null) {
                    Log.d(TAG, "Unable to create custom control: " + e.getLocalizedMessage());
                } else {
                    // The code-set name embeds the objectId. If no id came back, this branch logs
                    // and stops, and the callback never fires.
                    if (customIRPeripheral.getObjectId() == null || customIRPeripheral.getObjectId().isEmpty()) {
                        Log.d(TAG, "Custom IR Peripheral created but with null object id");
                    } else {
                        saveDefaultCustomCodeSet(customIRPeripheral, callback);
                    }
                }
            }
        });
    }

    private static void saveDefaultCustomCodeSet(final IRPeripheral customIRPeripheral, final ParseCallback callback) {
        JSONArray codeArray = new JSONArray();
        // Worked example: an objectId of "abc123" stores ["custom_abc123"] in the codeSets column.
        codeArray.put("custom_" + customIRPeripheral.getObjectId());
        customIRPeripheral.setCodeSets(codeArray);
        customIRPeripheral.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // Only success reaches the callback. A failed second save prints a stack trace,
                // and the caller gets no notice.
                if (e == null) {
                    callback.onDefaultPeripheralCreated(customIRPeripheral);
                } else {
                    e.printStackTrace();
                }
            }
        });
    }
}
