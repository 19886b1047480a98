/*
 * Learns one IR or RF code from a device over MQTT and lets the user send it again, retry or save
 * it. onViewCreated subscribes to the device's reply, builds the notify topic that also serves as
 * the local broadcast action, and starts learning. startLearning registers the receiver, sends the
 * learn request and sets a 30-second failure timer. A reply comes back through irLearnReceiver
 * into onLearnReceived, which either restarts, stores the code in irCodeLearned and shows the done
 * state, or shows the error state. The receiver, the timer and irCodeLearned are the state these
 * steps share.
 */
package dm.beyond.beyondapp.fragments.configurations;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.models.IRCommand;
import dm.beyond.beyondapp.models.PeripheralStructure;
import dm.beyond.beyondapp.utils.mqtt.MqttCommunicatorUtils;
import dm.beyond.beyondapp.utils.mqtt.MqttTopicHandler;

import java.util.Timer;
import java.util.TimerTask;

public class IrLearnFragment extends Fragment {

    public static final String TAG = "irLearn";
    public static final String EXTRA_DEVICE = "extra-device";
    public static final String DEFAULT_RF_IO = "7";
    public static final String DEFAULT_IR_IO = "5";

    /**
     * The states change only button visibility, clickability and the waiting text.
     */
    private enum LearnStatus {
        PROGRESS,
        DONE,
        ERROR
    }

    IrLearnFragmentListener mListener;
    /**
     * One receiver instance, registered by each startLearning and unregistered when a code
     * arrives, the wait fails or the view is destroyed.
     */
    irLearnReceiver mReceiver = new irLearnReceiver();

    Button sendButton;
    Button learnButton;
    Button saveButton;
    TextView waitingTextView;
    View view;
    TextView instructionTextView;
    Timer waitingTimer;
    IRCommand iRCommand;

    String deviceBuic = "";
    /**
     * Holds the last accepted code; Send sends it, Save hands it over, and it is reset to "" when
     * learning fails.
     */
    String irCodeLearned = "";
    /**
     * Built in onViewCreated and used as the broadcast action the receiver listens for, so
     * startLearning must not run before it is set.
     */
    String irLearnTopicNotify = "";

    /**
     * mListener is set only here; Save calls it, so the host must set it before the user can save.
     */
    public void setIrLearnFragmentListener(IrLearnFragmentListener listener){
        mListener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            deviceBuic = getArguments().getString(EXTRA_DEVICE);
            // Only its RF flag is used, in onViewCreated, startLearning and sendCommand, so the
            // arguments must carry this command.
            iRCommand = (IRCommand) getArguments().getSerializable("extra-ir-command");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_ir_learn, container, false);
        sendButton = view.findViewById(R.id.ir_learn_first_button);
        learnButton = view.findViewById(R.id.ir_learn_second_button);
        saveButton = view.findViewById(R.id.ir_learn_save_button);
        waitingTextView = view.findViewById(R.id.waiting_command_text_view);
        instructionTextView = view.findViewById(R.id.ir_instruction_top);
        // The device id is inserted into the instruction string.
        instructionTextView.setText(getString(R.string.ir_command_learn_instruction, deviceBuic));
        configureImage();
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //listen to response
        MqttCommunicatorUtils.subscribeIrCommandForDevice(deviceBuic, "3", iRCommand.getRF(), getContext());
        // The topic is built from the place, the device and the IO value picked by the RF flag
        // (DEFAULT_RF_IO when set, DEFAULT_IR_IO otherwise); the subscription above is made before
        // learning starts.
        irLearnTopicNotify = MqttTopicHandler.notify(PeripheralStructure.getInstance().placeId, deviceBuic, iRCommand.getRF() ? DEFAULT_RF_IO : DEFAULT_IR_IO, "3");
        startLearning();
    }

    private void startLearning() {
        // The buttons are hidden and disabled while waiting, so Learn can't start a second wait on
        // top of this one.
        updateUiStatus(LearnStatus.PROGRESS);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiver, new IntentFilter(irLearnTopicNotify));
        // The request goes out after the receiver is registered, so a fast reply is not missed.
        MqttCommunicatorUtils.sendIRCommandToMqttForDevice("1", deviceBuic, "6", iRCommand.getRF(), getContext());
        // Timer runs on its own thread, so the failure is posted to the UI thread before any view
        // is touched.
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        onLearnFailed();
                    }
                });
            }
        };
        waitingTimer = new Timer();
        // If no code is accepted within 30000 ms (30 s), onLearnFailed unregisters the receiver
        // and shows the error state. Each call creates a new Timer, and onLearnReceived cancels it
        // once a code arrives.
        waitingTimer.schedule(timerTask, 30000);
    }

    private void configureImage() {
        ImageView instructionImageView = view.findViewById(R.id.instruction_image);
        Glide.with(this).load(R.drawable.configurations_one).into(instructionImageView);

        learnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { startLearning(); }
        });

        // Sends irCodeLearned again through sendCommand; the button is visible only in the done
        // state.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { sendCommand(irCodeLearned); }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("irLearn", "Save button clicked");
                // Hands the code to the listener; the fragment does nothing else with it.
                mListener.onCommandLearned(irCodeLearned);
            }
        });
    }

    private void sendCommand(String irCode) {
        MqttCommunicatorUtils.sendIRCommandToMqttForDevice(irCode, deviceBuic, "2", iRCommand.getRF(), getContext());
    }

    private void onLearnFailed() {
        // Unregistering stops late replies from reaching a fragment that already shows the error.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiver);
        updateUiStatus(LearnStatus.ERROR);
        irCodeLearned = "";
        // Learn now retries, with the same effect as the listener set in configureImage.
        learnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { startLearning(); }
        });
    }

    private void updateUiStatus(IrLearnFragment.LearnStatus status){
        switch (status) {
            case PROGRESS: updateUIToProgressStatus(); break;
            case ERROR: updateUIToErrorStatus(); break;
            case DONE: updateUIToDoneStatus(); break;
        }
    }

    private void updateUIToProgressStatus() {
        waitingTextView.setText(R.string.ir_command_learn_waiting);
        waitingTextView.setVisibility(View.VISIBLE);
        sendButton.setVisibility(View.INVISIBLE);
        learnButton.setVisibility(View.INVISIBLE);
        saveButton.setVisibility(View.INVISIBLE);
        sendButton.setClickable(false);
        learnButton.setClickable(false);
        saveButton.setClickable(false);
    }

    /**
     * The waiting text stays visible from the progress state and now shows the received message.
     */
    private void updateUIToDoneStatus() {
        sendButton.setVisibility(View.VISIBLE);
        learnButton.setVisibility(View.VISIBLE);
        saveButton.setVisibility(View.VISIBLE);
        sendButton.setClickable(true);
        learnButton.setClickable(true);
        saveButton.setClickable(true);
        waitingTextView.setText(R.string.ir_command_learn_received);
    }

    /**
     * Only Learn is offered, so the user can retry; Send and Save stay hidden because
     * irCodeLearned was just cleared.
     */
    private void updateUIToErrorStatus() {
        sendButton.setVisibility(View.INVISIBLE);
        learnButton.setVisibility(View.VISIBLE);
        saveButton.setVisibility(View.INVISIBLE);
        sendButton.setClickable(false);
        learnButton.setClickable(true);
        waitingTextView.setText(R.string.ir_command_learn_error);
    }

    /**
     * A null value is ignored, and the receiver stays registered with the timer still running.
     * Otherwise the wait ends first. Codes that start with "00" or are shorter than two
     * characters, e.g. "00FF" or "", restart learning with a new registration and timer, while any
     * other code that is not blank is kept and shown as done.
     */
    private void onLearnReceived(String code) {
        if (code != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiver);
            waitingTimer.cancel();
            if (code.startsWith("00") || code.length() < 2){ startLearning(); }
            else {
                // Only a code of two or more whitespace characters, such as "   ", reaches the
                // error state, since shorter codes restart above.
                if (!code.trim().isEmpty()){
                    irCodeLearned = code;
                    updateUiStatus(LearnStatus.DONE);
                } else { updateUiStatus(LearnStatus.ERROR); }
            }
        }
    }

    /**
     * The learning that onViewCreated started ends with its view: the receiver is unregistered
     * and the timer cancelled, and a new view starts learning again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiver);
        waitingTimer.cancel();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // This throws if detached before onViewCreated ran, because waitingTimer is still null.
        // The receiver is unregistered in onDestroyView.
        waitingTimer.cancel();
    }

    /**
     * An inner class, so onReceive can hand the "value" extra straight to this fragment's
     * onLearnReceived.
     */
    private class irLearnReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String code = intent.getStringExtra("value");
            IrLearnFragment.this.onLearnReceived(code);
        }
    }

    public interface IrLearnFragmentListener {
        /**
         * Receives the accepted code when Save is pressed.
         */
        void onCommandLearned(String irCode);
    }
}
