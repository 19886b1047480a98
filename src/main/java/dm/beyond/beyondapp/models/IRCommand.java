/*
 * Wraps a Parse "IRCommand" record that describes one remote-control command: its code and code
 * set, plus optional function, icon, mode, temperature, power, fan and RF fields. getAssetName
 * derives an underscore-joined resource name from the icon, falling back to the function text.
 * saveInBackground adapts Parse's SaveCallback to the IRCommandListener interface. The FAN enum
 * supplies the string codes for fan speeds that setFan stores.
 */
package dm.beyond.beyondapp.models;

import android.util.Log;

import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.io.Serializable;

@ParseClassName("IRCommand")
public class IRCommand extends ParseObject implements Serializable {

    private static final String TAG = "IRCommand";

    public interface IRCommandListener {
        void onParseSaveSuccess();

        void onParseSaveError(String errorMessage);
    }

    public String getCode() {
        return getString("code");
    }

    public void setCode(String code) {
        put("code", code);
    }

    public String getCodeSet() {
        return getString("codeSet");
    }

    public void setCodeSet(String codeSet) {
        put("codeSet", codeSet);
    }

    /**
     * The catch turns an IllegalStateException from getString into an empty string. Callers such
     * as getAssetName then see "" instead of an exception when the field cannot be read.
     */
    public String getFunction() {
        try {
            return getString("function");
        } catch (IllegalStateException e) {
            return "";
        }
    }

    public void setFunction(String function) {
        put("function", function);
    }

    public String getIcon() {
        try {
            return getString("icon");
        } catch (IllegalStateException e) {
            return "";
        }
    }

    public void setIcon(String icon) {
        put("icon", icon);
    }

    public String getMode() {
        return getString("mode");
    }

    public void setMode(String mode) {
        put("mode", mode);
    }

    public String getTemperature() {
        return getString("temperature");
    }

    public void setTemperature(String temperature) {
        put("temperature", temperature);
    }

    public String getPower() {
        return getString("power");
    }

    public void setPower(String power) {
        put("power", power);
    }

    public String getFan() {
        return getString("fan");
    }

    public void setFan(String fan) {
        put("fan", fan);
    }

    /**
     * Worked example: icon "power on" gives "power_on". A null or empty icon with function "vol
     * up" gives "vol_up". When both are empty the result is "void". Only spaces are replaced;
     * other characters pass through unchanged.
     */
    public String getAssetName() {
        String assetName = "void";

        if (getIcon() != null && !getIcon().isEmpty())
            assetName = getIcon().replace(" ", "_");
        else if (getFunction() != null && !getFunction().isEmpty())
            assetName = getFunction().replace(" ", "_");

        return assetName;
    }

    public void setRF(Boolean rf) {
        put("rf", rf);
    }

    public boolean getRF() {
        return getBoolean("rf");
    }

    /**
     * The listener must be non-null, because it is called on both outcomes. The log line uses the
     * localized message, while the listener receives e.getMessage().
     */
    public void saveInBackground(final IRCommandListener listener) {
        saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    Log.d(TAG, "Parse save failed: " + e.getLocalizedMessage());
                    listener.onParseSaveError(e.getMessage());
                } else {
                    listener.onParseSaveSuccess();
                }
            }
        });
    }

    /**
     * Each constant carries the code string meant for setFan. For example, FAN_MID.fan() returns
     * "2". The value field is public and not final.
     */
    public enum FAN {
        FAN_AUTO("0"),
        FAN_HI("1"),
        FAN_MID("2"),
        FAN_LOW("3");

        public String fan() {
            return value;
        }

        public String value;

        FAN(String fan) {
            value = fan;
        }
    }
}
