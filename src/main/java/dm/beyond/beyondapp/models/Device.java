/*
 * Maps a Parse "Device" record to typed getters and setters over its columns, so callers use
 * methods instead of raw keys. Most accessors pair on one column, but "installedAt" can be written
 * either as a String or as a Place object, and it is read back as a Place. getHexaBuic derives an
 * integer from the stored serial number through BuicHelper.getHexa.
 */
package dm.beyond.beyondapp.models;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

import dm.beyond.beyondapp.utils.BuicHelper;

@ParseClassName("Device")
public class Device extends ParseObject {

    public static final String DEVICE_BUIC_EXTRA = "device-buic-extra";
    /**
     * Product types are kept as numeric strings, so comparisons against them are text comparisons.
     */
    public static final String PRODUCT_TYPE_ONE = "1";
    public static final String PRODUCT_TYPE_POWER = "2";
    public static final String PRODUCT_TYPE_SOCKET = "3";
    public static final String PRODUCT_TYPE_DONGLE = "4";
    public static final String PRODUCT_TYPE_BLASTER = "5";


    public Device() {
    }

    public Place getInstalledAt() {
        return (Place) getParseObject("installedAt");
    }

    public void setInstalledAt(String installedAt) {
        put("installedAt", installedAt);
    }

    public String getModel() {
        return getString("model");
    }

    public void setModel(String model) {
        put("model", model);
    }

    public String getName() {
        return getString("name");
    }

    public void setName(String name) {
        put("name", name);
    }

    public ParseUser getOwner() {
        return getParseUser("owner");
    }

    public void setOwner(ParseUser owner) {
        put("owner", owner);
    }

    public String getSerialNumber() {
        return getString("serialNumber");
    }

    public void setSerialNumber(String serialNumber) {
        put("serialNumber", serialNumber);
    }

    public void setPlace(Place place) {
        // Writes a Place object into the same "installedAt" column that setInstalledAt fills with
        // a String; getInstalledAt reads the Place.
        put("installedAt", place);
    }

    public void setCurtainEnabled(boolean curtainEnabled) {
        put("curtainEnabled", curtainEnabled);
    }

    /**
     * Parse's getBoolean yields false when the column was never set, so an unset device reads as
     * curtain disabled.
     */
    public boolean getCurtainEnabled() {
        return getBoolean("curtainEnabled");
    }

    /**
     * Passes the serial number through unchanged, including null when the column is unset.
     */
    public int getHexaBuic() {
        return BuicHelper.getHexa(getSerialNumber());
    }
}
