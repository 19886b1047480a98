/*
 * Hosts the app's main fragments in the view_content container and swaps them from the side menu
 * or from events sent to the static CreatedObjectListener. onCreate sets up the window,
 * Crashlytics, the MQTT connection and the menu, then resolves the current place. It reads the
 * place from SharedPreferences when one is stored, and otherwise from a Parse query on places
 * owned by the current user. Loading a place's data shows a touch-blocking overlay.
 * PeripheralStructurePopulator later fires the listener, which hides the overlay and opens the
 * target fragment. A user with no places gets default objects created, then an onboarding
 * activity. Fragment changes triggered by events are committed only while the activity is resumed,
 * which the callDefaultStarterFragment flag tracks.
 */
package dm.beyond.beyondapp.activities;

import android.arch.lifecycle.Observer;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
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

import com.crashlytics.android.Crashlytics;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.activities.configuration.ConfigurationProductActivity;
import dm.beyond.beyondapp.activities.scheduled.ScheduleScenesFragment;
import dm.beyond.beyondapp.custom.MenuAdapter;
import dm.beyond.beyondapp.fragments.PlaceFragment;
import dm.beyond.beyondapp.fragments.RoomFragment;
import dm.beyond.beyondapp.fragments.SceneFragment;
import dm.beyond.beyondapp.fragments.SettingsFragment;
import dm.beyond.beyondapp.models.PeripheralStructure;
import dm.beyond.beyondapp.models.Place;
import dm.beyond.beyondapp.models.User;
import dm.beyond.beyondapp.services.mqtt.MqttClientConfigurator;
import dm.beyond.beyondapp.services.mqtt.MqttInterface;
import dm.beyond.beyondapp.utils.DefaultModels;
import dm.beyond.beyondapp.utils.PeripheralStructurePopulator;

import io.fabric.sdk.android.Fabric;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.List;

public class NavigationBaseActivity extends AppCompatActivity {

    /**
     * Intent extra that updatePlace sets to true when it opens ConfigurationProductActivity.
     */
    public static final String ADD_FIRST_PRODUCT = "firstProduct";
    /**
     * Event source strings, compared by toString() in CreatedObjectListener.propertyChange to
     * choose which fragment to open.
     */
    public static final String ROOM_FRAGMENT_START = "RoomFragmentStart";
    public static final String SCENE_FRAGMENT_START = "SceneFragmentStart";
    public static final int CONFIGURATION_PRODUCT_REQUEST_CODE = 2;
    public static final int CUSTOM_IR_REQUEST_CODE = 4;
    public static final int ADD_IR_PERIPHERAL_REQUEST_CODE = 3;
    /**
     * Request code for OnboardingActivity. Its result always opens the settings fragment, whatever
     * the result code.
     */
    public static final int ONBOARDING_INTRO_REQUEST_CODE = 5;
    public static final String OPEN_EDITABLE_MODE = "openEditableMode";

    /**
     * Static so other classes can reach the menu. onCreate replaces it each time the activity is
     * created.
     */
    public static MenuAdapter menu;
    /**
     * Static and replaced in every onCreate. The same instance is passed to fragments and to
     * PeripheralStructurePopulator, so loading results come back through it.
     */
    public static CreatedObjectListener listener;
    /**
     * Set only when the scheduled-scene menu item is chosen. SCHEDULE_SCENES_ACTIVITY results are
     * forwarded to it.
     */
    public ScheduledSceneListener scheduledSceneListener;

    public static final int SCHEDULE_SCENES_ACTIVITY = 10;

    SharedPreferences mPrefs;
    RelativeLayout progressBarLayout;
    ProgressBar progressBar;
    TextView loadingText;
    /**
     * True between onResume and onPause. callFragment commits nothing while it is false, which
     * keeps fragment transactions away from a paused activity.
     */
    boolean callDefaultStarterFragment = true;
    /**
     * Set together with nextRoomObjectId by a successful product or IR peripheral result. The next
     * ROOM_FRAGMENT_START event consumes both, opening the room fragment in editable mode on that
     * room.
     */
    boolean hasNextFragmentToEnter = false;
    String nextRoomObjectId = "";
    MqttClientConfigurator mqttClient;
    MqttInterface mqttInterface;
    /**
     * True while the loading overlay is shown, so onBackPressed ignores the back key.
     */
    private boolean backPressBlocked = false;
    NavigationBaseActivity navigationBaseActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Created before the menu and before verifyCurrentPlace, because the place-loading path
        // hands this listener to PeripheralStructurePopulator.
        listener = new CreatedObjectListener();

        setContentView(R.layout.activity_navigation_base);

        // Sets up Crashlytics
        Crashlytics crashlyticsKit = new Crashlytics();

        Fabric.with(this, crashlyticsKit);

        // Sets up user identifiers
        User user = new User();
        Crashlytics.setUserIdentifier(user.getObjectId());
        Crashlytics.setUserEmail(user.getEmail());
        Crashlytics.setUserName(user.getUsername());

        progressBar = findViewById(R.id.nav_base_progress_bar);
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.whitePure), PorterDuff.Mode.MULTIPLY);

        progressBarLayout = findViewById(R.id.progress_bar_layout);
        loadingText = findViewById(R.id.nav_base_loading_text);

        navigationBaseActivity = this;
        // Built from the application context. MqttInterface wraps the client that connect() was
        // just called on.
        mqttClient = new MqttClientConfigurator(getApplicationContext());    // Client initialization
        mqttClient.connect();   // Connecting
        mqttInterface = new MqttInterface(mqttClient.getClient());

        // Must exist before verifyCurrentPlace, which calls menu.setPlaceName, and before any
        // listener event, which calls menu.onItemSelected.
        menu = new MenuAdapter(this);
        verifyCurrentPlace();   // load Rooms defaults into the Main Fragment
    }


    /**
     * Maps the clicked menu view's id to a new fragment and highlights the matching menu entry. An
     * unknown id leaves fragment null, so nothing happens. Unlike callFragment, this adds the
     * change to the back stack, so back returns to the previous screen.
     */
    public void onClickImage(View v) {

        Fragment fragment = null;

        switch (v.getId()) {
            case R.id.menuLocal:
                fragment = PlaceFragment.newInstance(listener);
                menu.onItemSelected(MenuAdapter.MenuItem.PLACE);
                break;

            case R.id.menuRoom:
                fragment = RoomFragment.newInstance(listener);
                menu.onItemSelected(MenuAdapter.MenuItem.ROOM);
                break;

            case R.id.menuMoments:
                fragment = SceneFragment.newInstance(listener, null);
                menu.onItemSelected(MenuAdapter.MenuItem.SCENE);
                break;

            case R.id.menuScheduledScene:
                fragment = new ScheduleScenesFragment();
                menu.onItemSelected(MenuAdapter.MenuItem.SCHEDULE);
                // The cast requires ScheduleScenesFragment to implement ScheduledSceneListener,
                // otherwise a ClassCastException is thrown here.
                scheduledSceneListener = (ScheduledSceneListener) fragment;
                break;

            case R.id.menuConfig:
                fragment = new SettingsFragment();
                menu.onItemSelected(MenuAdapter.MenuItem.SETTINGS);
                break;
        }

        if (fragment != null) {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(R.id.view_content, fragment);
            transaction.addToBackStack(null);
            transaction.commit();

            menu.close();
        }
    }

    /**
     * Pops the entire back stack, because a null name with POP_BACK_STACK_INCLUSIVE removes every
     * entry. It then replaces the content without recording the change, so the new fragment
     * becomes the root. The call does nothing while the activity is not resumed.
     */
    public void callFragment(Fragment fragment) {

        if (callDefaultStarterFragment) {
            FragmentManager manager = getSupportFragmentManager();
            manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(R.id.view_content, fragment);
            transaction.commit();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        callDefaultStarterFragment = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        callDefaultStarterFragment = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards the result so fragments that started activities for a result also receive it.
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            // Results are delivered before onResume runs, when callDefaultStarterFragment is still
            // false from onPause. The flag is therefore forced to true here so the room fragment
            // can be committed at once.
            case CONFIGURATION_PRODUCT_REQUEST_CODE: // TODO improve this intent handling

                if (resultCode == RESULT_OK) {

                    if (data != null) {
                        nextRoomObjectId = data.getStringExtra("objectId");
                    }
                    hasNextFragmentToEnter = true;
                    callDefaultStarterFragment = true;

                    // Reuses the loading-complete path: an event whose source is
                    // ROOM_FRAGMENT_START makes the listener open the room fragment, using the
                    // stored room id.
                    PropertyChangeEvent evt = new PropertyChangeEvent(ROOM_FRAGMENT_START, "", "", "");
                    listener.propertyChange(evt); // load room container fragment

                }

                break;

            case ADD_IR_PERIPHERAL_REQUEST_CODE:

                if (resultCode == RESULT_OK) {

                    if (data != null) {
                        nextRoomObjectId = data.getStringExtra("objectId");
                    }
                    hasNextFragmentToEnter = true;
                    callDefaultStarterFragment = true;

                    PropertyChangeEvent evt = new PropertyChangeEvent(ROOM_FRAGMENT_START, "", "", "");
                    listener.propertyChange(evt); // load room container fragment

                }
                break;

            case SCHEDULE_SCENES_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    // Hands the returned Intent to the schedule fragment that onClickImage
                    // registered.
                    scheduledSceneListener.handleSceneEdited(data);
                }
                break;

            case ONBOARDING_INTRO_REQUEST_CODE:
                // Onboarding intro returned
                callDefaultStarterFragment = true;
                Fragment fragment = new SettingsFragment();
                menu.onItemSelected(MenuAdapter.MenuItem.SETTINGS);
                callFragment(fragment);
        }
    }

    /**
     * Every event first hides the loading overlay and unblocks input, then dispatches on the
     * source's string value. Any other source only hides the overlay.
     */
    private class CreatedObjectListener implements PropertyChangeListener, Serializable {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            Log.i("beyond", "Property change sucessfully, with source: " + evt.getSource().toString());

            onLoadingFinished();

            switch (evt.getSource().toString()) {
                case ROOM_FRAGMENT_START:

                    Fragment fragment = RoomFragment.newInstance(listener);

                    // Consumed once: the flag is cleared after the arguments are attached, so
                    // later room events open the normal view.
                    if (hasNextFragmentToEnter) {
                        Bundle args = new Bundle();
                        args.putBoolean(NavigationBaseActivity.OPEN_EDITABLE_MODE, true);
                        args.putString("objectId", nextRoomObjectId);
                        fragment.setArguments(args);
                        hasNextFragmentToEnter = false;
                    }

                    menu.onItemSelected(MenuAdapter.MenuItem.ROOM);
                    callFragment(fragment);
                    break;

                case SCENE_FRAGMENT_START:
                    callFragment(SceneFragment.newInstance(listener, null));
                    break;
            }
        }
    }

    /**
     * Returns true when a place id or place name is stored in preferences. In that case it copies
     * the stored id, name and multiplier into PeripheralStructure, shows the name in the menu and
     * starts loading rooms. Otherwise it asks Parse for the user's first place and loads its data.
     * A stored name without an id leaves placeId as an empty string.
     */
    private boolean verifyCurrentPlace() {

        mPrefs = getSharedPreferences(getString(R.string.preferences_file_key), MODE_PRIVATE);

        if (mPrefs.contains("currentPlace") || mPrefs.contains("currentPlaceName")) {

            PeripheralStructure.getInstance().placeId = getCurrentPlaceId();
            PeripheralStructure.getInstance().priceMultiplier = getCurrentPriceMultiplier();
            PeripheralStructure.getInstance().placeName = getCurrentPlaceName();
            menu.setPlaceName(getCurrentPlaceName());

            loadDataForPlace(ROOM_FRAGMENT_START);

            if (!mPrefs.contains("currentPriceMultiplier")) {
                PeripheralStructure.getInstance().priceMultiplier = mPrefs.getFloat("currentPriceMultiplier", 0f);
            }

            return true;
        } else {
            setFirstCurrentPlace(true);
        }
        return false;
    }

    /**
     * Shows the overlay with the loading text. PeripheralStructurePopulator later fires the
     * listener with the given target, which hides the overlay and opens the fragment.
     */
    public void loadDataForPlace(String target) {
        onLoadingStarted(getString(R.string.nav_base_loading_text));
        PeripheralStructurePopulator.loadDataForPlace(this, listener, target);
    }

    /**
     * Persists the three place keys with apply(), an asynchronous disk write, and mirrors them
     * into PeripheralStructure and the menu. priceMultiplier must not be null, because putFloat
     * takes a primitive and unboxing null throws.
     */
    public void setCurrentPlace(String id, String name, Float priceMultiplier) {

        mPrefs = getSharedPreferences(getString(R.string.preferences_file_key), MODE_PRIVATE);

        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString("currentPlace", id);
        editor.putString("currentPlaceName", name);
        editor.putFloat("currentPriceMultiplier", priceMultiplier);
        editor.apply();

        Log.i("beyond", "Setting current place id: " + id);

        PeripheralStructure.getInstance().placeId = id;
        PeripheralStructure.getInstance().placeName = name;
        PeripheralStructure.getInstance().priceMultiplier = priceMultiplier;
        menu.setPlaceName(name);
    }

    /**
     * Returns an empty string both when the key is absent and when mPrefs is still unassigned,
     * since the NullPointerException is caught.
     */
    public String getCurrentPlaceId() {
        try {
            return mPrefs.getString("currentPlace", "");
        } catch (NullPointerException e) {
            return "";
        }
    }

    /**
     * Needs mPrefs to be assigned already, which verifyCurrentPlace, setCurrentPlace and
     * cleanCurrentPlace do. The default is 0 when the key is absent.
     */
    public Float getCurrentPriceMultiplier() {
        return mPrefs.getFloat("currentPriceMultiplier", 0f);
    }

    public String getCurrentPlaceName() {
        return mPrefs.getString("currentPlaceName", "");
    }

    /**
     * Opens product configuration flagged as the first product and closes this activity, so
     * returning from it does not come back here.
     */
    public void updatePlace() {
        Intent i = new Intent(getApplicationContext(), ConfigurationProductActivity.class);
        i.putExtra(ADD_FIRST_PRODUCT, true);
        startActivity(i);
        finish();
    }

    /**
     * Queries places owned by the current Parse user. An empty result is treated as a first login.
     * Otherwise the first returned place becomes the current place. loadData chooses between
     * loading its rooms and opening product configuration. A query error is only logged, so any
     * overlay already shown stays visible.
     */
    public void setFirstCurrentPlace(final boolean loadData) {
        ParseQuery<Place> placeQuery = ParseQuery.getQuery(Place.class);
        placeQuery.whereEqualTo("owner", ParseUser.getCurrentUser());
        placeQuery.findInBackground(new FindCallback<Place>() {
            @Override
            public void done(List<Place> place, ParseException e) {
                if (e == null) {

                    if (place.isEmpty()) {
                        handleUserFirstLogin();
                    } else {
                        setCurrentPlace(place.get(0).getObjectId(), place.get(0).getName(), place.get(0).getPriceMultiplier());

                        PeripheralStructure.getInstance().placeId = getCurrentPlaceId();
                        PeripheralStructure.getInstance().placeName = getCurrentPlaceName();
                        PeripheralStructure.getInstance().priceMultiplier = place.get(0).getPriceMultiplier();

                        if (loadData) {
                            Log.d("place", "Saved first place: " + place.get(0).getObjectId());
                            PeripheralStructure.getInstance().placeId = getCurrentPlaceId();
                            PeripheralStructure.getInstance().placeName = getCurrentPlaceName();
                            loadDataForPlace(ROOM_FRAGMENT_START);
                        } else {
                            updatePlace();
                        }
                    }

                } else {
                    Log.d("place", "Error: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Shows the overlay, then observes DefaultModels' status tied to this activity's lifecycle,
     * registering the observer before createDefaultObjects starts. A null status is ignored.
     * SUCCESS adopts the created place, and ERROR hides the overlay and shows a toast.
     */
    private void handleUserFirstLogin() {
        onLoadingStarted(getString(R.string.creating_default_objects));
        final DefaultModels defaultModels = new DefaultModels();
        defaultModels.getDataStatus().observe(this, new Observer<DefaultModels.Status>() {
            @Override
            public void onChanged(@Nullable DefaultModels.Status status) {
                if (status == null) {
                    return;
                }
                switch (status) {
                    case SUCCESS:
                        updateFirstPlace(defaultModels.getFirstPlace());
                        break;
                    case ERROR:
                        onLoadingFinished();
                        Toast.makeText(getApplicationContext(),
                                R.string.creating_default_objects_error,
                                Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        });
        defaultModels.createDefaultObjects(this);
    }

    /**
     * Saves the new place, starts loading its rooms and launches the onboarding intro. The intro's
     * result opens settings through onActivityResult.
     */
    private void updateFirstPlace(Place place) {
        setCurrentPlace(place.getObjectId(), place.getName(), place.getPriceMultiplier());
        loadDataForPlace(ROOM_FRAGMENT_START);
        startOnboardingIntro();
    }

    private void startOnboardingIntro() {
        Intent intent = new Intent(this, OnboardingActivity.class);
        intent.putExtra(
                OnboardingActivity.ONBOARDING_TYPE_EXTRA,
                OnboardingActivity.OnboardingOptions.INTRO);
        startActivityForResult(intent, ONBOARDING_INTRO_REQUEST_CODE);
    }

    @Override
    public void onBackPressed() {

        // Ignored while loading. Otherwise the default handling pops a back stack entry or
        // finishes the activity, and then the menu closes if it was open.
        if (!backPressBlocked) {
            super.onBackPressed();
            if (menu.isOpen()) {
                menu.close();
            }
        }
    }

    /**
     * Removes the place id and name with synchronous commit(), but keeps the price multiplier. A
     * later verifyCurrentPlace therefore finds no stored place and falls back to the Parse query.
     */
    public void cleanCurrentPlace() {
        mPrefs = getSharedPreferences(getString(R.string.preferences_file_key), MODE_PRIVATE);

        if (mPrefs.contains("currentPlace")) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.remove("currentPlace");
            editor.commit();
        }

        if (mPrefs.contains("currentPlaceName")) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.remove("currentPlaceName");
            editor.commit();
        }

        Log.d("Place", "Cleaning current place preference.");
    }

    /**
     * Acts only once all three views are bound. FLAG_NOT_TOUCHABLE makes the window ignore all
     * touches until onLoadingFinished clears it. A null message keeps whatever text was shown
     * before.
     */
    public void onLoadingStarted(String message) {

        if (loadingText != null && progressBarLayout != null && progressBar != null) {

            this.backPressBlocked = true;

            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

            if (message != null) {
                loadingText.setText(message);
            }

            progressBarLayout.bringToFront();
            progressBarLayout.setVisibility(View.VISIBLE);
            progressBar.bringToFront();
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the back-press block and the touch flag even if onLoadingStarted never set them.
     * progressBar is assumed non-null whenever progressBarLayout is, since onCreate binds both.
     */
    public void onLoadingFinished() {
        this.backPressBlocked = false;

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        if (progressBarLayout != null) {
            progressBarLayout.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Implemented by the fragment registered in onClickImage. It receives the Intent from a
     * successful SCHEDULE_SCENES_ACTIVITY result.
     */
    public interface ScheduledSceneListener {
        void handleSceneEdited(Intent data);
    }

}
