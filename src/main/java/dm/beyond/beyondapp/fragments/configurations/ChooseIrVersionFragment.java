/*
 * Lets the user step through the code sets of an IR peripheral, try each one live on the device,
 * and confirm one. onCreate reads the code sets from the peripheral's JSON list and builds one
 * unsaved Peripheral pointed at the first of them. onCreateView draws the title, the position
 * counter and the back, next and check buttons. onActivityCreated loads the commands for that code
 * set and shows either an air-conditioner panel or a grid of favourite commands. Back and next
 * move mCurrentCodeSetPosition, swap the code set on that same Peripheral and reload its commands,
 * and check hands the Peripheral to the host.
 */
package dm.beyond.beyondapp.fragments.configurations;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseObject;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.activities.configuration.AddIrPeripheralActivity;
import dm.beyond.beyondapp.custom.CustomGridViewIR;
import dm.beyond.beyondapp.custom.CustomIRGridViewAdapter;
import dm.beyond.beyondapp.custom.GridViewIRItem;
import dm.beyond.beyondapp.models.Device;
import dm.beyond.beyondapp.models.IRCommand;
import dm.beyond.beyondapp.models.IRPeripheral;
import dm.beyond.beyondapp.models.Peripheral;
import dm.beyond.beyondapp.models.Place;
import dm.beyond.beyondapp.utils.AnimationHelper;
import dm.beyond.beyondapp.utils.Helper;
import dm.beyond.beyondapp.utils.IrDeviceType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The host activity must implement ChooseIrVersionFragmentListener, otherwise onAttach throws. The
 * listener is told when loading starts and ends, and it receives the confirmed Peripheral.
 */
public class ChooseIrVersionFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach. The asynchronous load callbacks check it for null
     * because they can finish after the fragment has been detached.
     */
    ChooseIrVersionFragmentListener mListener;

    private static final String ARG_IR_PERIPHERAL = "irPeripheral";
    private static final String ARG_DEVICE = "device";
    private static final String ARG_IR_DEVICE_TYPE = "irDeviceType";
    IRPeripheral mIrPeripheral;
    Device mDevice;
    IrDeviceType mIrDeviceType;
    /**
     * Code sets in the order they appear in the JSON array, with any entry that failed to parse
     * left out. It stays empty when the peripheral has no code sets.
     */
    List<String> mCodeSets = new ArrayList<>();
    /**
     * Index into mCodeSets of the code set now on mPeripheral. It starts at 0 to match the first
     * code set that createPeripheral sets, and loadNewVersion keeps it between 0 and size - 1.
     */
    Integer mCurrentCodeSetPosition = 0;
    CustomIRGridViewAdapter mAdapter;
    CustomGridViewIR mCustomGridViewIR;
    View mRootView;
    /**
     * The single Peripheral that all screens and buttons edit. Changing the code set changes it in
     * place, and the commands loaded for the current code set are read from it.
     */
    Peripheral mPeripheral;
    /**
     * Preferences file that holds the id of the current place, read by createPeripheral.
     */
    SharedPreferences mPrefs;

    /**
     * The peripheral and the device are parcelled into the arguments bundle and the device type is
     * serialized into it. Because they live in the arguments, the fragment can be re-created from
     * them.
     */
    public static ChooseIrVersionFragment newInstance(IRPeripheral irPeripheral,
                                                      Device device, IrDeviceType deviceType) {
        ChooseIrVersionFragment fragment = new ChooseIrVersionFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_IR_PERIPHERAL, irPeripheral);
        args.putParcelable(ARG_DEVICE, device);
        args.putSerializable(ARG_IR_DEVICE_TYPE, deviceType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // createPeripheral dereferences all three values read here, so the fragment has to be
        // built through newInstance with non-null arguments.
        if (getArguments() != null) {
            mIrPeripheral = getArguments().getParcelable(ARG_IR_PERIPHERAL);
            mDevice = getArguments().getParcelable(ARG_DEVICE);
            mIrDeviceType = (IrDeviceType) getArguments().getSerializable(ARG_IR_DEVICE_TYPE);
        }

        mPrefs = getActivity().getSharedPreferences(getString(R.string.preferences_file_key), Context.MODE_PRIVATE);

        // The order matters: the code sets must be in mCodeSets before createPeripheral picks the
        // first one.
        convertCodeSetsToList();
        createPeripheral();
    }

    /**
     * Builds the unsaved Peripheral that the choice screens edit. This must run after
     * convertCodeSetsToList; when the peripheral has no code sets, or every entry failed to parse,
     * no code set is set and onActivityCreated reports a loading error. The Place is only a
     * reference by id read from preferences.
     */
    private void createPeripheral() {
        Place place = (Place) ParseObject.createWithoutData("Place", mPrefs.getString("currentPlace", ""));
        mPeripheral = new Peripheral();
        mPeripheral.setIrPeripheral(mIrPeripheral);
        mPeripheral.setIrBrand(mIrPeripheral.getBrand());
        mPeripheral.setHiddenState(false, getContext());
        mPeripheral.setPlace(place);
        if (!mCodeSets.isEmpty()) {
            mPeripheral.setCodeSet(mCodeSets.get(0));
        }
        mPeripheral.setSocketAddress(mDevice.getSerialNumber());
        mPeripheral.setIrDeviceType(mIrDeviceType.deviceNumber());
        mPeripheral.setIo(mIrPeripheral.getRf() ? Peripheral.RF : Peripheral.IR);
        mPeripheral.setIndexInSocket(0);
        mPeripheral.setName(mIrDeviceType.deviceName());
        mPeripheral.setIrLib(0);
        mPeripheral.setRf(mIrPeripheral.getRf());
        setPeripheralIconType();
        if (mIrPeripheral.getType().equals("AC")){
            mPeripheral.setMode(Peripheral.COOL);
            mPeripheral.setTemperature(20);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // mPeripheral already exists at this point because onCreate runs before onCreateView, and
        // the title icon below reads its icon type.
        mRootView = inflater.inflate(R.layout.fragment_choose_ir_version, container, false);
        //Hide the keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mRootView.getWindowToken(), 0);

        //Title image
        ImageView peripheralTypeImage = mRootView.findViewById(R.id.choose_ir_version_peripheral_type_image);
        // Looks up the title icon from the icon type that setPeripheralIconType derived from the
        // peripheral's type string.
        int peripheralIconId = Helper.getPeripheralsLeftIconResourceId(getResources(), mPeripheral.getIconType(), getContext());
        peripheralTypeImage.setImageResource(peripheralIconId);

        //Title text
        TextView peripheralTypeText = mRootView.findViewById(R.id.choose_ir_version_peripheral_type_text);
        peripheralTypeText.setText(mIrDeviceType.deviceName());

        // Draws the counter for position 0 before anything has loaded, so the screen shows which
        // code set is being tried.
        updateVersionNumber();

        setButtons();

        return mRootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // The loading state is opened here and closed by onLoadingFinished in every success
        // branch, or by onLoadingError in every failure branch.
        mListener.onLoadingStarted("");

        if (mCodeSets.isEmpty()) {
            // Nothing to load without a code set. The error leaves the screen, so it runs after
            // the transaction that is showing this fragment.
            mRootView.post(new Runnable() {
                @Override
                public void run() {
                    onLoadingError();
                }
            });
            return;
        }

        // Air conditioners get a panel built from their loaded AC commands. Every other type gets
        // a grid, and setCustomGridView does its own two-step loading.
        if (mIrPeripheral.getType().equals("AC")) {
            mPeripheral.loadAcCommands(new Peripheral.LoadAcCommandsCallback() {
                @Override
                public void onLoadFinished(boolean loaded) {
                    if (loaded) {
                        // The panel is only inflated once the AC commands are present, because its
                        // buttons look commands up by key when they are tapped.
                        setAcView();
                        if (mListener != null){
                            mListener.onLoadingFinished();
                        }
                    } else {
                        onLoadingError();
                    }
                }
            });
        } else {
            setCustomGridView();
        }
    }

    /**
     * Shows the 1-based position together with the total and the brand. For example, position 1 of
     * three code sets shows 2 out of 3.
     */
    private void updateVersionNumber() {
        //Version control
        TextView versionNumber = mRootView.findViewById(R.id.choose_ir_version_library_number);
        versionNumber.setText(getString(R.string.model) + " " + String.valueOf(mCurrentCodeSetPosition+1) + " de " +
                String.valueOf(mCodeSets.size()) + " da marca " + mIrPeripheral.getBrand());
    }

    /**
     * Inflates the air-conditioner panel and wires it to mPeripheral. Each button reads the
     * current mode and temperature from mPeripheral when it is tapped, so reloading commands for a
     * new code set takes effect without building the panel again.
     */
    private void setAcView() {

        // The AC commands load asynchronously, so by the time this runs the fragment may already
        // be detached.
        if (getActivity() == null) {
            return;
        }

        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View acView = inflater.inflate(R.layout.peripheral_airconditioner, null);

        // Each control is stored as a tag on the panel's root view, keyed by its own id.
        acView.setTag(R.id.morebutton_acperipheral,acView.findViewById(R.id.morebutton_acperipheral));
        acView.setTag(R.id.lessbutton_acperipheral, acView.findViewById(R.id.lessbutton_acperipheral));
        acView.setTag(R.id.mode_acperipheral, acView.findViewById(R.id.mode_acperipheral));
        acView.setTag(R.id.temperature_acperipheral, acView.findViewById(R.id.temperature_acperipheral));

        final TextView modetext = acView.findViewById(R.id.mode_acperipheral);
        // The lower-cased mode name is mapped to a localized string resource.
        modetext.setText(Helper.getAcPeripheralModeStringId( //Modes for internationalization
                getActivity().getResources(), mPeripheral.getModeAsString().toLowerCase(), getActivity()));

        //Current temperature of the peripheral
        final Number peripheralTemperature = mPeripheral.getTemperature();
        final TextView temperatureTxtView = acView.findViewById(R.id.temperature_acperipheral);
        // For a new air conditioner this shows the 20 degrees set in createPeripheral.
        temperatureTxtView.setText(peripheralTemperature+"\u00B0C");

        final ImageButton more = acView.findViewById(R.id.morebutton_acperipheral);
        // Adds the zoom and vibration touch feedback. That listener returns false, so the click
        // listener below still fires.
        putVibrationOnView(more);
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The second argument is false, which means the temperature goes up.
                changePeripheralTemperature(temperatureTxtView, false);
            }
        });

        final ImageButton less = acView.findViewById(R.id.lessbutton_acperipheral);
        putVibrationOnView(less);
        less.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePeripheralTemperature(temperatureTxtView, true);
            }
        });

        final ImageView on = acView.findViewById(R.id.on);
        final ImageView off = acView.findViewById(R.id.off);
        on.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The images are swapped before any command is sent, so the on/off highlight
                // changes even when the code set has no ON command.
                on.setImageResource(R.drawable.ac_on_ativo);
                off.setImageResource(R.drawable.ac_off_inativo);

                IRCommand acCommandOn = mPeripheral.getAirConditionerCommands().get("ON");
                if (acCommandOn != null) {
                    mPeripheral.publishOnIrPeripheral(acCommandOn.getCode(), view.getContext());
                }

                String addressCommandOn = "";
                if (!mPeripheral.getMode().equals(Peripheral.FAN_2) && !mPeripheral.getMode().equals(Peripheral.DRY)) {
                    addressCommandOn = mPeripheral.getTemperature().toString() + "_" + mPeripheral.getModeAsString();
                }
                if (acCommandOn != null){
                    String code = acCommandOn.getCode();
                    mPeripheral.publishOnIrPeripheral(code, view.getContext()); //publish
                }
            }
        });

        off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                on.setImageResource(R.drawable.ac_on_inativo);
                off.setImageResource(R.drawable.ac_off_ativo);

                // Looks up the command for this code set under the key OFF. Nothing is published
                // when the code set has none.
                IRCommand acCommandOff = mPeripheral.getAirConditionerCommands().get("OFF");
                if (acCommandOff != null) {
                    String code = acCommandOff.getCode();
                    mPeripheral.publishOnIrPeripheral(code, view.getContext()); //publish
                }
            }
        });


        //MODE
        ImageView modeLeft = acView.findViewById(R.id.mode_left);
        ImageView modeRight = acView.findViewById((R.id.mode_right));

        modeLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The mode is stepped on mPeripheral first. Both the label and the command key
                // below are then built from the new mode.
                mPeripheral.setPreviousMode();

                Number temp = mPeripheral.getTemperature();
                Number mode = mPeripheral.getMode();

                modetext.setText(Helper.getAcPeripheralModeStringId( //Modes for internationalization
                        getContext().getResources(), mPeripheral.getModeAsString().toLowerCase(), getContext()));

                // Fan and dry modes have no set temperature. The plus and minus buttons stop
                // taking clicks and are dimmed to half opacity together with the temperature text;
                // any other mode restores them.
                if (mode.intValue() == Peripheral.FAN_2 || mode.intValue() == Peripheral.DRY) { //mode == fan or dry --> no temperature
                    more.setClickable(false);
                    less.setClickable(false);

                    less.setAlpha((float) 0.5);
                    more.setAlpha((float) 0.5);

                    temperatureTxtView.setAlpha((float) 0.5);
                } else {
                    more.setClickable(true);
                    less.setClickable(true);
                    less.setAlpha((float) 1.0);
                    more.setAlpha((float) 1.0);

                    temperatureTxtView.setAlpha((float) 1.0);
                }

                String address;
                // The key for fan and dry is fixed. For other modes it is the temperature, an
                // underscore and the mode string, so in cool mode at 20 degrees the key is 20_
                // followed by the mode string.
                if (mode.intValue() == Peripheral.FAN_2) {
                    address = "FAN";
                } else if (mode.intValue() == Peripheral.DRY) {
                    address = "DRY";
                } else {
                    address = temp.toString()+"_"+mPeripheral.getModeAsString();
                }

                IRCommand modeCommand = mPeripheral.getAirConditionerCommands().get(address);

                // If the key is missing from the loaded commands, only a log line is written and
                // nothing is sent.
                if (modeCommand == null){
                    Log.i("AC2.0", "Command is null");
                }else{
                    Log.i("AC2.0", "Command: " +modeCommand.getCode());
                    // The off flag is cleared before publishing because a mode command is not an
                    // off command.
                    mPeripheral.setIsOffCommand(false);
                    mPeripheral.publishOnIrPeripheral(modeCommand.getCode(), view.getContext());
                }
            }
        });

        // Same steps as the left arrow, except that the mode moves forward instead of back.
        modeRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPeripheral.setNextMode();

                Number temp = mPeripheral.getTemperature();
                Number mode = mPeripheral.getMode();

                modetext.setText(Helper.getAcPeripheralModeStringId( //Modes for internationalization
                        getContext().getResources(), mPeripheral.getModeAsString().toLowerCase(), getContext()));

                if (mode.intValue() == Peripheral.FAN_2 || mode.intValue() == Peripheral.DRY) { //mode == fan or dry --> no temperature
                    more.setClickable(false);
                    less.setClickable(false);

                    less.setAlpha((float) 0.5);
                    more.setAlpha((float) 0.5);

                    temperatureTxtView.setAlpha((float) 0.5);
                } else {
                    more.setClickable(true);
                    less.setClickable(true);
                    less.setAlpha((float) 1.0);
                    more.setAlpha((float) 1.0);

                    temperatureTxtView.setAlpha((float) 1.0);
                }

                String address;
                if (mode.intValue() == Peripheral.FAN_2) {
                    address = "FAN";
                } else if (mode.intValue() == Peripheral.DRY) {
                    address = "DRY";
                } else {
                    address = temp.toString()+"_"+mPeripheral.getModeAsString();
                }

                IRCommand modeCommand = mPeripheral.getAirConditionerCommands().get(address);
                if (modeCommand == null){
                    Log.i("AC2.0", "Command is null");
                }else{
                    Log.i("AC2.0", "Command: " +modeCommand.getCode());
                    mPeripheral.setIsOffCommand(false);
                    mPeripheral.publishOnIrPeripheral(modeCommand.getCode(), view.getContext());
                }
            }
        });

        //add view to activity
        RelativeLayout mainlayout = mRootView.findViewById(R.id.choose_ir_version_main_layout);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        // Places the panel under the title row of the layout.
        params.addRule(RelativeLayout.BELOW, R.id.choose_ir_version_peripheral_type); //set the AC view below the title
        mainlayout.addView(acView, params);
    }

    /**
     * Adds an empty three-column grid right away, then loads the favourite functions and after
     * them all commands. The grid is only filled once both loads succeed, and a failure at either
     * step ends in onLoadingError.
     */
    private void setCustomGridView() {

        RelativeLayout mainlayout = mRootView.findViewById(R.id.choose_ir_version_main_layout);
        mCustomGridViewIR = new CustomGridViewIR(getContext());
        mCustomGridViewIR.setNumColumns(3);
        mCustomGridViewIR.setBackgroundColor(getResources().getColor(R.color.blackBackground));

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        // The grid is fixed between the second divider line and the button row, so it never covers
        // the back, next and check buttons.
        params.addRule(RelativeLayout.BELOW, R.id.second_line); //set the grid view below the second line
        params.addRule(RelativeLayout.ABOVE, R.id.choose_ir_version_buttons);
        mainlayout.addView(mCustomGridViewIR, params); //add view to activity layout

        mPeripheral.loadFavoriteFunctions(new Peripheral.LoadFavoriteFunctionsCallback() {
            @Override
            public void onLoadFinished(boolean loaded) {
                if (loaded) {
                    mPeripheral.loadAllCommands(new Peripheral.LoadAllCommandsCallback() {
                        @Override
                        public void onLoadFinished(boolean loaded) {
                            if (loaded) {
                                populateCustomGridViewIR();
                                if (mListener != null){
                                    mListener.onLoadingFinished();
                                }
                            } else {
                                onLoadingError();
                            }
                        }
                    });
                } else {
                    onLoadingError();
                }
            }
        });
    }

    /**
     * Clears the loading state first, then leaves the screen. It steps back only when hosted by
     * AddIrPeripheralActivity; any other host keeps this fragment open. Nothing is shown once the
     * fragment has been detached.
     */
    private void onLoadingError() {
        if (getActivity() == null) {
            return;
        }
        Toast.makeText(getContext(), "Não foi possível carregar a versão escolhida, verifique sua conexão com a internet.", Toast.LENGTH_LONG).show();
        if (mListener != null) {
            mListener.onLoadingFinished();
        }
        if (getActivity() instanceof AddIrPeripheralActivity) {
            getActivity().onBackPressed();
        }
    }

    private void populateCustomGridViewIR() {

        // The load that leads here is asynchronous, so the grid is only filled while the fragment
        // is still attached.
        if (getActivity() != null) {

            List<GridViewIRItem> irItems = new ArrayList<>();

            for (IRCommand command : mPeripheral.getFavoriteCommands()) {
                int resourceId = Helper.getIRIconsResourceId(
                        getActivity().getResources(), command.getAssetName().toLowerCase(), getActivity());
                GridViewIRItem itemAux = new GridViewIRItem(resourceId, command.getCode(), command.getFunction(), command);
                irItems.add(itemAux);
            }
            int resourceId = Helper.getIRIconsResourceId(
                    getActivity().getResources(), "all", getActivity());

            irItems.add(new GridViewIRItem(resourceId, "all", "TODOS", null));

            mPeripheral.getAllIrCommands();

            mAdapter = new CustomIRGridViewAdapter(
                    getContext(), irItems, mPeripheral, (AppCompatActivity) getActivity(), null,
                    false
            );
            mCustomGridViewIR.setAdapter(mAdapter);
        }
    }

    /**
     * All three buttons vibrate for 20 ms on both press and release, but act only on release. They
     * return true for both events, so the touch listener consumes them and no click listener would
     * run.
     */
    private void setButtons() {
        Button backButton = mRootView.findViewById(R.id.ir_version_back_button);
        backButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(20);
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    //Vibrate
                    ((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(20);

                    // Goes to the previous code set. At the first code set, loadNewVersion leaves
                    // the position as it is.
                    loadNewVersion(false);
                    return true;
                }
                return false;
            }
        });

        Button nextButton = mRootView.findViewById(R.id.ir_version_next_button);
        nextButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(20);
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    //Vibrate
                    ((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(20);

                    loadNewVersion(true);
                    return true;
                }
                return false;
            }
        });

        Button checkButton = mRootView.findViewById(R.id.ir_version_check_button);
        checkButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(20);
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    //Vibrate
                    ((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(20);
                    // The position of the chosen code set is stored as the IR library number
                    // before the Peripheral is handed to the host. Since entries that failed to
                    // parse were left out of mCodeSets, this index counts only the entries that
                    // parsed.
                    mPeripheral.setIrLib(mCurrentCodeSetPosition);
                    mListener.onVersionChosen(mPeripheral);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Moves one code set forward or back within bounds, then reloads commands for whatever code
     * set is current. For example, with three code sets at position 2, next leaves the position at
     * 2 but still reloads.
     */
    private void loadNewVersion(boolean isIncrease) {
        if (isIncrease) {
            // This bound check stops at the last code set. For example, with size 3, position 2 +
            // 1 is not less than 3, so nothing changes.
            if (mCurrentCodeSetPosition+1 < mCodeSets.size()) {
                mCurrentCodeSetPosition++;
                mPeripheral.setCodeSet(mCodeSets.get(mCurrentCodeSetPosition));
                updateVersionNumber();
            }
        } else {
            if (mCurrentCodeSetPosition > 0) {
                mCurrentCodeSetPosition--;
                mPeripheral.setCodeSet(mCodeSets.get(mCurrentCodeSetPosition));
                updateVersionNumber();
            }
        }

        // The loading state is opened before the reload and closed in every branch below.
        mListener.onLoadingStarted("");

        // For air conditioners only the commands are reloaded. The panel already on screen reads
        // them from mPeripheral when tapped, so it is not rebuilt.
        if (mIrPeripheral.getType().equals("AC")) {
            mPeripheral.loadAcCommands(new Peripheral.LoadAcCommandsCallback() {
                @Override
                public void onLoadFinished(boolean loaded) {
                    if (loaded) {
                        if (mListener != null){
                            mListener.onLoadingFinished();
                        }
                    } else {
                        onLoadingError();
                    }
                }
            });
        } else {
            // The same favourites-then-all-commands chain as setCustomGridView, except that it
            // reuses the existing grid and gives it a new adapter.
            mPeripheral.loadFavoriteFunctions(new Peripheral.LoadFavoriteFunctionsCallback() {
                @Override
                public void onLoadFinished(boolean loaded) {
                    if (loaded) {
                        mPeripheral.loadAllCommands(new Peripheral.LoadAllCommandsCallback() {
                            @Override
                            public void onLoadFinished(boolean loaded) {
                                if (loaded) {
                                    populateCustomGridViewIR();
                                    if (mListener != null){
                                        mListener.onLoadingFinished();
                                    }
                                } else {
                                    onLoadingError();
                                }
                            }
                        });
                    } else {
                        onLoadingError();
                    }
                }
            });
        }
    }

    /**
     * Copies each array entry as a string into mCodeSets. A null array leaves the list empty.
     * Because the list is never cleared, this must run only once per instance, or the entries
     * would be added twice.
     */
    private void convertCodeSetsToList() {
        JSONArray codeSetsArray = mIrPeripheral.getCodeSets();
        if (codeSetsArray != null) {
            for (int i = 0; i < codeSetsArray.length(); i++) {
                try {
                    mCodeSets.add(codeSetsArray.getString(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Turns the peripheral's type string into the icon type used for its images. Any type not
     * listed, as well as Custom, gets the Custom icon.
     */
    private void setPeripheralIconType() {
        switch (mIrPeripheral.getType()) {
            case "TV":
                mPeripheral.setIconType("Television");
                break;
            case "AC":
                mPeripheral.setIconType("AirConditioner");
                break;
            case "AV Receiver":
                mPeripheral.setIconType("AVReceiver");
                break;
            case "Disc Player":
                mPeripheral.setIconType("DiscPlayer");
                break;
            case "Media Streamer":
                mPeripheral.setIconType("MediaStreamer");
                break;
            case "Projector":
                mPeripheral.setIconType("Projector");
                break;
            case "Set Top Box":
                mPeripheral.setIconType("SetTopBox");
                break;
            case "Custom":
                mPeripheral.setIconType("Custom");
                break;
            default:
                mPeripheral.setIconType("Custom");
                break;
        }
    }

    /**
     * Zooms the view in and vibrates for 25 ms on press, and on release it vibrates again and
     * zooms out. A cancelled gesture zooms out without vibrating, so the view does not stay
     * enlarged. Returning false lets the view's own click listener still handle the tap. Setting
     * this replaces any touch listener the view already had.
     */
    private void putVibrationOnView(View viewToAnimate) {
        viewToAnimate.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    new AnimationHelper(new AnimationHelper.AnimationListener() {
                        @Override
                        public void animationFinished() {

                        }
                    }).zoomOut25(getActivity(), viewToAnimate);
                }

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    new AnimationHelper(new AnimationHelper.AnimationListener() {
                        @Override
                        public void animationFinished() {

                        }
                    }).zoomIn25(getActivity(), viewToAnimate);
                    ((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(25);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(25);
                    new AnimationHelper(new AnimationHelper.AnimationListener() {
                        @Override
                        public void animationFinished() {

                        }
                    }).zoomOut25(getActivity(), viewToAnimate);
                }
                return false;
            }
        });
    }

    /**
     * Steps the temperature by one degree within 16 to 30. For example, pressing minus at 16 or
     * plus at 30 does nothing at all. From 20, plus sets 21, shows 21°C, and publishes the command
     * stored under 21_ followed by the mode string, if there is one.
     */
    private void changePeripheralTemperature(TextView temperatureToChangeText, boolean isDecrease){
        Number oldTemperature = mPeripheral.getTemperature();
        if (oldTemperature.intValue() != 16 || !isDecrease) { //16 is minimum temperature
            if (oldTemperature.intValue() != 30 || isDecrease) { //30 is max temperature
                Integer newTemperature;
                if (isDecrease) {
                    newTemperature = oldTemperature.intValue() - 1;
                } else {
                    newTemperature = oldTemperature.intValue() + 1;
                }
                String temperature = newTemperature + "\u00B0C";

                // The new value is stored and shown even when no command exists for it. Only the
                // publishing and the on state depend on finding a command.
                mPeripheral.setTemperature(newTemperature);
                temperatureToChangeText.setText(temperature);
                IRCommand command = mPeripheral.getAirConditionerCommands().get(newTemperature + "_" + mPeripheral.getModeAsString());
                if (command == null){
                    Log.i("AC2.0", "Command is null");
                }else{
                    Log.i("AC2.0", "Command: " +command.getCode());
                    mPeripheral.publishOnIrPeripheral(command.getCode(), getContext()); //publish
                    // The peripheral is marked on only after a command has actually been sent.
                    mPeripheral.setState(true);
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener fails at once, rather than
        // failing later when a load callback fires.
        if (context instanceof ChooseIrVersionFragmentListener) {
            mListener = (ChooseIrVersionFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement IrVersionFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * onLoadingStarted and onLoadingFinished wrap each load of commands. onVersionChosen receives
     * the same Peripheral instance that this screen edited, with its code set and IR library
     * number already set.
     */
    public interface ChooseIrVersionFragmentListener {
        void onVersionChosen(Peripheral peripheral);
        void onLoadingStarted(String message);
        void onLoadingFinished();
    }
}
