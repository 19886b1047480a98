/*
 * Shows two pages of room grids in a pager, with action-bar tabs kept in step with the pages, for
 * saving either a socket/product device pair or a single peripheral. onCreate reads the mode from
 * the SAVE_TYPE extra and builds the grid item lists: existing rooms from the PeripheralStructure
 * singleton, then one entry per Types value. It hands those lists to the pager adapter. Child
 * fragments report back through the listener callbacks. Loading start and finish toggle a
 * touch-blocking progress overlay and the back-key lock, a failure shows a dialog that ends the
 * activity as cancelled, and a finished room reload ends it with RESULT_OK and the room objectId.
 */
package dm.beyond.beyondapp.activities.configuration;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.custom.GridViewItem;
import dm.beyond.beyondapp.custom.SaveProductPagerAdapter;
import dm.beyond.beyondapp.fragments.configurations.ChooseRoomFragment;
import dm.beyond.beyondapp.models.Device;
import dm.beyond.beyondapp.models.Peripheral;
import dm.beyond.beyondapp.models.PeripheralStructure;
import dm.beyond.beyondapp.models.Room;
import dm.beyond.beyondapp.utils.Helper;
import dm.beyond.beyondapp.utils.PeripheralStructurePopulator;
import dm.beyond.beyondapp.utils.Types;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class SaveProductActivity extends AppCompatActivity implements ChooseRoomFragment.SaveProductFragmentListener {

    private ProgressBar progressBar;
    private RelativeLayout progressBarLayout;
    /**
     * While true, onBackPressed ignores the back key; onLoadingStarted sets it and
     * onLoadingFinished clears it.
     */
    private boolean blockOnBackPressed = false;

    public static final String DEVICE_TYPE = "device_type";

    public static final String DEVICE_POWER = "Power";
    public static final String DEVICE_ONE = "One";

    /**
     * Intent extra keys for the socket and product Device parcelables, read only in the
     * non-peripheral mode.
     */
    public static final String ARG_SOCKET = "socket_buic";
    public static final String ARG_PRODUCT = "product_buic";

    SaveProductPagerAdapter mPagerAdapter;
    ViewPager mViewPager;
    Device mSocket;
    Device mProduct;
    Peripheral mPeripheral;
    String mSaveType;

    /**
     * Pager data: index 0 holds the user's existing rooms and index 1 holds one template item per
     * Types value, in the order populateView adds them.
     */
    List<ArrayList<GridViewItem>> items = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_product);

        // Read the save type and what is to be saved from the intent
        Intent intent = getIntent();

        // Without an intent every mode field stays null, so mSaveType is null and the product path
        // runs with a null socket and product.
        if(intent != null) {

            mSaveType = intent.getStringExtra("SAVE_TYPE");

            // Only the exact string "peripheral" selects peripheral mode; any other value, or a
            // missing extra, reads the socket and product extras instead.
            if(mSaveType != null && mSaveType.equals("peripheral")) {
                mPeripheral = intent.getParcelableExtra("PERIPHERAL");

            } else {
                mSocket = intent.getParcelableExtra(ARG_SOCKET);
                mProduct = intent.getParcelableExtra(ARG_PRODUCT);
            }
        }

        populateView();

        progressBar = findViewById(R.id.save_product_progress_bar);
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(
                getApplicationContext(), R.color.whitePure), PorterDuff.Mode.MULTIPLY);
        progressBarLayout = findViewById(R.id.save_product_progress_bar_layout);
    }

    /**
     * Builds both grid lists, then the pager for the current mode; items is appended to and never
     * cleared, so this expects a single call.
     */
    public void populateView() {

        ArrayList<GridViewItem> newRoomList = new ArrayList<>();

        // One item per Types constant, labelled with the constant's name and shown with its colour
        // and its "off" header image.
        for(Types type : Types.values()) {
            String name = type.name();

            int imgResourceId = Helper.getHeaderResourceId(getResources(), name, getApplicationContext(), "off");

            GridViewItem curItem = new GridViewItem(name, type.getColor(), imgResourceId, 0);
            newRoomList.add(curItem);
        }

        ArrayList<GridViewItem> currentRoomList = new ArrayList<>();

        // A null roomList leaves the existing-rooms page empty instead of failing.
        if(PeripheralStructure.getInstance().roomList != null) {
            for(Room room: PeripheralStructure.getInstance().roomList) {
                String name = room.getName();

                Types types;

                try {
                    // Room types are matched by upper-casing before valueOf. A stored type that
                    // matches no constant after upper-casing makes valueOf throw, and the room is
                    // then shown as GENERIC.
                    types = Types.valueOf(room.getType().toUpperCase());

                } catch(IllegalArgumentException e) {
                    types = Types.GENERIC;
                }

                int imgResourceId = Helper.getHeaderResourceId(getResources(), types.name(), getApplicationContext(), "off");

                GridViewItem curItem = new GridViewItem(name, types.getColor(), imgResourceId, 0);
                currentRoomList.add(curItem);
            }
        }
        // This order fixes the page indexes at 0 for existing rooms and 1 for new rooms, matching
        // the order in which configureTabs adds its tabs.
        items.add(currentRoomList);
        items.add(newRoomList);

        if(mSaveType != null && mSaveType.equals("peripheral")) {
            configurePagerForPeripheral();

        } else {
            configurePagerForProducts();
        }
    }

    /**
     * Product mode gives the adapter the socket and product devices; swiping to a page selects the
     * tab at the same index so the tabs follow the pager.
     */
    public void configurePagerForProducts(){
        mPagerAdapter = new SaveProductPagerAdapter(getSupportFragmentManager(), items, this, mSocket, mProduct);
        mViewPager = findViewById(R.id.pagerView);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showActionBar();
                // The tab index equals the page index because the tabs are added in the same order
                // as the item lists.
                getSupportActionBar().setSelectedNavigationItem(position);
            }
        });

        configureTabs();
    }

    /**
     * Same wiring as the product mode, except that the adapter receives the single peripheral
     * instead of the device pair.
     */
    public void configurePagerForPeripheral(){
        mPagerAdapter = new SaveProductPagerAdapter(getSupportFragmentManager(), items, this, mPeripheral);
        mViewPager = findViewById(R.id.pagerView);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showActionBar();
                getSupportActionBar().setSelectedNavigationItem(position);
            }
        });

        configureTabs();
    }

    /**
     * Switches the action bar to tab navigation and adds two tabs at positions 0 and 1, lining up
     * with the pager pages.
     */
    public void configureTabs(){
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("");

        if (actionBar != null) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        }

        ActionBar.TabListener tabListener = new ActionBar.TabListener() {
            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

                // Moves the pager to the chosen tab's page; every tab callback also re-shows the
                // action bar.
                mViewPager.setCurrentItem(tab.getPosition());
                showActionBar();
            }

            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

                showActionBar();
            }

            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

                showActionBar();
            }
        };

        // Tab text order must match the items order, since a tab's position is passed straight to
        // setCurrentItem.
        actionBar.addTab(actionBar.newTab().setText("Seus Cômodos").setTabListener(tabListener));
        actionBar.addTab(actionBar.newTab().setText("Novos Cômodos").setTabListener(tabListener));
    }

    /**
     * Called by a child fragment when a save begins: locks the back key, makes the window ignore
     * all touches, and raises the overlay and spinner above the pager. Until onLoadingFinished
     * runs, the screen takes no input.
     */
    @Override
    public void onLoadingStarted() {
        blockOnBackPressed(true);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        progressBarLayout.bringToFront();
        progressBarLayout.setVisibility(View.VISIBLE);

        progressBar.bringToFront();
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Reverses onLoadingStarted; the overlay and spinner become INVISIBLE, so they keep their
     * layout space.
     */
    @Override
    public void onLoadingFinished() {
        blockOnBackPressed(false);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        progressBarLayout.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onSaveFailure(String text) {

        MaterialDialog.Builder failureBuilder = buildFailureDialog(text);
        failureBuilder.show();
    }

    /**
     * Returns the builder without showing it. Its single Ok button always ends the activity with
     * RESULT_CANCELED and no extras, whatever the failure text.
     */
    public MaterialDialog.Builder buildFailureDialog(String text) {

        MaterialDialog.Builder failureBuilder =
                new MaterialDialog.Builder(this).
                        onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                onFinishActivity(Activity.RESULT_CANCELED, null);
                            }
                        }).
                        positiveText("Ok").
                        content(text);

        return failureBuilder;
    }

    public void showActionBar(){
        getSupportActionBar().show();
    }

    public void blockOnBackPressed(boolean value) {
            setBlockOnBackPressed(value);
    }

    /**
     * While a save is loading, the back key is swallowed, so the user cannot leave with it
     * mid-save.
     */
    @Override
    public void onBackPressed() {
        if(!isBlockOnBackPressed()) {
            super.onBackPressed();
        }
    }

    private boolean isBlockOnBackPressed() {
        return blockOnBackPressed;
    }

    private void setBlockOnBackPressed(boolean blockOnBackPressed) {
        this.blockOnBackPressed = blockOnBackPressed;
    }


    /**
     * Builds a fresh result intent, copies any bundle into its extras, and finishes. It also
     * replaces the activity's own intent, so later getIntent calls see this result rather than the
     * launch extras.
     */
    public void onFinishActivity(int result, @Nullable Bundle bundle) {
        Intent data = new Intent();
        setIntent(data);

        if(bundle != null) {
            data.putExtras(bundle);
        }

        setResult(result, data);
        finish();
    }

    /**
     * Asks PeripheralStructurePopulator to reload data with the tag "RoomFragmentStart"; the
     * listener finishes the activity only when an event carrying that same tag arrives.
     */
    public void reloadDataForPlace(String objectId) {

        PeripheralStructurePopulator.loadDataForPlace(this, new updateDataSetListener(objectId), "RoomFragmentStart");
    }

    /**
     * Remembers the room objectId and returns it with RESULT_OK once the reload reports
     * completion.
     */
    public class updateDataSetListener implements PropertyChangeListener {
        String roomObjectId = "";

        public updateDataSetListener(String objectId) {

            this.roomObjectId = objectId;
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {

            Log.i("beyond", "updateDataSetListener evt: " + evt.getSource().toString());

            // Compares the event source's toString with the tag passed in reloadDataForPlace;
            // events with any other source are only logged.
            if(evt.getSource().toString().equals("RoomFragmentStart")) {

                Bundle bundle = new Bundle();
                bundle.putString("objectId", roomObjectId);

                onFinishActivity(Activity.RESULT_OK, bundle);
            }
        }
    }

}
