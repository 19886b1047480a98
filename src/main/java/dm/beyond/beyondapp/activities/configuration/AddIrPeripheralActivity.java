/*
 * Guides the user through adding an IR or RF peripheral by swapping fragments in one content
 * container, with the first screen picked from the "model" intent extra. The activity implements
 * each fragment's listener, so fragments report choices back here. It keeps the hub device, chosen
 * type, IR peripheral and final peripheral in fields, and uses them to decide which fragment comes
 * next. Once a version is chosen or a curtain is added, it opens SaveProductActivity and, on
 * success, finishes with the returned objectId. Loading callbacks show a progress overlay and
 * block touches and back presses until loading finishes.
 */
package dm.beyond.beyondapp.activities.configuration;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.fragments.AddCurtainFragment;
import dm.beyond.beyondapp.fragments.configurations.ChooseIrBrandFragment;
import dm.beyond.beyondapp.fragments.configurations.ChooseIrVersionFragment;
import dm.beyond.beyondapp.fragments.configurations.InstructionFragment;
import dm.beyond.beyondapp.fragments.configurations.IrTypeFragment;
import dm.beyond.beyondapp.fragments.configurations.ManualBuicFragment;
import dm.beyond.beyondapp.fragments.configurations.RfInstructionFragment;
import dm.beyond.beyondapp.fragments.configurations.ScannerFragment;
import dm.beyond.beyondapp.models.Device;
import dm.beyond.beyondapp.models.IRPeripheral;
import dm.beyond.beyondapp.models.Peripheral;
import dm.beyond.beyondapp.utils.IrDeviceType;

public class AddIrPeripheralActivity extends AppCompatActivity implements IrTypeFragment.IrTypeFragmentListener, InstructionFragment.InstructionFragmentListener,
                                                                          ScannerFragment.ScannerFragmentListener, ManualBuicFragment.ManualBuicFragmentListener,
                                                                          ChooseIrBrandFragment.ChooseIrBrandFragmentListener, ChooseIrVersionFragment.ChooseIrVersionFragmentListener,
                                                                          RfInstructionFragment.RfInstructionListener, AddCurtainFragment.AddCurtainListener
{
    private static final String TAG = "AddIrPeripheralActivity";
    /**
     * The same code is passed to both the camera permission request and the SaveProductActivity
     * launch, and onActivityResult checks it together with RESULT_OK.
     */
    private static final int SELECT_ROOM_REQUEST = 1;

    /**
     * Starts as an empty string, which is kept when there is no intent. Neither "custom" nor "ir"
     * matches it, so switchToFirstFragment falls through to the non-IR type screen.
     */
    private String model = "";
    IrDeviceType mIrDeviceType;
    /**
     * Stays null until onBuicResult receives a device. While null, every type choice is routed to
     * the instruction and BUIC steps before brand or RF screens.
     */
    Device mDevice;
    IRPeripheral mIrPeripheral;
    Peripheral mPeripheral;

    ProgressBar progressBar;
    RelativeLayout progressBarLayout;
    TextView loadingText;
    /**
     * Set by onLoadingStarted and cleared by onLoadingFinished; onBackPressed reads it.
     */
    boolean isBackPressBlocked = false;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_ir_peripheral);

        // Views are bound first so the loading callbacks have them. prepareBundle must run before
        // switchToFirstFragment because that method reads model.
        bindLayout();
        prepareBundle();
        switchToFirstFragment();
    }

    private void prepareBundle()
    {
        if (getIntent() == null)
        {
            return;
        }

        model = getIntent().getStringExtra("model");
    }

    private void bindLayout()
    {
        progressBar = findViewById(R.id.add_ir_peripheral_progress_bar);

        // The indeterminate spinner drawable is tinted with the white colour using MULTIPLY.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.whitePure),
                                                              PorterDuff.Mode.MULTIPLY);

        progressBarLayout = findViewById(R.id.add_ir_peripheral_progress_bar_layout);
        loadingText = findViewById(R.id.add_ir_peripheral_loading_text);
    }

    private void switchToFirstFragment()
    {
        // When called from onCreate, mDevice has not been assigned yet, so the custom path opens
        // the instruction screen as a first screen with no back-stack entry.
        if (model.equalsIgnoreCase("custom"))
        {
            mIrDeviceType = IrDeviceType.custom;

            if (mDevice == null)
            {
                switchToInstructionFragment(true);
            }
            else
            {
                switchToChooseIrBrandFragment();
            }
        }
        else if (model.equalsIgnoreCase("ir"))
        {
            // "isIr" tells IrTypeFragment which kind of types to offer. For example, model "ir"
            // gives true, while "rf" or an empty model gives false.
            Bundle argsBundle = new Bundle();
            argsBundle.putBoolean("isIr", true);
            switchToIrTypeFragment(argsBundle);
        }
        else
        {
            Bundle argsBundle = new Bundle();
            argsBundle.putBoolean("isIr", false);
            switchToIrTypeFragment(argsBundle);
        }
    }

    private void switchToIrTypeFragment(Bundle bundle)
    {
        if (findViewById(R.id.view_content) != null)
        {
            IrTypeFragment irTypeFragment = new IrTypeFragment();
            irTypeFragment.setArguments(bundle);

            // The first screen is not added to the back stack, so pressing back from it leaves the
            // activity.
            getSupportFragmentManager().beginTransaction().replace(R.id.view_content, irTypeFragment).commit();
        }
        else
        {
            Log.e(TAG, "FrameView is null");
        }
    }

    private void switchToInstructionFragment(boolean isFirstScreen)
    {
        if (findViewById(R.id.view_content) != null)
        {
            Bundle bundle = new Bundle();

            bundle.putString("CONFIGURATION_TYPE", "IR_SOCKET_BLASTER");
            InstructionFragment fragment = new InstructionFragment();
            fragment.setArguments(bundle);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            // isFirstScreen is true only from switchToFirstFragment. Later calls push to the back
            // stack so back returns to the type screen.
            if (!isFirstScreen)
            {
                transaction.addToBackStack(null);
            }

            transaction.replace(R.id.view_content, fragment).commit();
        }
        else
        {
            Log.e(TAG, "FrameView is null");
        }
    }

    private void switchToScannerFragment()
    {
        final int result = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

        // When the camera is denied, the permission is requested and the method returns without
        // showing the scanner; the scanner opens only on a later call once permission is granted.
        if (result == PackageManager.PERMISSION_DENIED)
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, SELECT_ROOM_REQUEST);
            return;
        }

        if (findViewById(R.id.view_content) != null)
        {
            Bundle bundle = new Bundle();

            bundle.putString("CONFIGURATION_TYPE", "IR_SOCKET_BLASTER");
            ScannerFragment fragment = new ScannerFragment();
            fragment.setArguments(bundle);

            getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.view_content, fragment).commit();
        }
        else
        {
            Log.e(TAG, "FrameView is null");
        }
    }

    private void switchToManualBuicFragment()
    {
        if (findViewById(R.id.view_content) != null)
        {
            Bundle bundle = new Bundle();

            bundle.putString("CONFIGURATION_TYPE", "IR_SOCKET_BLASTER");
            ManualBuicFragment fragment = new ManualBuicFragment();
            fragment.setArguments(bundle);

            getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.view_content, fragment).commit();
        }
        else
        {
            Log.e(TAG, "FrameView is null");
        }
    }

    private void switchToChooseIrBrandFragment()
    {
        if (findViewById(R.id.view_content) != null)
        {
            // The brand list is built for the type stored by onIrTypeClicked, or the custom type
            // set in switchToFirstFragment.
            ChooseIrBrandFragment fragment = ChooseIrBrandFragment.newInstance(mIrDeviceType);

            getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.view_content, fragment).commit();
        }
        else
        {
            Log.e(TAG, "FrameView is null");
        }
    }

    private void switchToChooseVersionFragment()
    {
        if (findViewById(R.id.view_content) != null)
        {
            // Hands over the brand-selected peripheral, the device found by the BUIC step and the
            // chosen type.
            ChooseIrVersionFragment fragment = ChooseIrVersionFragment.newInstance(mIrPeripheral, mDevice, mIrDeviceType);
            getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.view_content, fragment).commit();
        }
        else
        {
            Log.e(TAG, "FrameView is null");
        }
    }

    private void switchToRfInstructionFragment()
    {
        if (findViewById(R.id.view_content) != null)
        {
            RfInstructionFragment fragment = RfInstructionFragment.newInstance(this);
            Bundle bundle = new Bundle();
            // mIrPeripheral is null here when the flow came through onRfTypeClicked rather than
            // onRfCustomChoosed.
            bundle.putSerializable(RfInstructionFragment.IR_PERIPHERAL_EXTRA, mIrPeripheral);
            fragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.view_content, fragment).commit();
        }
    }

    private void switchToAddRfFragment()
    {
        if (findViewById(R.id.view_content) != null)
        {
            AddCurtainFragment fragment = AddCurtainFragment.newInstance(this);
            Bundle bundle = new Bundle();
            bundle.putSerializable(AddCurtainFragment.IR_PERIPHERAL_EXTRA, mIrPeripheral);
            // Reads the serial number without a null check. This holds because the RF instruction
            // screen that leads here is opened only after mDevice has been set.
            bundle.putSerializable(AddCurtainFragment.DEVICE_BUIC_EXTRA, mDevice.getSerialNumber());
            fragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.view_content, fragment).commit();
        }
        else
        {
            Log.d(TAG, "FrameView is null");
        }
    }

    private void startSelectRoomActivity()
    {
        Intent selectRoomIntent = new Intent(getApplicationContext(), SaveProductActivity.class);
        selectRoomIntent.putExtra("SAVE_TYPE", "peripheral");
        // mPeripheral is assigned by onVersionChosen or onCurtainAdded just before this call.
        selectRoomIntent.putExtra("PERIPHERAL", mPeripheral);
        startActivityForResult(selectRoomIntent, SELECT_ROOM_REQUEST);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        Log.i("beyond", "AddIrPeripheralActivity with request: " + requestCode + " and result " + resultCode);

        // Other outcomes, such as a cancelled save, leave the activity open on its current
        // fragment.
        if (requestCode == SELECT_ROOM_REQUEST && resultCode == RESULT_OK)
        {
            Intent returnIntent = null;
            if (data != null)
            {
                final String objectId = data.getStringExtra("objectId");
                Log.i("objectId", "add IR peripheral ending: " + objectId);
                returnIntent = new Intent();
                returnIntent.putExtra("objectId", objectId);
            }

            // The result is RESULT_OK even when no data came back, in which case the returned
            // intent is null and carries no objectId.
            setResult(RESULT_OK, returnIntent);

            finish();
        }
    }

    @Override
    public void onIrTypeClicked(IrDeviceType deviceType)
    {
        mIrDeviceType = deviceType;

        // Without a known device the user first goes through instructions and BUIC entry, and
        // onBuicResult then resumes at brand selection.
        if (mDevice == null)
        {
            switchToInstructionFragment(false);
        }
        else
        {
            switchToChooseIrBrandFragment();
        }
    }

    @Override
    public void onRfTypeClicked(IrDeviceType deviceType)
    {
        mIrDeviceType = deviceType;

        // Same routing as onIrTypeClicked, except that a known device leads to the RF instruction
        // screen.
        if (mDevice == null)
        {
            switchToInstructionFragment(false);
        }
        else
        {
            switchToRfInstructionFragment();
        }
    }

    @Override
    public void onRfCustomChoosed(IRPeripheral peripheral)
    {
        // Stored so that onBuicResult can later detect an RF peripheral through getRf() and route
        // to the RF instructions.
        mIrPeripheral = peripheral;

        if (mDevice == null)
        {
            switchToInstructionFragment(false);
        }
        else
        {
            switchToRfInstructionFragment();
        }
    }

    @Override
    public void onInstructionNextButton(String model)
    {
        // The model argument is ignored; the manual BUIC screen is always opened.
        switchToManualBuicFragment();
    }

    @Override
    public void onBuicResult(String buic, Device device)
    {
        // The field is assigned before the null check, so a null result clears any previously
        // found device and leaves the current screen in place.
        mDevice = device;

        if (mDevice == null)
        {
            return;
        }

        // RF peripherals and RF types go to the RF instructions. Everything else, including when no
        // peripheral has been chosen yet, goes to brand selection.
        if((mIrPeripheral != null && mIrPeripheral.getRf()) || (mIrDeviceType != null && mIrDeviceType.isRf()))
        {
            switchToRfInstructionFragment();
        }
        else
        {
            switchToChooseIrBrandFragment();
        }
    }

    @Override
    public void onScannerTypeBuicManually(String model)
    {
        // As with onInstructionNextButton, the model argument is not used.
        switchToManualBuicFragment();
    }

    @Override
    public void onScannerBuic(String model)
    {
        // Goes through the camera permission check in switchToScannerFragment.
        switchToScannerFragment();
    }

    @Override
    public void onBrandSelected(IRPeripheral peripheral)
    {
        // The brand-level peripheral is kept so switchToChooseVersionFragment can pass it on.
        mIrPeripheral = peripheral;
        switchToChooseVersionFragment();
    }

    @Override
    public void onVersionChosen(Peripheral peripheral)
    {
        mPeripheral = peripheral;
        // Ends the version path by opening the save screen with the chosen peripheral.
        startSelectRoomActivity();
    }

    @Override
    public void onLoadingStarted(String loadingTextString)
    {
        isBackPressBlocked = true;

        // FLAG_NOT_TOUCHABLE stops the window from receiving touches while loading, so fragment
        // buttons cannot be pressed again.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        // A null text keeps whatever message the loading label already shows.
        if (loadingTextString != null)
        {
            loadingText.setText(loadingTextString);
        }

        // Brought to front so the overlay draws above the fragment container.
        progressBarLayout.bringToFront();
        progressBarLayout.setVisibility(View.VISIBLE);

        progressBar.bringToFront();
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadingFinished()
    {
        isBackPressBlocked = false;

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        // Hidden rather than removed, so the overlay can be shown again by the next
        // onLoadingStarted.
        progressBarLayout.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onBackPressed()
    {
        // While loading, back presses are dropped, which keeps the fragment stack unchanged during
        // the operation.
        if(!isBackPressBlocked)
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onRfInstructionClicked()
    {
        // Moves from the RF instructions to the curtain-adding screen, which relies on mDevice
        // already being set.
        switchToAddRfFragment();
    }

    @Override
    public void onCurtainAdded(Peripheral peripheral)
    {
        // Ends the RF path the same way onVersionChosen ends the IR path.
        mPeripheral = peripheral;
        startSelectRoomActivity();
    }
}
