package dm.beyond.beyondapp.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.ParseObject;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.models.IRPeripheral;
import dm.beyond.beyondapp.models.Peripheral;
import dm.beyond.beyondapp.models.PeripheralStructure;
import dm.beyond.beyondapp.models.Place;
import dm.beyond.beyondapp.utils.PeripheralTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * Last step of adding an RF curtain: builds the unsaved curtain Peripheral for the chosen RF
 * brand on the device whose BUIC was entered, lets the user pair it with the motor (PROG) and name
 * it, and hands it to the listener. The listener is only set through newInstance, so it does not
 * survive the fragment being recreated.
 */
public class AddCurtainFragment extends Fragment {

    private static final String TAG = "AddCurtainFragment";
    public static final String IR_PERIPHERAL_EXTRA = "ir-peripheral-extra";
    public static final String DEVICE_BUIC_EXTRA = "device-buic-extra";
    /**
     * RF curtains take indexes from 128 up, one per curtain on the same device; they send no state
     * back, so no state topic is subscribed for them.
     */
    private static final int FIRST_RF_INDEX = 128;

    public interface AddCurtainListener {
        void onCurtainAdded(Peripheral peripheral);
    }

    private AddCurtainListener mListener;
    private Peripheral mPeripheral;
    private EditText nameText;

    public AddCurtainFragment() { }

    public static AddCurtainFragment newInstance(AddCurtainListener listener) {
        AddCurtainFragment fragment = new AddCurtainFragment();
        fragment.mListener = listener;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        IRPeripheral irPeripheral = bundle == null ? null : (IRPeripheral) bundle.getSerializable(IR_PERIPHERAL_EXTRA);
        String buic = bundle == null ? null : bundle.getString(DEVICE_BUIC_EXTRA);
        if (irPeripheral == null || buic == null) {
            Log.d(TAG, "Invalid arguments");
            // With missing arguments the screen backs out instead of showing an unusable form.
            getActivity().onBackPressed();
            return;
        }
        createPeripheral(irPeripheral, buic);
    }

    /**
     * Same place reference as the IR version step; io 6 makes it a curtain, and rf with the brand
     * picks the RF curtain codes.
     */
    private void createPeripheral(IRPeripheral irPeripheral, String buic) {
        String placeId = getActivity().getSharedPreferences(getString(R.string.preferences_file_key), Context.MODE_PRIVATE)
                .getString("currentPlace", "");
        mPeripheral = new Peripheral();
        mPeripheral.setIrPeripheral(irPeripheral);
        mPeripheral.setIrBrand(irPeripheral.getBrand());
        mPeripheral.setRf(irPeripheral.getRf());
        mPeripheral.setIrDeviceType(irPeripheral.getCurtainType());
        mPeripheral.setIo(Peripheral.CURTAIN);
        mPeripheral.setSocketAddress(buic);
        mPeripheral.setIndexInSocket(nextRfIndex(buic));
        mPeripheral.setIconType(PeripheralTypes.Curtain.toString());
        mPeripheral.setPlace((Place) ParseObject.createWithoutData("Place", placeId));
        mPeripheral.setHiddenState(false, getContext());
    }

    /**
     * The first RF index above every curtain already on this device.
     */
    private int nextRfIndex(String buic) {
        int index = FIRST_RF_INDEX;
        List<Peripheral> peripherals = PeripheralStructure.getInstance().peripheralList;
        if (peripherals == null) return index;
        for (Peripheral peripheral : peripherals) {
            if (buic.equals(peripheral.getSocketAddress()) && peripheral.getIo() == Peripheral.CURTAIN
                    && peripheral.getIndexInSocket().intValue() >= index) {
                index = peripheral.getIndexInSocket().intValue() + 1;
            }
        }
        return index;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_add_curtain, container, false);
        nameText = root.findViewById(R.id.text_edit);

        // PROG makes the motor, put in programming mode as the previous step shows, learn this
        // curtain's RF address.
        final View sendButton = root.findViewById(R.id.send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPeripheral.changeCurtainStatus(Peripheral.CurtainState.PROG, v.getContext());
            }
        });
        if ("AC123-16".equals(mPeripheral.getIrBrand())) {
            // AC123-16 curtains send their code set's OPEN, CLOSE, PAUSE and PROG commands, kept as
            // favorites; PROG waits for them.
            sendButton.setEnabled(false);
            mPeripheral.setCodeSet(mPeripheral.getIrPeripheral().getCodeSets().optString(0));
            mPeripheral.loadAllCommands(new Peripheral.LoadAllCommandsCallback() {
                @Override
                public void onLoadFinished(boolean completedSuccessfully) {
                    mPeripheral.setAc123Commands(new ArrayList<>(mPeripheral.getAllIrCommands()));
                    sendButton.setEnabled(completedSuccessfully);
                }
            });
        }

        Button saveButton = root.findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameText.getText().toString().trim();
                if (name.isEmpty()) {
                    Toast.makeText(v.getContext(), "Você deve escolher um nome para a sua cortina", Toast.LENGTH_LONG).show();
                    return;
                }
                mPeripheral.setName(name);
                mListener.onCurtainAdded(mPeripheral);
            }
        });
        return root;
    }
}
