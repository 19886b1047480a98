/*
 * Shows each room from the shared PeripheralStructure singleton as a grid tile, building one
 * GridViewItem per room in onCreateView and registering the adapter in the singleton's shared
 * adapter list. A tap toggles every peripheral in a room on a background thread pool. After a tap,
 * status broadcasts are ignored for three seconds so they cannot overwrite the icon the user just
 * set. A long press, or a redirect request passed in the arguments, replaces this screen with
 * RoomDetailFragment on the back stack, and onDestroyView undoes the adapter registration and the
 * broadcast receiver.
 */
package dm.beyond.beyondapp.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.activities.NavigationBaseActivity;
import dm.beyond.beyondapp.activities.OnboardingActivity;
import dm.beyond.beyondapp.custom.CustomAnimatedGridView;
import dm.beyond.beyondapp.custom.GridViewItem;
import dm.beyond.beyondapp.models.PeripheralStructure;
import dm.beyond.beyondapp.models.Room;
import dm.beyond.beyondapp.utils.Helper;
import dm.beyond.beyondapp.utils.Types;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RoomFragment extends BaseGridFragment {

    private final static String TAG = "RoomFragment";
    /**
     * Reassigned in onCreateView to the singleton's own list reference, so setRoomOn calls here
     * change the shared rooms directly.
     */
    private List<Room> roomList = new ArrayList<>();
    private CustomAnimatedGridView adapter;
    private GridView gridView;
    /**
     * Kept index-aligned with roomList: item i is built from room i, so one grid position
     * addresses both lists.
     */
    private ArrayList<GridViewItem> gridViewItems;
    /**
     * A single instance per fragment, so the object unregistered in onDestroyView is the same one
     * registered in populateGridItems.
     */
    private UpdateRoomStatusReceiver mUpdateRoomStatusReceiver = new UpdateRoomStatusReceiver();
    private TextView headerTitle;
    private ImageView headerLeftButton;
    private ImageView headerRightButton;
    private PropertyChangeListener listener;

    /**
     * Set in onCreate from the arguments and cleared the first time startDetailedFragment runs, so
     * the detail screen opens only once.
     */
    private boolean redirect = false;
    private String nextRoomObjectId = "";

    View customGridView;
    Timer updateAdapterTimer = new Timer();
    /**
     * False for LOCK_NOTIFY_TIME_MILLISECONDS after a tap; the Timer thread sets it back to true.
     */
    boolean lockNotifyDelayElapsed = true;
    private final int LOCK_NOTIFY_TIME_MILLISECONDS = 3000;
    /**
     * Runs Room.updateAllPeripherals off the main thread; a cached pool creates threads as needed,
     * so rapid taps do not wait on each other.
     */
    private ExecutorService pool = Executors.newCachedThreadPool();


    /**
     * The listener is stored here and later handed to every RoomDetailFragment and
     * CreateRoomFragment this screen opens.
     */
    public static RoomFragment newInstance(PropertyChangeListener listener){
        RoomFragment roomFragment = new RoomFragment();
        roomFragment.setListener(listener);
        return roomFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Update menu for a cleaner screen when redirection is needed
        if (getArguments() != null && getArguments().getBoolean(NavigationBaseActivity.OPEN_EDITABLE_MODE)){
            if (getActivity() instanceof NavigationBaseActivity){
                NavigationBaseActivity baseActivity = (NavigationBaseActivity) getActivity();
                // The loading state started here is ended by onLoadingFinished in onDestroyView.
                baseActivity.onLoadingStarted(null);
            }
            redirect = true;
            // Looked up by findRoomPosition once the grid has been built.
            nextRoomObjectId = getArguments().getString("objectId");

        }
        // Runs on every onCreate, but starts the onboarding screen only while ROOMS is missing
        // from the stored set.
        verifyOnboarding();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebind layout to use it when going back to this fragment
        View view = getView();
        // getView is null before onCreateView or after the view is destroyed, and there is nothing
        // to bind then.
        if(view == null) return;
        bindLayout(view);
        initializeHeader();
    }

    private void verifyOnboarding(){
        // Sending onboarding flow
        Activity activity = getActivity();
        if (activity == null){
            Log.d(TAG, "No activity binded, unable to verify onboarding need");
            return;
        }

        // Verify if user has already seen onboarding for this tab
        SharedPreferences prefs = activity.getSharedPreferences(
                getString(R.string.preferences_file_key), Context.MODE_PRIVATE);
        // The set holds the names of the onboarding tabs already seen; this class only reads it
        // and never writes it.
        Set<String> values = prefs.getStringSet("onboarding-read", new HashSet<>());

        if (values.contains(OnboardingActivity.OnboardingOptions.ROOMS.name())){
            return;
        }
        // Starting onboarding only when SharedPreferences aren't set.
        Intent onboardingIntent = new Intent(activity, OnboardingActivity.class);
        // The enum constant travels as a Serializable extra.
        onboardingIntent.putExtra("onboarding-type-extra", OnboardingActivity.OnboardingOptions.ROOMS);
        startActivity(onboardingIntent);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Show status bar
        Helper.showStatusBar(getActivity(), true);

        // Unlock side menu
        NavigationBaseActivity.menu.lock(false);

        // Get list items from Structure
        roomList = PeripheralStructure.getInstance().roomList;

        // View Binding
        View view = inflater.inflate(R.layout.fragment_gridview, container, false);
        // The header views are bound here and again in onResume, because the fields must point at
        // the current view.
        bindLayout(view);
        initializeHeader();

        // Populate grid
        gridViewItems = new ArrayList<>();
        // The list is recreated before populating, so a recreated view does not append duplicate
        // tiles. populateGridItems also registers the receiver and attaches the adapter.
        populateGridItems();

        return view;
    }

    private void bindLayout(View view){
        // The layout's grid itself has this id, so populateGridView's findViewById on it returns
        // the same view.
        customGridView = view.findViewById(R.id.fragmentGridView);
        headerTitle  = view.findViewById(R.id.header_text);
        headerLeftButton = view.findViewById(R.id.cancel_icon);
        headerRightButton = view.findViewById(R.id.ok_icon);
    }

    private void initializeHeader(){
        // Init header
        if (headerTitle == null || headerRightButton == null || headerLeftButton == null){
            // If the layout lacks any of these header views, the header is left untouched.
            return;
        }
        headerTitle.setText(PeripheralStructure.getInstance().placeName);
        headerRightButton.setVisibility(View.VISIBLE);

        headerRightButton.setImageResource(R.drawable.ic_add_white);
        headerRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCreateNewRoom();
            }
        });

        headerLeftButton.setImageResource(R.drawable.ic_menu_black_24dp);
        headerLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The left button toggles the side menu: it closes the menu if open, otherwise
                // shows it.
                if (NavigationBaseActivity.menu.isOpen()){
                    NavigationBaseActivity.menu.close();
                    return;
                }
                NavigationBaseActivity.menu.showMenu();

            }
        });
    }

    @Override
    public void populateGridItems() {
        if(roomList != null) {
            for (Room room : roomList) {
                String name = room.getName();
                Types type;
                // Read type setting GENERIC as default
                try {
                    // Matches the room type case-insensitively against the Types constants: for
                    // example "bedroom" becomes BEDROOM if that constant exists, and any unknown
                    // name falls back to GENERIC.
                    type = Types.valueOf(room.getType().toUpperCase());
                } catch (IllegalArgumentException e) {
                    type = Types.GENERIC;
                }
                // Create grid view item
                GridViewItem gridViewItem = new GridViewItem( name, type.getColor(),
                        Helper.getHeaderResourceId(this.getResources(), type.name(), this.getContext(), "on"),
                        Helper.getHeaderResourceId(this.getResources(), type.name(), this.getContext(), "off"));
                // The tile starts from the room's current on/off state.
                gridViewItem.setHeaderStatus(room.isRoomOn());
                gridViewItems.add(gridViewItem);
            }
        }

        // Registered after the items exist, so an early broadcast finds roomList filled.
        registerBroadcastReceivers();
        populateGridView();

    }

    private void registerBroadcastReceivers(){
        // The action string must match the one used by whoever sends room state updates.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(this.mUpdateRoomStatusReceiver,
                new IntentFilter("room-state-update-receiver-filter"));
    }

    private void unregisterBroadcastReceivers(){
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(this.mUpdateRoomStatusReceiver);
    }

    private void populateGridView(){
        gridView = customGridView.findViewById(R.id.fragmentGridView);
        // create new CustomAnimatedGridView adapter
        adapter = new CustomAnimatedGridView(customGridView.getContext(), gridViewItems, this);

        // The shared list is created lazily by the first grid, and each grid view adds its own
        // adapter and removes it on destroy.
        if(PeripheralStructure.getInstance().adapters == null) {
            PeripheralStructure.getInstance().adapters = new ArrayList<>();
        }
        PeripheralStructure.getInstance().adapters.add(adapter);

        // setting grid view adapter
        gridView.setAdapter(adapter);

        // Runs after the adapter is set, so a redirect leaves this grid built behind it on the
        // back stack.
        startDetailedFragment();
    }

    private void startDetailedFragment(){
        // Start detailed fragment when redirection was requested
        if (redirect){

            // Forcing only one time redirection
            redirect = false;

            // Redirect
            Bundle params = new Bundle();
            // findRoomPosition returns 0 when no id matches, so the first room is opened instead.
            // This needs roomList to hold at least one room.
            int roomIndex = findRoomPosition();
            params.putString("roomType", roomList.get(roomIndex).getType());
            params.putString("roomName", roomList.get(roomIndex).getName());
            params.putString("roomObjectId", roomList.get(roomIndex).getObjectId());
            params.putBoolean("roomCreateOperation", false);
            // TODO -> Let server set this flag if user is onboarding
            params.putBoolean("roomIsEditable", true);
            // Unlike a long press, which passes roomIsEditable false, a redirect opens the detail
            // screen editable.
            params.putInt("position", roomIndex);
            Fragment fragment = RoomDetailFragment.newInstance(listener);
            fragment.setArguments(params);
            // Allow to come back to this screen
            onClickAction(fragment);
        }
    }

    private int findRoomPosition(){
        int position = 0;
        // Walks the singleton list, which is the same object as roomList after onCreateView; for
        // example, if the id belongs to the third room, the result is 2.
        for (Room room: PeripheralStructure.getInstance().roomList){
            if (room.getObjectId().equals(nextRoomObjectId)){
                position = PeripheralStructure.getInstance().roomList.indexOf(room);
                break;
            }
        }

        return position;
    }

    private void onClickAction(Fragment fragment) {
        // Go to RoomDetail Fragment
        FragmentManager fragmentManager = getFragmentManager();
        // Adding to the back stack makes Back restore this grid. replace destroys this view, which
        // triggers onDestroyView's cleanup.
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // TODO -> Verify this tag
        transaction.addToBackStack("RoomFragment");
        transaction.replace(R.id.view_content, fragment, "roomDetailFragment");
        transaction.commit();
    }

    @Override
    public void setAllPeripheralsState(final int position) {
        // getting current status
        Room room = roomList.get(position);
        // room and roomList.get(position) are the same object, so the flip below and the
        // background update use one consistent target state.
        boolean currentStatus = room.isRoomOn();

        // setting the inverse status
        roomList.get(position).setRoomOn(!currentStatus);
        // refreshing all peripherals with new status in background
        sendRoomPeripheralsInBackground(room, !currentStatus);

    }

    public void sendRoomPeripheralsInBackground(final Room room, final boolean statusToGo)
    {
        // The Runnable calls getContext when it runs on the pool thread, not when it is queued.
        pool.execute(new Runnable() {
            @Override
            public void run() {
                room.updateAllPeripherals(statusToGo, getContext());
            }
        });
    }

    public void setListener(PropertyChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void longClickedGridItem(int position){
        // Call Room Creation/Edit
        Bundle params = new Bundle();
        params.putString("roomType", roomList.get(position).getType());
        params.putString("roomName", roomList.get(position).getName());
        params.putString("roomObjectId", roomList.get(position).getObjectId());
        params.putBoolean("roomCreateOperation", false);
        // TODO -> Let server set this flag if user is onboarding
        params.putBoolean("roomIsEditable", false);
        params.putInt("position", position);
        Fragment fragment = RoomDetailFragment.newInstance(listener);
        fragment.setArguments(params);
        fragment.setArguments(params);
        onClickAction(fragment);
    }

    private void onCreateNewRoom() {
        // Call Room Creation/Details
        Fragment fragment = CreateRoomFragment.newInstance(listener);
        onClickAction(fragment);
    }

    @Override
    public void clickedGridItem(final int position, ImageView viewButton, ImageView imageButtonGridOn, boolean modify) {
        // gridViewItems and roomList share indices, as built in populateGridItems.
        final GridViewItem item = gridViewItems.get(position);
        // if not a lamp, don't send the state to the server
        if(!roomList.get(position).hasLamp()) {
            // Rooms without a lamp ignore taps entirely: no toggle, no icon change and no lock.
            Log.d(TAG, "Room doesn't have lamp.");
            return;
        }
        // negate the old status and update the icon
        if(modify) {
            // The header and the room are each flipped once, so they stay equal if they were equal
            // before the tap.
            item.setHeaderStatus(!item.isHeaderStatus());
            item.updateHeader();
            setAllPeripheralsState(position);
        }
        // The icon follows the room's state whether or not modify is set.
        updateRoomIconAtPosition(position, roomList.get(position).isRoomOn());
        // Starts the window in which incoming status broadcasts are dropped, so a stale server
        // state does not revert the tap.
        lockScreenUpdatesByNotify();
    }

    public void updateRoomIconAtPosition(int position, boolean status)
    {
        // getChildAt counts only visible rows: for position 10 with first visible 8, it reads
        // child 2. Off-screen tiles give null and are skipped.
        View v = gridView.getChildAt(position -
                gridView.getFirstVisiblePosition());

        if(v == null) {
            return;
        }
        // The row stores its on/off icon view as a tag under this id.
        ImageView icon = (ImageView) v.getTag(R.id.imageButtonGridOn);
        if(status) {
            icon.setImageResource(gridViewItems.get(position).getHeaderOn());
        }
        else {
            icon.setImageResource(gridViewItems.get(position).getHeaderOff());
        }
    }

    private void lockScreenUpdatesByNotify()
    {
        // A cancelled Timer cannot be reused, so a new one is made. Each tap restarts the window:
        // taps at 0 s and 2 s keep notifications blocked until 5 s.
        updateAdapterTimer.cancel();
        updateAdapterTimer = new Timer();
        lockNotifyDelayElapsed = false;
        // counting for 3 seconds to allow update room state again
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                lockNotifyDelayElapsed = true;
            }
        };
        updateAdapterTimer.schedule(timerTask, LOCK_NOTIFY_TIME_MILLISECONDS);
    }

    public void onRoomStatusChangedByNotify(Room updatedRoom)
    {
        // Notifications arriving inside the window are dropped, not queued, so that room's icon
        // waits for the next broadcast.
        if(lockNotifyDelayElapsed) {
            // The room is found by equality, so a room not in the list gives -1 and is ignored.
            int position = roomList.indexOf(updatedRoom);
            if(position == -1) {
                return;
            }
            updateRoomIconAtPosition(position, updatedRoom.isRoomOn());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(PeripheralStructure.getInstance().adapters != null) {
            PeripheralStructure.getInstance().adapters.remove(adapter);
        }

        if (getActivity() instanceof NavigationBaseActivity){
            // The receiver is unregistered only when hosted by NavigationBaseActivity, matching
            // the activity type that receives onLoadingFinished.
            unregisterBroadcastReceivers();
            NavigationBaseActivity baseActivity = (NavigationBaseActivity) getActivity();
            baseActivity.onLoadingFinished();
        }
    }

    public class UpdateRoomStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                // LocalBroadcastManager delivers on the main thread, so the icon update can touch
                // views. Any exception from the extra or the update is printed and dropped.
                Room room = intent.getParcelableExtra("room-extra");
                onRoomStatusChangedByNotify(room);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
