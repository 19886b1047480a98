/*
 * Sends and subscribes to MQTT messages for one device. Each public method wraps the client from
 * the MqttClientConfigurator singleton in a new MqttInterface. It then builds a topic through
 * MqttTopicHandler, using the place id held by the PeripheralStructure singleton, and makes one
 * publish or subscribe call. The IR methods use a caller-chosen port. The product methods use a
 * fixed code and name.
 */
package dm.beyond.beyondapp.utils.mqtt;

import android.content.Context;

import dm.beyond.beyondapp.models.PeripheralStructure;
import dm.beyond.beyondapp.services.mqtt.MqttClientConfigurator;
import dm.beyond.beyondapp.services.mqtt.MqttInterface;

public class MqttCommunicatorUtils {

    public static void sendIRCommandToMqttForDevice(String payload, String deviceId, String port, boolean setMode, Context context) {
        MqttInterface mqttClient = new MqttInterface(MqttClientConfigurator.getInstance(context).getClient());
        // setMode selects code 7, otherwise 5. For deviceId "abc1", port "3" and place id "p",
        // this gives topic "p/d/abc/7/3/set".
        String topic = buildTopicForIrCommand(deviceId, port, "SET", String.valueOf((setMode) ? 7 : 5));
        mqttClient.publish(topic, payload);
    }

    /**
     * Only the exact action "SET" builds a set topic. Every other action, including "NOTIFY",
     * falls through to the nfy topic.
     */
    private static String buildTopicForIrCommand(String deviceId, String port, String action, String code) {
        if (action.equals("SET")) {
            return MqttTopicHandler.set(PeripheralStructure.getInstance().placeId, deviceId, code, port);
        } else {
            return MqttTopicHandler.notify(PeripheralStructure.getInstance().placeId,deviceId, code, port);
        }
    }

    public static void subscribeIrCommandForDevice(String deviceId, String port, boolean setMode, Context context) {
        MqttInterface mqttClient = new MqttInterface(MqttClientConfigurator.getInstance(context).getClient());
        // Subscribes to the nfy topic matching the set topic that sendIRCommandToMqttForDevice
        // publishes to for the same device, port and mode.
        String topic = buildTopicForIrCommand(deviceId, port, "NOTIFY", String.valueOf((setMode) ? 7 : 5));
        mqttClient.subscribe(topic);
    }

    public static void subscribeProductForDevice(String deviceId, Context context) {
        MqttInterface mqttClient = new MqttInterface(MqttClientConfigurator.getInstance(context).getClient());
        String topic = buildTopicForDevice(deviceId, "NOTIFY");
        mqttClient.subscribe(topic);
    }

    public static void getProductForDevice(String deviceId, Context context) {
        MqttInterface mqttClient = new MqttInterface(MqttClientConfigurator.getInstance(context).getClient());
        String topic = buildTopicForDevice(deviceId, "GET");
        // The get request is published with an empty payload.
        mqttClient.publish(topic, "");
    }

    /**
     * Device-level topics always use code "1" and name "2". Any action other than "SET" or "GET"
     * gives the nfy topic.
     */
    private static String buildTopicForDevice(String deviceId, String action) {
        if (action.equals("SET")) {
            return MqttTopicHandler.set(PeripheralStructure.getInstance().placeId, deviceId, "1", "2");
        } else if (action.equals("GET")) {
            return MqttTopicHandler.get(PeripheralStructure.getInstance().placeId, deviceId, "1", "2");
        } else {
            return MqttTopicHandler.notify(PeripheralStructure.getInstance().placeId, deviceId,"1","2");
        }
    }


}
