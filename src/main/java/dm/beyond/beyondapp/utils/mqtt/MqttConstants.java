/*
 * Shared MQTT settings: default QoS levels for publishing and subscribing, and broker URIs.
 */
package dm.beyond.beyondapp.utils.mqtt;

public class MqttConstants {

    public static final int defaultQos = 2;
    public static final int defaultSubscribeQos = 0;
    /**
     * The system property is read once, when the class initializes, with the literal as fallback.
     */
    public static final String hostModeClient = System.getProperty("beyond.mqtt.broker", "ssl://mqtt.smarthome.example");

    public static final String hostModeAp = System.getProperty("beyond.mqtt.ap", "tcp://192.168.33.1:1883");
    public static final String mqttPrefix = "MQTTManager-";
}
