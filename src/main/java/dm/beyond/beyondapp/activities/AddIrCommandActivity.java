/*
 * Guides the user through adding an infrared command inside one fragment container. The steps are
 * name, then icon, then, if no device is known yet, instructions and device selection by scanner
 * or manual entry, then learning the code. Each fragment reports back through a listener method
 * here, which stores its value on the shared command object and swaps in the next fragment. Once a
 * code is learned, the command is saved in the background while touches are blocked. On success a
 * dialog offers to start another command, reusing the chosen device, or to finish with RESULT_OK.
 */
package dm.beyond.beyondapp.activities;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.fragments.addIrLearn.AddIrCommandNameFragment;
import dm.beyond.beyondapp.fragments.configurations.ChooseIrIconFragment;
import dm.beyond.beyondapp.fragments.configurations.InstructionFragment;
import dm.beyond.beyondapp.fragments.configurations.IrLearnFragment;
import dm.beyond.beyondapp.fragments.configurations.ManualBuicFragment;
import dm.beyond.beyondapp.fragments.configurations.ScannerFragment;
import dm.beyond.beyondapp.models.Device;
import dm.beyond.beyondapp.models.IRCommand;

public class AddIrCommandActivity extends AppCompatActivity
                                implements ChooseIrIconFragment.ChooseIrIconFragmentListener,
                                           InstructionFragment.InstructionFragmentListener,
                                           ScannerFragment.ScannerFragmentListener,
                                           ManualBuicFragment.ManualBuicFragmentListener,
                                           IrLearnFragment.IrLearnFragmentListener,
                                           AddIrCommandNameFragment.FragmentListener,
                                            IRCommand.IRCommandListener{

    /**
     *  ProgressBar com texto que sera exibido durante o carregamento
     */
    ProgressBar progressBar;
    /**
     * Full-screen overlay behind the progress bar. The loading methods show and hide it together
     * with the bar.
     */
    RelativeLayout progressBarLayout;
    TextView loadingText;

    /**
     * Set by onBuicResult, and from the saved state on recreation. It is kept by createNewCommand,
     * so later commands skip the instruction and device steps and go straight to learning.
     */
    Device choosedDevice;
    /**
     * Assigned from the extra-ir-command intent extra, or from the saved state on recreation.
     * Every step after naming writes into it, so the activity has to be started with that extra.
     */
    IRCommand command;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_ir_command);
        bindLayout();
        // The command is read before the name fragment is shown, because the fragment callbacks
        // write into it.
        createDefaultObject();
        if (savedInstanceState == null) {
            switchToNameFragment();
        } else {
            // Recreated, as on rotation: the restored step stays, with the command and device
            // chosen so far, and the steps that take their listener only from this activity get it.
            command = savedInstanceState.getParcelable("extra-ir-command");
            choosedDevice = savedInstanceState.getParcelable("extra-device");
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof AddIrCommandNameFragment) {
                    ((AddIrCommandNameFragment) fragment).setListener(this);
                } else if (fragment instanceof IrLearnFragment) {
                    ((IrLearnFragment) fragment).setIrLearnFragmentListener(this);
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("extra-ir-command", command);
        outState.putParcelable("extra-device", choosedDevice);
    }

    private void createDefaultObject() {
        // With no extras, command keeps its current value, which is null on first creation.
        if(getIntent().getExtras() != null){
            command = (IRCommand) getIntent().getExtras().getSerializable("extra-ir-command");
        }
    }

    private void bindLayout() {
        progressBar = findViewById(R.id.edit_custom_ir_progress_bar);
        // Tints the spinner drawable white with MULTIPLY so it shows on the overlay.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getApplicationContext(),R.color.whitePure), PorterDuff.Mode.MULTIPLY);
        progressBarLayout = findViewById(R.id.edit_custom_ir_progress_bar_layout);
        loadingText = findViewById(R.id.edit_custom_ir_loading_text);
    }

    /**
     * Shows the first step. The replace is not added to the back stack, so this step is the root
     * of the flow. popBackStack first drops the top entry left by an earlier step.
     */
    private void switchToNameFragment() {
        // Verifica se o framelayout existe
        if(findViewById(R.id.fragment_content) != null){
            Bundle args = new Bundle();
            AddIrCommandNameFragment fragment = new AddIrCommandNameFragment();
            fragment.setArguments(args);
            fragment.setListener(this);
            FragmentManager fm = getSupportFragmentManager();
            fm.popBackStack();
            fm.beginTransaction()
                    .replace(R.id.fragment_content, fragment)
                    .commit();
        }
    }

    /**
     * Passes the command's RF flag as isRF, so command must already be set. The four animations
     * cover both entering and popping back, and the back-stack entry lets back return to the name
     * step.
     */
    public void switchToChooseIrIconFragment(){
        ChooseIrIconFragment fragment = new ChooseIrIconFragment();
        Bundle args = new Bundle();
        args.putBoolean("isRF", command.getRF());
        fragment.setArguments(args);

        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_from_right, R.anim.slide_to_left, R.anim.slide_to_right, R.anim.slide_from_left)
                .replace(R.id.fragment_content, fragment, "chooseIrIconFragment")
                .addToBackStack(null)
                .commit();
    }

    /**
     * IR_LEARN tells the instruction fragment which configuration it serves. The same type comes
     * back as configurationType in onInstructionNextButton.
     */
    public void switchToInstructionFragment() {
        InstructionFragment instructionFragment = new InstructionFragment();
        Bundle args = new Bundle();
        args.putString("CONFIGURATION_TYPE", "IR_LEARN");
        instructionFragment.setArguments(args);
        instructionFragment.setInstructionFragmentListener(this);

        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_from_right, R.anim.slide_to_left)
                .replace(R.id.fragment_content, instructionFragment, "instructionFragment")
                .addToBackStack("editIrCommandFragment")
                .commit();
    }

    /**
     * If the camera permission is denied, it is requested with request code 1 and nothing is
     * switched. The scanner opens only on a later call, after the permission is granted.
     */
    private void switchToScannerFragment(String configurationType) {
        // Verifica a permissao para obter a camera.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    1);
        }
        else{
            // Verifica se o framelayout existe
            if(findViewById(R.id.fragment_content) != null){

                Bundle args = new Bundle();
                args.putString("CONFIGURATION_TYPE", configurationType);
                ScannerFragment fragment = new ScannerFragment();
                fragment.setArguments(args);
                fragment.setScannerFragmentListener(this);
                FragmentManager fm = getSupportFragmentManager();
                // Like the other device steps, this pops the current entry before adding its own.
                // As a result, scanner and manual entry replace each other on the back stack
                // instead of piling up.
                fm.popBackStack();
                FragmentTransaction transaction = fm.beginTransaction();
                transaction
                        .setCustomAnimations(R.anim.slide_from_right, R.anim.slide_to_left)
                        .replace(R.id.fragment_content, fragment)
                        .addToBackStack(null)
                        .commit();
            }
        }
    }

    /**
     * Opens manual device entry with the same configuration type. Its result arrives in
     * onBuicResult.
     */
    private void switchToBuicFragment(String configurationType) {
        if(findViewById(R.id.fragment_content) != null){
            Bundle args = new Bundle();
            args.putString("CONFIGURATION_TYPE", configurationType);
            ManualBuicFragment fragment = new ManualBuicFragment();
            fragment.setArguments(args);
            fragment.setManualBuicFragmentListener(this);
            FragmentManager fm = getSupportFragmentManager();
            fm.popBackStack();
            fm.beginTransaction()
                    .setCustomAnimations(R.anim.slide_from_right, R.anim.slide_to_left)
                    .replace(R.id.fragment_content, fragment)
                    .addToBackStack(null)
                    .commit();
        }
        else{
            Log.e("IRPeripheral","FrameView is null, switchToBuicFragment");
        }
    }

    /**
     * Passes the device serial and the current command to the learn fragment. That fragment
     * reports the learned code through onCommandLearned.
     */
    private void switchToLearnFragment(String deviceSerialNumber) {
        // Verifica se o framelayout existe
        if(findViewById(R.id.fragment_content) != null){
            Bundle args = new Bundle();
            args.putSerializable(IrLearnFragment.EXTRA_DEVICE, deviceSerialNumber);
            args.putSerializable("extra-ir-command", command);
            IrLearnFragment fragment = new IrLearnFragment();
            fragment.setArguments(args);
            fragment.setIrLearnFragmentListener(this);
            FragmentManager fm = getSupportFragmentManager();
            fm.popBackStack();
            fm.beginTransaction()
                    .setCustomAnimations(R.anim.slide_from_right, R.anim.slide_to_left, R.anim.slide_to_right, R.anim.slide_from_left)
                        .replace(R.id.fragment_content, fragment)
                        .addToBackStack(null)
                        .commit();
        }
    }

    /**
     * Restarts the flow for another command. A new command of the same code set replaces the saved
     * one, one pop is queued per back-stack entry counted now, and the name step is shown.
     * popBackStack is asynchronous, so the count does not shrink inside the loop: with 3 entries,
     * exactly 3 pops are queued. choosedDevice is left as it was.
     */
    private void createNewCommand() {
        IRCommand next = new IRCommand();
        next.setCodeSet(command.getCodeSet());
        next.setRF(command.getRF());
        command = next;

        FragmentManager fm = getSupportFragmentManager();
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            fm.popBackStack();
        }
        switchToNameFragment();
    }


    /**
     * Step one result: the name becomes the command's function, then icon choice follows.
     */
    @Override
    public void onNameChoosed(String name){
        command.setFunction(name);
        switchToChooseIrIconFragment();
    }

    /**
     * Step two result: with a known device the flow goes straight to learning. Otherwise the
     * instructions and device selection come first.
     */
    @Override
    public void onIconChoosed(String icon){
        command.setIcon(icon);

        if (choosedDevice == null) {
            switchToInstructionFragment();
        }
        else {
            switchToLearnFragment(choosedDevice.getSerialNumber());
        }
    }

    @Override
    public void onInstructionNextButton(String configurationType){
        switchToBuicFragment(configurationType);
    }

    /**
     * Remembers the device for this command and the following ones, then starts learning on its
     * serial number.
     */
    @Override
    public void onBuicResult(String configurationType, Device choosedDevice){
        this.choosedDevice = choosedDevice;
        switchToLearnFragment(choosedDevice.getSerialNumber());
    }

    /**
     * Scanner and manual entry can hand over to each other, and both keep the configuration type.
     */
    @Override
    public void onScannerBuic(String configurationType) {
        switchToScannerFragment(configurationType);
    }

    @Override
    public void onScannerTypeBuicManually(String configurationType) {
        switchToBuicFragment(configurationType);
    }

    /**
     * Blocks every touch on the window with FLAG_NOT_TOUCHABLE until onLoadingFinished clears it,
     * so each call has to be paired with that method. A null message keeps the previous loading
     * text.
     */
    @Override
    public void onLoadingStarted(String cause_message){
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        if(cause_message != null){
            loadingText.setText(cause_message);
        }
        progressBarLayout.bringToFront();
        progressBarLayout.setVisibility(View.VISIBLE);
        progressBar.bringToFront();
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadingFinished(){
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressBarLayout.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Final step: stores the learned code and saves the command.
     */
    @Override
    public void onCommandLearned(String code){
        command.setCode(code);
        saveCommand();
    }



    /**
     * The save reports to onParseSaveSuccess or onParseSaveError on this activity. Both of those
     * end the loading state that is started right after the save is launched.
     */
    private void saveCommand() {
        command.saveInBackground(this);
        onLoadingStarted("Salvando...");
    }

    @Override
    public void onParseSaveSuccess(){
        onLoadingFinished();

        // Positive restarts the flow for a new command. Negative finishes with RESULT_OK.
        new MaterialDialog.Builder(this)
                .positiveText(R.string.add_new_command_dialog_positive)
                .negativeText(R.string.add_new_command_dialog_negative)
                .title(R.string.add_new_command_dialog_title)
                .content(R.string.add_new_command_dialog_body)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        finishActivity();
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        createNewCommand();
                    }
                })
                .show();
    }

    @Override
    public void onParseSaveError(String message){
        onLoadingFinished();
        // TODO: INTERNACIONALIZAR
        Toast.makeText(this, "Não foi possível salvar seu comando", Toast.LENGTH_LONG).show();
    }

    /**
     * Reached only from the success dialog, so RESULT_OK means at least one command was saved.
     */
    public void finishActivity(){
        setResult(Activity.RESULT_OK);
        finish();
    }
}
