/*
 * Drives the product setup flow: it shows ManualBuicFragment or ScannerFragment, receives the
 * resulting Device through listener callbacks, gives it ownership and saves it to Parse, then
 * moves on according to the device model. A socket-type first device leads to a second entry for
 * the One, which ends at the skip Wi-Fi fragment. One products go to a Wi-Fi setup activity, and
 * most other models go to room selection in SaveProductActivity. mSocket and mProduct carry the
 * entered devices across these steps and survive recreation through onSaveInstanceState. Fragments
 * show and hide the blocking loading overlay through onLoadingStarted and onLoadingFinished.
 */
package dm.beyond.beyondapp.activities.configuration;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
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
import com.parse.FindCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRole;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.activities.NavigationBaseActivity;
import dm.beyond.beyondapp.activities.OnboardingActivity;
import dm.beyond.beyondapp.fragments.configurations.ManualBuicFragment;
import dm.beyond.beyondapp.fragments.configurations.MiniWifiConfigActivity;
import dm.beyond.beyondapp.fragments.configurations.ScannerFragment;
import dm.beyond.beyondapp.fragments.configurations.SkipWifiConfigFragment;
import dm.beyond.beyondapp.models.Device;
import dm.beyond.beyondapp.models.PeripheralStructure;
import dm.beyond.beyondapp.models.Place;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConfigurationProductActivity extends AppCompatActivity implements ScannerFragment.ScannerFragmentListener, ManualBuicFragment.ManualBuicFragmentListener, SkipWifiConfigFragment.SkipWifiConfigListener {

    /**
     * Intent extra key whose value, one of the PRODUCT_* strings, selects the configuration type
     * of the first fragment.
     */
    public static final String CONFIG_TYPE = "PRODUCT_TYPE";

    /**
     * Request codes that onActivityResult uses to tell the room selection result from the Wi-Fi
     * setup result.
     */
    private static final int SELECT_ROOM_REQUEST = 2;
    private static final int REGISTER_WIFI_REQUEST = 1;

    private static final String TAG = "ConfigProductActivity";

    /**
     * Values compared against Device.getModel() in onDeviceSaved, handleFirstProductResult and
     * startRegisterWifiActivity; MINI is matched by none of these switches, so a Mini model takes
     * their default branches.
     */
    public static final String ONE = "One";
    public static final String SOCKET = "Socket";
    public static final String TRIAC = "Triac";
    public static final String RELAY = "Relay";
    public static final String POWER = "Power";
    public static final String BLINDS = "Blinds";
    public static final String MINI = "Mini";
    public static final String BLASTER = "Blaster";

    /**
     * Configuration types passed to the fragments as CONFIGURATION_TYPE and handed back through
     * onBuicResult, which picks the next step from them.
     */
    public static final String PRODUCT_SOCKET = "PRODUCT_SOCKET";
    public static final String PRODUCT_ONE = "PRODUCT_ONE";
    public static final String PRODUCT_ONE_POWER = "PRODUCT_ONE_POWER";

    /**
     * Type used for the first fragment; it stays PRODUCT_SOCKET unless the intent supplies
     * CONFIG_TYPE, and onActivityResult checks it to decide whether a finished Wi-Fi setup ends
     * the activity.
     */
    String firstProductType = PRODUCT_SOCKET;
    /**
     * Set from the firstProduct intent extra; when true, onDestroy opens NavigationBaseActivity
     * as the activity finishes.
     */
    boolean firstProduct;

    // Loading handling
    ProgressBar progressBar;
    RelativeLayout progressBarLayout;
    TextView loadingText;

    // States
    static final String STATE_SOCKET = "socket";
    static final String STATE_PRODUCT = "product";

    /**
     * mSocket holds the device from the PRODUCT_SOCKET step and mProduct the one from the
     * PRODUCT_ONE or PRODUCT_ONE_POWER step; both are sent to SaveProductActivity, and mProduct
     * must be set before startRegisterWifiActivity runs.
     */
    Device mSocket;
    Device mProduct;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // Verify if should start onboarding
        verifyOnboarding();

        setContentView( R.layout.activity_configuration_product );

        // Restores the devices from a previous instance; the configuration type is not saved and
        // is read again from the intent below.
        if( savedInstanceState != null ) {
            mSocket = savedInstanceState.getParcelable( STATE_SOCKET );
            mProduct = savedInstanceState.getParcelable( STATE_PRODUCT );
        }

        if( getIntent() != null ) {
            firstProduct = getIntent().getBooleanExtra( "firstProduct", false );
            if( getIntent().getStringExtra( CONFIG_TYPE ) != null ) {
                firstProductType = getIntent().getStringExtra( CONFIG_TYPE );
            }
        }

        progressBar = findViewById( R.id.configuration_product_progress_bar );
        progressBar.getIndeterminateDrawable().setColorFilter( ContextCompat.getColor( getApplicationContext(), R.color.whitePure ), PorterDuff.Mode.MULTIPLY );
        progressBarLayout = findViewById( R.id.configuration_product_progress_bar_layout );
        loadingText = findViewById( R.id.configuration_product_loading_text );

        // The flow always starts with the manual entry fragment; the scanner is reached later
        // through onScannerBuic. A recreated activity keeps the step its fragment manager restored.
        if( savedInstanceState == null ) {
            switchToBuicFragment( firstProductType );
        }
    }

    private void verifyOnboarding() {
        SharedPreferences prefs = getSharedPreferences( getString( R.string.preferences_file_key ), Context.MODE_PRIVATE );

        // With the empty default set, a fresh install always gets the ONE_POWER onboarding; this
        // method only reads the set and never writes it.
        Set<String> onboardingRead = prefs.getStringSet( OnboardingActivity.ONBOARDING_READ, new HashSet<String>() );

        if( !onboardingRead.contains( OnboardingActivity.OnboardingOptions.ONE_POWER.name() ) ) {
            Intent intent = new Intent( this, OnboardingActivity.class );
            intent.putExtra( OnboardingActivity.ONBOARDING_TYPE_EXTRA, OnboardingActivity.OnboardingOptions.ONE_POWER );
            startActivity( intent );
        }

    }

    /**
     * Switch the view to the scanner fragment, asking for the camera permission first if needed
     */
    private void switchToScannerFragment( String configurationType ) {
        // Without camera permission it requests it and returns without switching, so the scanner
        // appears only on a later call once permission is granted.
        if( ContextCompat.checkSelfPermission( this, Manifest.permission.CAMERA ) == PackageManager.PERMISSION_DENIED ) {
            ActivityCompat.requestPermissions( this, new String[]{Manifest.permission.CAMERA}, 1 );
            return;
        }

        if( findViewById( R.id.view_content ) != null ) {
            Bundle initialIntent = new Bundle();
            initialIntent.putString( "CONFIGURATION_TYPE", configurationType );

            ScannerFragment scannerFragment = new ScannerFragment();
            scannerFragment.setArguments( initialIntent );
            // Pushed on the back stack so Back returns to the entry fragment shown before.
            getSupportFragmentManager().beginTransaction().replace( R.id.view_content, scannerFragment ).addToBackStack( null ).commit();
        } else {
            Log.e( TAG, "FrameView is null, switchToScannerFragment" );
        }
    }

    /**
     * Switch the empty first view to the BUIC fragment
     */
    private void switchToBuicFragment( String configurationType ) {
        if( findViewById( R.id.view_content ) != null ) {
            Bundle initialIntent = new Bundle();
            initialIntent.putString( "CONFIGURATION_TYPE", configurationType );

            ManualBuicFragment manualBuicFragment = new ManualBuicFragment();
            manualBuicFragment.setArguments( initialIntent );

            // The very first fragment is added without a back-stack entry, so Back from it leaves
            // the activity; later calls replace and push. Example: onCreate sees a count of 0 and
            // adds; after the scanner push the count is 1, so returning to manual entry or the
            // PRODUCT_ONE_POWER step replaces and pushes.
            if( getSupportFragmentManager().getBackStackEntryCount() != 0 ) {
                getSupportFragmentManager().beginTransaction().replace( R.id.view_content, manualBuicFragment ).addToBackStack( null ).commit();
            } else {
                getSupportFragmentManager().beginTransaction().add( R.id.view_content, manualBuicFragment ).commit();
            }
        } else {
            Log.e( TAG, "FrameView is null, switchToBuicFragment" );
        }
    }

    /**
     * Switch the view to the skip wifi config fragment
     */
    private void switchToSkipConfigFragment() {
        if( findViewById( R.id.view_content ) != null ) {
            SkipWifiConfigFragment skipWifiConfigFragment = new SkipWifiConfigFragment();
            getSupportFragmentManager().beginTransaction().replace( R.id.view_content, skipWifiConfigFragment ).addToBackStack( null ).commit();
        } else {
            Log.e( TAG, "FrameView is null, switchToSkipConfigFragment" );
        }
    }


    public void saveDevice( final Device device ) {

        // Saves asynchronously and continues in onDeviceSaved on success. On failure it clears the
        // overlay; OBJECT_NOT_FOUND gets the different-owner toast and keeps the activity open,
        // while any other code shows the dialog that finishes it.
        device.saveInBackground( new SaveCallback() {
            @Override
            public void done( ParseException e ) {
                if( e == null ) {
                    Toast.makeText( ConfigurationProductActivity.this, "Produto encontrado com sucesso", Toast.LENGTH_SHORT ).show();
                    onDeviceSaved( device );
                } else {
                    onLoadingFinished();
                    if (e.getCode() != ParseException.OBJECT_NOT_FOUND) {
                        onSaveProductFailure(getString(R.string.error_saving_product));
                    }
                    else{
                        Toast.makeText(ConfigurationProductActivity.this, R.string.buic_different_owner, Toast.LENGTH_LONG).show();
                    }
                }
            }
        } );
    }

    private void configureDeviceOwnership( final Device device ) {
        ParseQuery<ParseRole> query = ParseQuery.getQuery( ParseRole.class );
        // Looks up the role named after the current user's object id, so a logged-in user is
        // required.
        query.whereEqualTo( "name", "householdOf_" + ParseUser.getCurrentUser().getObjectId() );
        query.findInBackground( new FindCallback<ParseRole>() {
            @Override
            public void done( List<ParseRole> role, ParseException e ) {
                if( e == null ) {
                    ParseACL roleACL = new ParseACL();

                    // Uses the first matching role: that role may read and write, anyone may read,
                    // and no one else may write.
                    roleACL.setRoleReadAccess( role.get( 0 ), true );
                    roleACL.setRoleWriteAccess( role.get( 0 ), true );
                    roleACL.setPublicReadAccess( true );
                    roleACL.setPublicWriteAccess( false );

                    // Pointer to the Place whose id is held by the PeripheralStructure singleton,
                    // created without fetching the place.
                    Place place = (Place) ParseObject.createWithoutData( "Place", PeripheralStructure.getInstance().placeId );
                    ParseUser currentUser = ParseUser.getCurrentUser();

                    device.setACL( roleACL );
                    device.setPlace( place );
                    device.setOwner( currentUser );

                    // The ACL, place and owner are all set before this call, so the device is
                    // stored with them in a single save.
                    saveDevice( device );
                } else {
                    Log.d( "beyond", "Error setting products ACL: " + e.getMessage() );
                    onLoadingFinished();
                    Toast.makeText( getApplicationContext(), getString( R.string.error_saving_product ), Toast.LENGTH_LONG ).show();
                }
            }
        } );
    }

    private void onDeviceSaved( final Device device ) {
        // Chooses the next step from the saved model: a socket leads to entering the One as
        // PRODUCT_ONE_POWER, a One leads to the skip Wi-Fi fragment, triac, relay, power and
        // blinds lead to room selection, and a blaster ends the activity; other models leave the
        // current screen as it is.
        switch( device.getModel() ) {
            case SOCKET:
                switchToBuicFragment( PRODUCT_ONE_POWER );
                break;
            case ONE:
                switchToSkipConfigFragment();
                break;
            case TRIAC:
            case RELAY:
            case POWER:
            case BLINDS:
                startSelectRoomActivity();
                break;
            case BLASTER:
                finish();
            default:
                break;
        }

    }

    @Override
    public void startSelectRoomActivity() {
        Intent roomSelectionIntent = new Intent( this, SaveProductActivity.class );
        // Either device may still be null here, for example mProduct when only a socket-type
        // device was configured; the extra then holds null.
        roomSelectionIntent.putExtra( SaveProductActivity.ARG_SOCKET, mSocket );
        roomSelectionIntent.putExtra( SaveProductActivity.ARG_PRODUCT, mProduct );
        startActivityForResult( roomSelectionIntent, SELECT_ROOM_REQUEST );
    }

    @Override
    public void startRegisterWifiActivity(boolean apInstruction) {
        Intent registerWifiIntent;

        // Needs mProduct set first by onBuicResult; a One gets the One Wi-Fi screen with the AP
        // instruction flag, and every other model gets the Mini screen.
        if(mProduct.getModel().equals(ConfigurationProductActivity.ONE)) {
            registerWifiIntent = new Intent(this, OneWifiConfigActivity.class);
            registerWifiIntent.putExtra(OneWifiConfigActivity.AP_INSTRUCTION_EXTRA, apInstruction);
        } else {
            registerWifiIntent = new Intent(this, MiniWifiConfigActivity.class);
        }


        registerWifiIntent.putExtra( Device.DEVICE_BUIC_EXTRA, mProduct.getSerialNumber() );
        startActivityForResult( registerWifiIntent, REGISTER_WIFI_REQUEST );
    }

    @Override
    public void onScannerTypeBuicManually( String configurationType ) {
        switchToBuicFragment( configurationType );
    }

    @Override
    public void onScannerBuic( String configurationType ) {
        switchToScannerFragment( configurationType );
    }

    @Override
    public void onBuicResult( final String type, Device newDevice ) {
        // type is the configuration type the fragment was started with, not the device model; for
        // example, a PRODUCT_SOCKET entry goes to handleFirstProductResult, which then switches on
        // the model.
        switch( type ) {
            case PRODUCT_ONE:
                mProduct = newDevice;
                // A One entered this way skips the ownership step and goes straight to Wi-Fi
                // setup; when firstProductType is PRODUCT_ONE, a successful setup then finishes
                // the activity.
                startRegisterWifiActivity( true );
                break;
            case PRODUCT_ONE_POWER:
                mProduct = newDevice;
                configureDeviceOwnership( mProduct );
                break;
            case PRODUCT_SOCKET:
                mSocket = newDevice;
                handleFirstProductResult( newDevice );
                break;
            default:
                break;
        }
    }

    private void handleFirstProductResult( final Device newDevice ) {

        // Socket, relay and triac devices are kept in mSocket with curtains disabled before
        // ownership is set, while blinds and blasters keep their settings; any other model, a One
        // included, is ignored and the entry screen stays.
        switch( newDevice.getModel() ) {
            case TRIAC:
            case RELAY:
            case SOCKET:
                mSocket = newDevice;
                mSocket.setCurtainEnabled( false );
                configureDeviceOwnership( mSocket );
                break;
            case BLINDS:
            case BLASTER:
                configureDeviceOwnership( newDevice );
                break;
            default:
                break;
        }

    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        Log.d( "beyond", "ConfigurationProduct Activity with request: " + requestCode + " and " + "result " + resultCode );
        switch( requestCode ) {
            case REGISTER_WIFI_REQUEST:

                // Cancel shows an error toast and keeps this activity open; any result other than
                // OK or CANCELED is ignored.
                if( resultCode == RESULT_CANCELED ) {
                    Toast.makeText( getApplicationContext(), "Erro ao configurar o Wifi do seu One", Toast.LENGTH_LONG ).show();
                    return;
                } else if( resultCode != RESULT_OK ) {
                    return;
                }

                // When the flow started as a One, Wi-Fi setup is the last step; otherwise the
                // device still needs a room.
                if( firstProductType.equals( PRODUCT_ONE ) ) {

                    Toast.makeText( this, "Wifi configurada com sucesso!", Toast.LENGTH_SHORT ).show();
                    finish();

                } else {
                    Toast.makeText( this, "Wifi configurada com sucesso, escolha em qual c\u00f4modo o produto " + "ser\u00e1 salvo", Toast.LENGTH_SHORT ).show();
                    startSelectRoomActivity();
                }
                break;
            case SELECT_ROOM_REQUEST:

                if( resultCode == RESULT_OK ) {

                    // Forwards the saved object's id to the caller; without data the result is
                    // still OK, with a null intent.
                    Intent returnIntent = null;
                    if( data != null ) {
                        String objectId = data.getStringExtra( "objectId" );
                        Log.d( "objectId", "configuration product ending: " + objectId );

                        returnIntent = new Intent();
                        returnIntent.putExtra( "objectId", objectId );
                    }

                    setResult( RESULT_OK, returnIntent );
                    finish();
                }

                // A canceled room choice also ends this activity without setting a result, so the
                // caller receives RESULT_CANCELED.
                if( resultCode == RESULT_CANCELED ) {
                    finish();
                }

                break;
            default:
                break;
        }
    }

    /**
     * Save product error
     */
    private void onSaveProductFailure( String message ) {
        buildFailureMessage( message ).show();
    }

    /**
     * Public builder whose OK button sets RESULT_CANCELED and finishes; callers must call show()
     * themselves.
     */
    public MaterialDialog.Builder buildFailureMessage( String message ) {
        return new MaterialDialog.Builder( this ).onPositive( new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick( @NonNull MaterialDialog dialog, @NonNull DialogAction which ) {
                setResult( RESULT_CANCELED );
                finish();
            }
        } ).positiveText( "Ok" ).content( message );
    }

    @Override
    protected void onDestroy() {
        // Runs when the activity finishes while firstProduct is true, so the main navigation screen
        // opens as this one closes; a recreation, as on rotation, opens nothing.
        if( firstProduct && isFinishing() ) {
            startActivity( new Intent( this, NavigationBaseActivity.class ) );
        }

        super.onDestroy();
    }

    @Override
    public void onLoadingStarted( String message ) {
        // FLAG_NOT_TOUCHABLE makes the window ignore touches until onLoadingFinished clears it; a
        // null message keeps the previous text.
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE );
        if( message != null )
            loadingText.setText( message );

        progressBarLayout.bringToFront();
        progressBarLayout.setVisibility( View.VISIBLE );
        progressBar.bringToFront();
        progressBar.setVisibility( View.VISIBLE );
    }

    @Override
    public void onLoadingFinished() {
        getWindow().clearFlags( WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE );
        progressBarLayout.setVisibility( View.INVISIBLE );
        progressBar.setVisibility( View.INVISIBLE );
    }

    @Override
    public void onBackPressed() {
        // Clearing the overlay after Back keeps the window from staying untouchable when the user
        // leaves a step mid-load.
        super.onBackPressed();
        onLoadingFinished();
    }

    @Override
    public void onSaveInstanceState( Bundle savedState ) {
        // Stored as Parcelables under the keys that onCreate reads back after recreation.
        savedState.putParcelable( STATE_SOCKET, mSocket );
        savedState.putParcelable( STATE_PRODUCT, mProduct );
        super.onSaveInstanceState( savedState );
    }

}
