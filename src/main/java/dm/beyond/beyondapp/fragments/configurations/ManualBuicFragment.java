/*
 * Lets the user type or scan a BUIC code for the configuration type given in the
 * CONFIGURATION_TYPE argument, and checks the code through BuicManager. onCreate reads the type
 * and registers the fragment as the manager's listener. onCreateView picks the title, text and
 * image for that type. The button sends the typed code to verifyBuic and starts a loading state.
 * onBuicStatusResult ends the loading, then forwards a valid device to the host or shows a toast
 * for each failure status. The host listener is set by setManualBuicFragmentListener or by
 * onAttach.
 */
package dm.beyond.beyondapp.fragments.configurations;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.models.Device;
import dm.beyond.beyondapp.parse.BuicManager;

public class ManualBuicFragment extends Fragment implements BuicManager.BuicManagerListener {
    private static final String TAG = "ManualBuicFragment";

    ManualBuicFragmentListener mManualBuicFragmentListener;
    /**
     * Device type name expected for the current check. It is set on each button press and used in
     * the different-device message.
     */
    String mDeviceTypeToBeScanned;
    private BuicManager buicManager;
    private String mConfigurationType;

    public ManualBuicFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are required here: a missing bundle fails at this call. A null type makes the
        // switch in onCreateView throw, since switching on a null String raises
        // NullPointerException.
        this.mConfigurationType = getArguments().getString("CONFIGURATION_TYPE");
        this.buicManager = new BuicManager();
        // The manager reports back through onBuicStatusResult on this fragment.
        this.buicManager.buicManagerListener = this;
    }

    public void setManualBuicFragmentListener(ManualBuicFragmentListener manualBuicFragmentListener) {
        this.mManualBuicFragmentListener = manualBuicFragmentListener;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View rootView = inflater.inflate(R.layout.fragment_manual_buic, container,false);

        // Each type maps to the device name to check against, plus title, text and image
        // resources. An unrecognised type leaves the layout as inflated, with no click handlers.
        switch (mConfigurationType) {
            case "PRODUCT_SOCKET":
                populateFragment(rootView, "Socket", R.string.buic_fragment_add_product, R.string.buic_text_socket, R.drawable.qrcode);
                break;
            case "IR_SOCKET_BLASTER":
                populateFragment(rootView, "Socket", R.string.buic_fragment_add_product, R.string.buic_text_socket, R.drawable.configurations_socket_buic);
                break;
            case "PRODUCT_ONE_POWER":
                populateFragment(rootView, "onePower", R.string.buic_fragment_add_product, R.string.buic_text_one_power, R.drawable.qrcode);
                break;
            case "PRODUCT_ONE":
                populateFragment(rootView, "oneMini", R.string.buic_fragment_config_wifi, R.string.buic_text_one, R.drawable.qrcode);
                break;
            case "IR_LEARN":
                // A title of 0 hides the title view, so the learn flow shows no heading.
                populateFragment(rootView, "socketBlaster", 0, R.string.buic_text_one_power, R.drawable.qrcode);
                break;
            case "AC_SOCKET":
                populateFragment(rootView, "Socket", R.string.buic_fragment_add_product, R.string.buic_text_socket, R.drawable.configurations_socket_buic);
        }

        return rootView;
    }

    /**
     * buicItems holds three resource ids in order: the title (0 hides it), the body text, and the
     * image loaded with Glide.
     */
    private void populateFragment(View rootView, final String deviceTypeToBeScanned, final int... buicItems){
        TextView title = rootView.findViewById(R.id.title);
        if(buicItems[0] == 0 ){
            title.setVisibility(View.GONE);
        }else{
            title.setText(buicItems[0]);
        }

        TextView buicText = rootView.findViewById(R.id.buic_text);
        buicText.setText(buicItems[1]);

        ImageView buicImage = rootView.findViewById(R.id.buic_image);
        Glide.with(this).load(buicItems[2]).into(buicImage);
        final EditText editText = rootView.findViewById(R.id.buic_edit_text);

        ImageView scanner = rootView.findViewById(R.id.scanner);
        scanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scanning is left to the host, which receives the configuration type rather than
                // the device name.
                mManualBuicFragmentListener.onScannerBuic(mConfigurationType);
            }
        });

        Button buicButton = rootView.findViewById(R.id.buic_button);
        buicButton.setText(R.string.buic_button_text);
        buicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, mConfigurationType + ": Verifying BUIC:" + editText.getText().toString() + " status in the database...");
                // Stored so the result handler can name the expected device in its message.
                mDeviceTypeToBeScanned = deviceTypeToBeScanned;
                // The check runs through BuicManager, and its outcome arrives later in
                // onBuicStatusResult. The keyboard is hidden and loading is shown right after the
                // request is sent.
                buicManager.verifyBuic(editText.getText().toString(), mDeviceTypeToBeScanned, getActivity());
                hideKeyboard();
                mManualBuicFragmentListener.onLoadingStarted(getString(R.string.verifying_buic_loading_text));
            }
        });
    }

    private void hideKeyboard(){
        if(getActivity() == null) return;

        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A failed cast is ignored, so a host that does not implement the interface keeps any
        // listener set earlier through setManualBuicFragmentListener.
        try {
            this.mManualBuicFragmentListener = (ManualBuicFragmentListener) context;
        } catch (ClassCastException e) {}
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mManualBuicFragmentListener = null;
    }

    @Override
    public Void onBuicStatusResult(int buicStatus, Device device) {
        // A result that arrives after the fragment has left its activity is dropped before any UI
        // work.
        if(getActivity() == null) return null;
        if(mManualBuicFragmentListener != null) mManualBuicFragmentListener.onLoadingFinished();

        switch (buicStatus) {
            case BuicManager.BUIC_VALID:
                Log.d(TAG, "Buic status received: " + buicStatus );
                mManualBuicFragmentListener.onBuicResult(mConfigurationType, device);
                break;
            case BuicManager.BUIC_NOT_FOUND:
                Toast.makeText(getActivity(), R.string.buic_not_found, Toast.LENGTH_LONG).show();
                Log.d(TAG, "Buic status received: " + buicStatus );
                break;
            case BuicManager.BUIC_DIFFERENT_OWNER:
                Toast.makeText(getActivity(), R.string.buic_different_owner, Toast.LENGTH_LONG).show();
                Log.d(TAG, "Buic status received: " + buicStatus );
                break;
            case BuicManager.BUIC_DIFFERENT_DEVICE:
                // Builds the message from two string resources, the model of the device that was
                // found, and the device name stored at the last button press.
                Toast.makeText(getActivity(), getString(R.string.buic_different_device1) + device.getModel() + " " + getString(R.string.buic_different_device2) + " " + mDeviceTypeToBeScanned, Toast.LENGTH_LONG).show();
                Log.d(TAG, "Buic status received: " + buicStatus );
                break;
            case BuicManager.BUIC_UNABLE_TO_LEARN:
                Toast.makeText(getActivity(), R.string.buic_unable_to_learn, Toast.LENGTH_LONG).show();
                Log.d(TAG, "Buic status received: " + buicStatus );
                break;
        }

        return null;
    }

    public interface ManualBuicFragmentListener {
        void onScannerBuic(String configurationType);
        void onBuicResult(String configurationType, Device device);
        void onLoadingStarted(String message);
        void onLoadingFinished();
    }
}
