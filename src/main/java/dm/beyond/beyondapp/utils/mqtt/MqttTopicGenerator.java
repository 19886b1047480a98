/*
 * Builds MQTT topic strings of the form place/d/device/code/name/suffix. It drops the device id's
 * last character, like MqttTopicHandler does for set and nfy topics.
 */
package dm.beyond.beyondapp.utils.mqtt;

public class MqttTopicGenerator {

    public static String set(String placeId, String deviceId, String code, String name) {
        return placeId + "/d/" + deviceId.substring(0,deviceId.length()-1) + "/" + code + "/" + name + "/set";
    }
    public static String notify(String placeId, String deviceId, String code, String name) {
        return placeId + "/d/" + deviceId.substring(0,deviceId.length()-1) + "/" + code + "/" + name + "/nfy";
    }

    /**
     * The "macro" literal fills the code slot. The topic ends in "force" when macroVerify is true,
     * otherwise "try".
     */
    public static String macro(String placeId, String deviceId, String macroPort, boolean macroVerify) {
        return placeId + "/d/" + deviceId.substring(0,deviceId.length()-1) + "/" + "macro" + "/" + macroPort + "/" + ((macroVerify) ? "force" : "try"  );
    }
}
