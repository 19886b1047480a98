/*
 * Runs the flow for editing one IR command by swapping fragments inside R.id.fragment_content. The
 * command arrives in the "extra-ir-command" extra and is shown in EditIRCommandFragment. The
 * activity then reacts to that fragment's callbacks. Choosing an icon opens the icon picker.
 * Learning a code goes through the instruction, manual or scanned device entry, and
 * IrLearnFragment steps. Sending passes the learned code to the chosen device over MQTT, and
 * saving persists the command through Parse. The command and the chosen device are activity state
 * shared by all of these steps, and the child fragments report results back by mutating the
 * command and popping back. The loading callbacks block touches and show an overlay while work
 * runs, and a successful save finishes the activity with RESULT_OK.
 */
package dm.beyond.beyondapp.fragments.configurations;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.SaveCallback;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.models.Device;
import dm.beyond.beyondapp.models.IRCommand;
import dm.beyond.beyondapp.utils.mqtt.MqttCommunicatorUtils;

import java.io.Serializable;

public class EditIRCommandActivity extends AppCompatActivity
        implements ChooseIrIconFragment.ChooseIrIconFragmentListener,
        InstructionFragment.InstructionFragmentListener,
        ScannerFragment.ScannerFragmentListener,
        ManualBuicFragment.ManualBuicFragmentListener,
        IrLearnFragment.IrLearnFragmentListener,
        EditIRCommandFragment.EditIRCommandFragmentListener {

    /**
     * The object being edited. The icon and learned-code callbacks set values on it, and
     * saveCommand validates and persists it.
     */
    IRCommand command;
    /**
     * Null until a device is chosen in onBuicResult. While it is null, learning starts from the
     * instruction screen; once it is set, learning goes straight to IrLearnFragment.
     */
    Device choosedDevice;
    ProgressBar progressBar;
    RelativeLayout progressBarLayout;
    TextView loadingText;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_ir_command);

        // Without extras no fragment is shown and command stays null, and most callbacks below
        // dereference it.
        if (getIntent().getExtras() != null) {
            command = (IRCommand) getIntent().getExtras().getSerializable("extra-ir-command");
            // A restored activity already has its edit fragment, with the command as it was
            // edited; the activity goes on with that command.
            if (savedInstanceState == null) {
                switchToEditIrCommandFragment(command);
            } else {
                command = ((EditIRCommandFragment) getSupportFragmentManager().findFragmentByTag("editIrCommandFragment")).command;
            }
        }
        progressBar = findViewById(R.id.edit_ir_command_progress_bar);
        // Tints the indeterminate spinner drawable white by multiplying its colors with the
        // whitePure color.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.whitePure), PorterDuff.Mode.MULTIPLY);
        progressBarLayout = findViewById(R.id.edit_ir_command_progress_bar_layout);
        loadingText = findViewById(R.id.edit_ir_command_loading_text);
    }

    /**
     * Shows a toast and saves nothing when the command is invalid. Otherwise it starts a
     * background save and shows the overlay. The callback hides the overlay, then finishes with
     * the command on success or shows the error toast on failure.
     */
    private void saveCommand() {
        if (isValidCommand()) {
            command.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        onLoadingFinished();
                        finishActivityForResult();
                    } else {
                        onLoadingFinished();
                        Toast.makeText(EditIRCommandActivity.this, R.string.error_default, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // The empty text replaces whatever loading text was shown before.
            onLoadingStarted("");
        } else {
            Toast toast = Toast.makeText(this, R.string.ir_command_learn_toast_error, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * The command goes into a new intent that is installed with setIntent and given to setResult
     * with the result code.
     */
    private void finishActivityForResult() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("extra-ir-command", (Serializable) command);
        setIntent(returnIntent);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * A command is valid when its code and code set are not blank and it has either an icon or a
     * non-blank function. For example, code "A1", code set "X", no icon and function "  " is
     * invalid, and the same command with function "Power" is valid. Any exception thrown by the
     * getters, such as a null string, counts as invalid.
     */
    private boolean isValidCommand() {
        try {
            return !command.getCode().trim().isEmpty() && !command.getCodeSet().trim().isEmpty()
                    && (command.getIcon() != null || !command.getFunction().trim().isEmpty());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void setCommand(IRCommand command) {
        this.command = command;
    }

    /**
     * Reuses the fragment already registered under the tag, if there is one, so the screen is not
     * duplicated.
     */
    private void switchToEditIrCommandFragment(IRCommand irCommand) {
        EditIRCommandFragment editIRCommandFragment;

        String tag = "editIrCommandFragment";
        if (getSupportFragmentManager().findFragmentByTag(tag) != null) {
            editIRCommandFragment = (EditIRCommandFragment) getSupportFragmentManager().findFragmentByTag(tag);
        } else {
            editIRCommandFragment = new EditIRCommandFragment();
        }

        Bundle bundle = new Bundle();
        bundle.putSerializable("extra-ir-command", irCommand);
        editIRCommandFragment.setArguments(bundle);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // With other steps stacked above it, the top entry is popped and the edit fragment is
        // removed and added again in one transaction that is itself put on the back stack. On a
        // fresh start the fragment is simply added, without a back stack entry.
        if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
            fragmentManager.popBackStack();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(editIRCommandFragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.add(R.id.fragment_content, editIRCommandFragment, tag);
            fragmentTransaction.commit();
        } else {
            fragmentManager.beginTransaction()
                    .add(R.id.fragment_content, editIRCommandFragment, tag)
                    .commit();
        }
    }

    /**
     * Passes the command's RF flag under "isRF". The back stack entry lets onIconChoosed return to
     * the edit screen with onBackPressed.
     */
    public void switchToChooseIrIconFragment() {
        ChooseIrIconFragment chooseIrIconFragment = new ChooseIrIconFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isRF", command.getRF());
        chooseIrIconFragment.setArguments(bundle);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_content, chooseIrIconFragment, "chooseIrIconFragment")
                .addToBackStack("editIrCommandFragment")
                .commit();
    }

    /**
     * The listener is set on the instance directly, and the "IR_LEARN" type is the value that
     * onInstructionNextButton later forwards to switchToBuicFragment.
     */
    public void switchToInstructionFragment() {
        InstructionFragment instructionFragment = new InstructionFragment();
        Bundle bundle = new Bundle();
        bundle.putString("CONFIGURATION_TYPE", "IR_LEARN");
        instructionFragment.setArguments(bundle);
        instructionFragment.setInstructionFragmentListener(this);
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_from_right, R.anim.slide_to_left)
                .replace(R.id.fragment_content, instructionFragment, "instructionFragment")
                .addToBackStack("editIrCommandFragment")
                .commit();
    }

    /**
     * If camera permission is denied, the permission is requested with request code 1 and the
     * method returns without showing the scanner.
     */
    private void switchToScannerFragment(String CONFIGURATION_TYPE) {

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    1);
            return;
        }

        if (findViewById(R.id.fragment_content) != null) {

            Bundle bundle = new Bundle();
            bundle.putString("CONFIGURATION_TYPE", CONFIGURATION_TYPE);

            ScannerFragment scannerFragment = new ScannerFragment();
            scannerFragment.setArguments(bundle);
            scannerFragment.setScannerFragmentListener(this);

            FragmentManager fragmentManager = getSupportFragmentManager();
            // Popping the current top entry before adding this one means the flow keeps a single
            // step on the back stack, so Back leaves the whole learning sequence rather than
            // stepping through every screen.
            fragmentManager.popBackStack();

            fragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.slide_from_right, R.anim.slide_to_left)
                    .replace(R.id.fragment_content, scannerFragment)
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * The argument is passed on unchanged as the configuration type.
     */
    private void switchToBuicFragment(String configurationType) {
        if (findViewById(R.id.fragment_content) != null) {

            Bundle bundle = new Bundle();
            bundle.putString("CONFIGURATION_TYPE", configurationType);

            ManualBuicFragment manualBuicFragment = new ManualBuicFragment();
            manualBuicFragment.setArguments(bundle);
            manualBuicFragment.setManualBuicFragmentListener(this);

            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.popBackStack();

            fragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.slide_from_right, R.anim.slide_to_left)
                    .replace(R.id.fragment_content, manualBuicFragment)
                    .addToBackStack(null)
                    .commit();
        } else {
            Log.e("IRPeripheral", "FrameView is null, switchToBuicFragment");
        }
    }

    /**
     * The learn screen receives the device serial number under "extra-device" together with the
     * command. The four animations also cover the reverse transition when this entry is popped.
     */
    private void switchToLearnFragment(String serialNumber) {
        if (findViewById(R.id.fragment_content) != null) {

            Bundle bundle = new Bundle();
            bundle.putSerializable("extra-device", serialNumber);
            bundle.putSerializable("extra-ir-command", command);

            IrLearnFragment irLearnFragment = new IrLearnFragment();
            irLearnFragment.setArguments(bundle);
            irLearnFragment.setIrLearnFragmentListener(this);

            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.popBackStack();

            fragmentManager.beginTransaction()
                    .setCustomAnimations(
                            R.anim.slide_from_right, R.anim.slide_to_left,
                            R.anim.slide_to_right, R.anim.slide_from_left)
                    .replace(R.id.fragment_content, irLearnFragment)
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * Back pops this screen and returns to the edit fragment, which shows the new icon.
     */
    @Override
    public void onIconChoosed(String choosedIconName) {
        command.setIcon(choosedIconName);
        onBackPressed();
    }

    @Override
    public void onInstructionNextButton(String CONFIGURATION_TYPE) {
        switchToBuicFragment(CONFIGURATION_TYPE);
    }

    /**
     * Storing the device lets later learn requests skip the instruction and device-entry steps.
     */
    @Override
    public void onBuicResult(String CONFIGURATION_TYPE, Device device) {
        choosedDevice = device;
        switchToLearnFragment(device.getSerialNumber());
    }

    @Override
    public void onScannerBuic(String CONFIGURATION_TYPE) {
        switchToScannerFragment(CONFIGURATION_TYPE);
    }

    @Override
    public void onScannerTypeBuicManually(String CONFIGURATION_TYPE) {
        switchToBuicFragment(CONFIGURATION_TYPE);
    }

    @Override
    public void onLoadingStarted(String text) {
        // FLAG_NOT_TOUCHABLE blocks all touches on the window until onLoadingFinished clears it. A
        // null text keeps the previous loading message.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        );
        if (text != null) {
            loadingText.setText(text);
        }
        progressBarLayout.bringToFront();
        progressBarLayout.setVisibility(View.VISIBLE);
        progressBar.bringToFront();
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadingFinished() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressBarLayout.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onCommandLearned(String code) {
        // The learned code is stored on the shared command, and Back returns to the edit fragment.
        command.setCode(code);
        onBackPressed();
    }

    /*
    Send {@code command} to Mqtt based on choosedDevice
     */
    @Override
    public void onSendLearnedCommand() {
        try {
            // The current code is sent to the chosen device's serial number along with "2" and the
            // RF flag. If no device has been chosen yet, or the send throws, the exception is
            // printed and nothing else happens.
            MqttCommunicatorUtils.sendIRCommandToMqttForDevice(command.getCode(), choosedDevice.getSerialNumber(), "2", command.getRF(), this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onChangeCommandIcon() {
        switchToChooseIrIconFragment();
    }

    @Override
    public void onLearnCommand() {
        if (choosedDevice == null) {
            switchToInstructionFragment();
        } else {
            switchToLearnFragment(choosedDevice.getSerialNumber());
        }
    }

    @Override
    public void onCommandSave(IRCommand command) {
        // The argument is ignored; the activity's own command field is the one validated and
        // saved.
        saveCommand();
    }
}
