/*
 * Builds place-scoped device topics ending in set, nfy or get, and parses the peripheral index
 * back out of such a topic. It also holds fixed topic strings for wifi and place setup.
 */
package dm.beyond.beyondapp.utils.mqtt;

public class MqttTopicHandler {

    // Topics use the device id without its last character
    public static String set(String placeId, String deviceId, String code, String name) {
        // An empty deviceId makes substring(0, -1) throw StringIndexOutOfBoundsException.
        return placeId + "/d/" + deviceId.substring(0,deviceId.length()-1) + "/" + code + "/" + name + "/set";
    }
    public static String notify(String placeId, String deviceId, String code, String name) {
        return placeId + "/d/" + deviceId.substring(0,deviceId.length()-1) + "/" + code + "/" + name + "/nfy";
    }
    public static String get(String placeId, String deviceId, String code, String name) {
        return placeId + "/d/" + deviceId.substring(0,deviceId.length()-1) + "/" + code + "/" + name + "/get";
    }

    /**
     * Reads the fifth segment, which is the name slot in topics built here, so "p/d/abc/7/3/set"
     * gives 3. A non-numeric segment throws NumberFormatException.
     */
    public static int getTopicIndexOfPeripheral(String topic) {
        String[] topicArray = topic.split("/");
        return Integer.parseInt(topicArray[4]);
    }


    /**
     * Each wifi question and answer pair shares one string, so the same topic serves both
     * directions.
     */
    public static String ANSWER_GET_WIFI = "c/q/wifi/get";
    public static String QUESTION_GET_WIFI = "c/q/wifi/get";

    public static String ANSWER_SCAN_WIFI = "c/q/wifi/scan";
    public static String QUESTION_SCAN_WIFI = "c/q/wifi/scan";

    public static String ANSWER_SET_WIFI = "c/q/wifi/set";
    public static String QUESTION_SET_WIFI = "c/q/wifi/set";

    public static String ANSWER_SET_PLACE_ID = "c/a/place_init/set";

}
