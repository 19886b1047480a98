/*
 * Thin wrapper that sends subscribe, unsubscribe and publish on a given client through one method.
 * It logs each action, and logs MqttExceptions instead of throwing them.
 */
package dm.beyond.beyondapp.services.mqtt;

import android.util.Log;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;

public class MqttInterface {

    private final String TAG = "Mqtt";
    MqttAndroidClient client;

    /**
     * The string of each constant is used only in the debug log text.
     */
    public enum ActionsEnum {
        SUBSCRIBE("subscribe"),
        UNSUBSCRIBE("unsubscribe"),
        PUBLISH("publish");

        private final String actionType;

        ActionsEnum(String actionType) {
            this.actionType = actionType;
        }

        public String actionType() {
            return this.actionType;
        }
    }

    public MqttInterface(MqttAndroidClient client) {
        this.client = client;
    }

    public void subscribe(String topic) {
        mqttAction(topic, null, ActionsEnum.SUBSCRIBE);
    }

    public void unsubscribe(String topic) {
        mqttAction(topic, null, ActionsEnum.UNSUBSCRIBE);
    }

    public void publish(String topic, String value) {
        mqttAction(topic, value, ActionsEnum.PUBLISH);
    }

    /**
     * Subscribes at QoS 0 and publishes at QoS 2 without retain. For PUBLISH, value must be
     * non-null, because the NullPointerException from getBytes is not caught.
     */
    public void mqttAction(String topic, String value, ActionsEnum act) {

        Log.d(TAG, act.actionType() + " " + topic + ": " + value);

        try {
            switch (act) {
                case SUBSCRIBE:
                    client.subscribe(topic, 0);
                    break;
                case UNSUBSCRIBE:
                    client.unsubscribe(topic);
                    break;
                case PUBLISH:
                    client.publish(topic, value.getBytes(), 2, false);
                    break;
            }
        } catch (MqttSecurityException e) {
            Log.e("token", "Failed to " + act + " a messged from the client with the handle " + client.getClientId(), e);
        } catch (MqttException e) {
            Log.e("token", "Failed to " + act + " a messged from the client with the handle " + client.getClientId(), e);
        }
    }
}
