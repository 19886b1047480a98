/*
 * Looks up a serial number in Parse's Device class and reports one of the BUIC_* codes to
 * buicManagerListener, which must be set before verifyBuic. verifyBuic checks the model first and
 * then the owner. A socketBlaster lookup that finds a non-Blaster device moves on to an MQTT
 * check, which waits up to 15 seconds for a local broadcast handled by the receiver. waitingTimer
 * and deviceBeingTested are shared by that check and the receiver, so a second check started
 * before the first ends replaces both.
 */
package dm.beyond.beyondapp.parse;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import dm.beyond.beyondapp.models.Device;
import dm.beyond.beyondapp.models.PeripheralStructure;
import dm.beyond.beyondapp.utils.mqtt.MqttCommunicatorUtils;
import dm.beyond.beyondapp.utils.mqtt.MqttTopicHandler;

import java.util.Timer;
import java.util.TimerTask;

public class BuicManager {


    /**
     * The device argument is null for NOT_FOUND and DIFFERENT_OWNER, and set for every other code.
     */
    public static final int BUIC_VALID = 0;
    public static final int BUIC_NOT_FOUND = 1;
    public static final int BUIC_DIFFERENT_OWNER = 2;
    public static final int BUIC_DIFFERENT_DEVICE = 3;
    public static final int BUIC_UNABLE_TO_LEARN = 4;

    public interface BuicManagerListener {
        public Void onBuicStatusResult(int responseCode, Device device);
    }

    public BuicManagerListener buicManagerListener;

    /**
     * The literal "MINI" skips the query and reports a locally built device at once, on the
     * caller's thread. For any other serial, the first matching Device is fetched with its owner
     * included; an error or no match gives NOT_FOUND.
     */
    public void verifyBuic(final String serialNumber, final String openedFrom, final Activity activity) {

        if (serialNumber.equals("MINI")){
            Device device  = new Device();
            device.setModel("Mini");
            device.setSerialNumber("AMINIA");
            buicManagerListener.onBuicStatusResult(BUIC_VALID, device);
            return;
        }

        ParseQuery query = ParseQuery.getQuery(Device.class);
        query.whereEqualTo("serialNumber", serialNumber);
        query.include("owner");
        query.getFirstInBackground(new GetCallback<Device>() {
            @Override
            public void done(Device device, ParseException e) {
                if (e == null && device != null) {

                    // The model is checked before ownership, so a wrong-model device owned by
                    // someone else reports DIFFERENT_DEVICE.
                    if (!isDeviceTypeCorrect(device.getModel(), openedFrom)) {
                        buicManagerListener.onBuicStatusResult(BUIC_DIFFERENT_DEVICE, device);
                        return;
                    }
                    // fetchIfNeeded may block on the network. Any exception here, including one
                    // from a missing current user, ends as NOT_FOUND. A device with no owner, or
                    // an owner with no username, passes.
                    try {
                        if (device.getOwner() != null) {
                            String owner = device.getOwner().fetchIfNeeded().getUsername();
                            String user = ParseUser.getCurrentUser().fetchIfNeeded().getUsername();

                            if (owner != null && !owner.equals(user)) {
                                buicManagerListener.onBuicStatusResult(BUIC_DIFFERENT_OWNER, null);
                                return;
                            }
                        }
                    } catch (Exception E) {
                        E.printStackTrace();
                        buicManagerListener.onBuicStatusResult(BUIC_NOT_FOUND, null);
                        return;
                    }

                    // Under socketBlaster a Blaster is valid at once, while a Socket needs the
                    // live check.
                    if (openedFrom.equals("socketBlaster") && !device.getModel().equals("Blaster")) {
                        verifySocketHasOneConnected(device, activity);

                    } else {
                        buicManagerListener.onBuicStatusResult(BUIC_VALID, device);
                    }

                } else {
                    buicManagerListener.onBuicStatusResult(BUIC_NOT_FOUND, null);
                }
            }
        });
    }

    /**
     * Returns true on an exact match, or when openedFrom names a group that contains the model.
     * For example, "onePower" accepts One or Power, and "Socket" accepts itself plus Triac, Relay,
     * Blaster, Blinds and Mini.
     */
    private static boolean isDeviceTypeCorrect(String deviceType, String openedFrom) {
        if (deviceType.equals(openedFrom))
            return true;
        if (openedFrom.equals("onePower")&&(deviceType.equals("One")||deviceType.equals("Power")))
            return true;
        if (openedFrom.equals("socketBlaster")&&(deviceType.equals("Socket")||deviceType.equals("Blaster")))
            return true;
        if (openedFrom.equals("Socket")&&(deviceType.equals("Triac")||deviceType.equals("Relay")||deviceType.equals("Blaster")||deviceType.equals("Blinds")||deviceType.equals("Mini")))
            return true;
        if (openedFrom.equals("oneMini")&&(deviceType.equals("One")||deviceType.equals("Mini")))
            return true;
        return false;
    }

    private Timer waitingTimer;
    private Device deviceBeingTested;
    /**
     * Subscribes and registers the receiver before requesting the product, so a quick reply is not
     * missed. After 15000 ms the task reports UNABLE_TO_LEARN on the UI thread and unregisters the
     * receiver, unless a "1" answer cancelled it first.
     */
    private void verifySocketHasOneConnected(final Device device, final Activity activity) {

        MqttCommunicatorUtils.subscribeProductForDevice(device.getSerialNumber(), activity);

        deviceBeingTested = device;
        final VerifySocketHasOneConnectedReceiver mReceiver = new VerifySocketHasOneConnectedReceiver();
        String topic = MqttTopicHandler.notify(PeripheralStructure.getInstance().placeId, device.getSerialNumber(), "1", "2");
        LocalBroadcastManager.getInstance(activity).registerReceiver(mReceiver, new IntentFilter(topic));

        TimerTask waitingTask = new TimerTask() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        buicManagerListener.onBuicStatusResult(BUIC_UNABLE_TO_LEARN, device);
                        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mReceiver);
                    }
                });
            }
        };
        waitingTimer = new Timer();
        waitingTimer.schedule(waitingTask, 15000);

        MqttCommunicatorUtils.getProductForDevice(device.getSerialNumber(), activity);

    }

    /**
     * Ignores broadcasts with no "value" extra; "1" reports VALID and any other value reports
     * UNABLE_TO_LEARN.
     */
    public class VerifySocketHasOneConnectedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getStringExtra("value") != null) {
                if (intent.getStringExtra("value").equals("1")) {
                    if (deviceBeingTested != null) {
                        // Only a valid answer cancels the timeout and unregisters the receiver, so
                        // the timeout can still report UNABLE_TO_LEARN after a non-"1" answer.
                        waitingTimer.cancel();
                        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                        buicManagerListener.onBuicStatusResult(BUIC_VALID, deviceBeingTested);
                    }
                } else {
                    buicManagerListener.onBuicStatusResult(BUIC_UNABLE_TO_LEARN, deviceBeingTested);
                }
            }
        }
    }
}
