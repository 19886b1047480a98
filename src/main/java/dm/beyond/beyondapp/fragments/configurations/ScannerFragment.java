/*
 * Hosts a ZXing camera scanner that reads a BUIC code, asks BuicManager to verify it for the
 * device type implied by the configuration type, and reports the outcome to the hosting screen.
 * The configuration type comes from the CONFIGURATION_TYPE argument in onCreate. It is mapped to a
 * device-type string when a code is scanned and is passed back with every listener call. The
 * camera runs only between onResume and onPause. Each scan raises onLoadingStarted; BuicManager's
 * callback onBuicStatusResult then raises onLoadingFinished and either forwards the Device or
 * shows a toast, while a separate button skips the camera for manual entry.
 */
package dm.beyond.beyondapp.fragments.configurations;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.zxing.Result;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.models.Device;
import dm.beyond.beyondapp.parse.BuicManager;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Acts both as the scanner's result handler and as BuicManager's listener, so a verification
 * result returns to the same instance that started it.
 */
public class ScannerFragment extends Fragment implements ZXingScannerView.ResultHandler, BuicManager.BuicManagerListener {

    private static final String TAG = "ScannerFragment";

    private ZXingScannerView mScannerView;
    private String mConfigurationType;
    /**
     * Device-type string chosen in handleResult for the latest scan and read again in
     * onBuicStatusResult to name the expected type in the wrong-device toast; it stays null until
     * a code has been scanned.
     */
    private String mDeviceTypeToBeScanned = null;
    private BuicManager buicManager;

    /**
     * Host callback, set either by onAttach when the context implements the interface or through
     * setScannerFragmentListener, and cleared on detach.
     */
    ScannerFragmentListener mScannerFragmentListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be present with this key set, because handleResult switches on the value
        // and a switch on a null String throws NullPointerException.
        mConfigurationType = getArguments().getString("CONFIGURATION_TYPE");

        buicManager = new BuicManager();
        // Registering this fragment routes the asynchronous verification result to
        // onBuicStatusResult.
        buicManager.buicManagerListener = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_scanner, container, false);

        // The scanner view is built in code and added into the scanner_layout_view container, so
        // mScannerView exists only after onCreateView has run; onResume and onPause rely on that
        // order.
        mScannerView = new ZXingScannerView(getActivity());
        mScannerView.setFocusable(true);

        RelativeLayout scannerLayout = v.findViewById(R.id.scanner_layout_view);
        scannerLayout.addView(mScannerView);

        Button scannerActivityButton = v.findViewById(R.id.scanner_button);
        scannerActivityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hands the configuration type to the host so it can offer manual BUIC entry
                // instead of scanning.
                mScannerFragmentListener.onScannerTypeBuicManually(mConfigurationType);
            }
        });

        return v;
    }

    /**
     * Lets a host whose context does not implement the listener still receive callbacks; a later
     * onAttach with an implementing context overwrites it, and onDetach clears it either way.
     */
    public void setScannerFragmentListener(final ScannerFragmentListener listener) {
        this.mScannerFragmentListener = listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // When the cast fails the exception is swallowed and whatever listener was already set
            // is kept.
            mScannerFragmentListener = (ScannerFragmentListener) context;
        } catch (ClassCastException e) {
            // The listener may also be set through setScannerFragmentListener
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mScannerFragmentListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
        mScannerView.startCamera();          // Start camera on resume
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();           // Stop camera on pause
    }

    @Override
    public void handleResult(Result rawResult) {
        // Scans can arrive after the fragment has left its activity; getString and verifyBuic both
        // need the activity, so the result is dropped.
        if (getActivity() == null) {
            return;
        }

        if (mScannerFragmentListener != null) {
            mScannerFragmentListener.onLoadingStarted(getString(R.string.verifying_buic_loading_text));
        }

        // Maps the configuration type to the device type the BUIC must belong to: AC_SOCKET,
        // IR_SOCKET_BLASTER and PRODUCT_SOCKET all expect "Socket", while IR_LEARN expects
        // "socketBlaster". An unlisted type matches no case, so nothing is verified and no result
        // callback follows.
        switch (mConfigurationType) {
            case "PRODUCT_ONE":
                mDeviceTypeToBeScanned = "oneMini";
                Log.d(TAG, mConfigurationType + ": Verifying BUIC:" + rawResult.getText() + " status in the database...");
                buicManager.verifyBuic(rawResult.getText(), mDeviceTypeToBeScanned, getActivity());
                break;
            case "PRODUCT_ONE_POWER":
                mDeviceTypeToBeScanned = "onePower";
                Log.d(TAG, mConfigurationType + ": Verifying BUIC:" + rawResult.getText() + " status in the database...");
                buicManager.verifyBuic(rawResult.getText(), mDeviceTypeToBeScanned, getActivity());
                break;
            case "AC_SOCKET":
                mDeviceTypeToBeScanned = "Socket";
                Log.d(TAG, mConfigurationType + ": Verifying BUIC:" + rawResult.getText() + " status in the database...");
                buicManager.verifyBuic(rawResult.getText(), mDeviceTypeToBeScanned, getActivity());
                break;
            case "IR_SOCKET_BLASTER":
                mDeviceTypeToBeScanned = "Socket";
                Log.d(TAG, mConfigurationType + ": Verifying BUIC:" + rawResult.getText() + " status in the database...");
                buicManager.verifyBuic(rawResult.getText(), mDeviceTypeToBeScanned, getActivity());
                break;
            case "PRODUCT_SOCKET":
                mDeviceTypeToBeScanned = "Socket";
                Log.d(TAG, mConfigurationType + ": Verifying BUIC:" + rawResult.getText() + " status in the database...");
                buicManager.verifyBuic(rawResult.getText(), mDeviceTypeToBeScanned, getActivity());
                break;
            case "IR_LEARN":
                mDeviceTypeToBeScanned = "socketBlaster";
                Log.d(TAG, mConfigurationType + ": Verifying BUIC: " + rawResult.getText() + " status in the database...");
                buicManager.verifyBuic(rawResult.getText(), mDeviceTypeToBeScanned, getActivity());
                break;
        }
        // Scanning stays paused until the verification result arrives in onBuicStatusResult.
    }

    @Override
    public Void onBuicStatusResult(int status, Device device) {
        if (mScannerFragmentListener != null) {
            mScannerFragmentListener.onLoadingFinished();
        }

        if(getActivity() == null) {
            return null;
        }

        // Status 0 forwards the verified Device to the host. Statuses 1 to 4 each show a long
        // toast from their own string resource. Any other value does nothing. Scanning then
        // resumes for another try.
        switch (status) {
            case BuicManager.BUIC_VALID:
                Log.d(TAG, "Buic status received: " + status);
                mScannerFragmentListener.onBuicResult(mConfigurationType, device);
                break;
            case BuicManager.BUIC_NOT_FOUND:
                Toast.makeText(getActivity(), R.string.buic_not_found, Toast.LENGTH_LONG).show();
                Log.d(TAG, "Buic status received: " + status);
                break;
            case BuicManager.BUIC_DIFFERENT_OWNER:
                Toast.makeText(getActivity(), R.string.buic_different_owner, Toast.LENGTH_LONG).show();
                Log.d(TAG, "Buic status received: " + status);
                break;
            case BuicManager.BUIC_DIFFERENT_DEVICE:
                // Joins two string resources around the device's model and the expected type. For
                // example, with model X and expected type "Socket" the text is
                // buic_different_device1 + "X " + buic_different_device2 + " Socket". This needs a
                // non-null device.
                Toast.makeText(getActivity(),
                        getString(R.string.buic_different_device1) + device.getModel() + " "
                                + getString(R.string.buic_different_device2) + " " + mDeviceTypeToBeScanned
                        , Toast.LENGTH_LONG).show();
                Log.d(TAG, "Buic status received: " + status);
                break;
            case BuicManager.BUIC_UNABLE_TO_LEARN:
                Toast.makeText(getActivity(), R.string.buic_unable_to_learn, Toast.LENGTH_LONG).show();
                Log.d(TAG, "Buic status received: " + status);
                break;
        }

        mScannerView.resumeCameraPreview(this); // Be sure to call this so the scanner works on the next use.
        return null;
    }

    /**
     * Host contract: the loading pair brackets each verification, and the other two methods hand
     * over either a manual-entry request or a verified Device, both tagged with the configuration
     * type.
     */
    public interface ScannerFragmentListener {
        void onLoadingStarted(String message);
        void onLoadingFinished();

        void onScannerTypeBuicManually(String configurationType);
        void onBuicResult(String configurationType, Device device);
    }
}
