/*
 * Polls every 100 ms on the caller's Timer until both the MQTT client reports a connection and the
 * shared peripheral list has entries, then subscribes every topic of every peripheral and cancels
 * the timer. Each tick hands off to the Handler, which runs an AsyncTask so the subscribe calls
 * happen off the Handler's thread.
 */
package dm.beyond.beyondapp.services;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import dm.beyond.beyondapp.models.Peripheral;
import dm.beyond.beyondapp.models.PeripheralStructure;
import dm.beyond.beyondapp.services.mqtt.MqttClientConfigurator;
import dm.beyond.beyondapp.services.mqtt.MqttInterface;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PeripheralSubscriber {

    private Timer timer;
    private boolean isTopicSubscribed;
    private Context context;

    public PeripheralSubscriber(Timer timer, boolean isTopicSubscribed, Context context) {
        this.timer = timer;
        this.isTopicSubscribed = isTopicSubscribed;
        this.context = context;

    }

    /**
     * The Handler is bound to the calling thread, so this must be called on a thread that has a
     * Looper. Ticks run on the Timer thread and post here only to start the AsyncTask.
     */
    public void subscribeTopicsInBackground() {

        final Handler handler = new Handler();

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    // If peripheralList is null, size() throws and the catch below swallows it, so
                    // that tick does nothing.
                    if (!isTopicSubscribed && PeripheralStructure.getInstance().peripheralList.size() > 0) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                new subscribeOnTopic().execute();
                            }
                        });
                    }
                } catch (Exception ignored) {

                }
            }
        };

        // First tick runs at once, then every 100 ms, until subscribeTopics cancels the timer.
        timer.schedule(timerTask, 0, 100);
    }

    /**
     * Subscribes at QoS 0 through MqttInterface and skips peripherals whose topic list is null. It
     * then cancels the timer, which stops the polling; later cancel calls have no effect.
     */
    private void subscribeTopics() {

        MqttInterface mi = new MqttInterface(MqttClientConfigurator.getInstance(this.context).getClient());

        if (PeripheralStructure.getInstance().peripheralList != null)
            for (Peripheral peripheral : PeripheralStructure.getInstance().peripheralList) {
                List<String> topicsToSubscribe = peripheral.getTopicsToSubscribe();

                if (topicsToSubscribe == null)
                    continue;

                for (String topic : topicsToSubscribe) {
                    mi.subscribe(topic);
                }
            }
        timer.cancel();
    }

    /**
     * Subscribes only when the shared client is connected; otherwise it returns and a later tick
     * retries.
     */
    private class subscribeOnTopic extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                if (MqttClientConfigurator.getInstance(PeripheralSubscriber.this.context).isConnected())
                    PeripheralSubscriber.this.subscribeTopics();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
