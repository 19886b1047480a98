/*
 * Renders the detail screen for one room of the current place: the header icon, title and
 * background follow the room's type and on state, and an expandable list shows one group row per
 * peripheral. onCreate reads the arguments and the shared PeripheralStructure singleton to pick
 * either the existing room at the given position or a new unsaved Room, then onCreateView binds
 * the views and builds the list through populateView, addToListView and renderList. The right and
 * left header buttons switch between view and edit mode through editMode, which flips isEditMode
 * and, when leaving edit mode, writes the type and peripherals back with Parse background saves.
 * Local broadcasts, the room type picker's listener and the shouldUpdate observer feed outside
 * changes back into the header icon and the list.
 */
package dm.beyond.beyondapp.fragments;

import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.parse.DeleteCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.activities.NavigationBaseActivity;
import dm.beyond.beyondapp.activities.OnboardingActivity;
import dm.beyond.beyondapp.activities.configuration.SaveProductActivity;
import dm.beyond.beyondapp.custom.CustomExpandListPeripheral;
import dm.beyond.beyondapp.custom.expandableListItems.ChildItem;
import dm.beyond.beyondapp.custom.expandableListItems.GroupItem;
import dm.beyond.beyondapp.models.Peripheral;
import dm.beyond.beyondapp.models.PeripheralStructure;
import dm.beyond.beyondapp.models.Place;
import dm.beyond.beyondapp.models.Room;
import dm.beyond.beyondapp.utils.Helper;
import dm.beyond.beyondapp.utils.PeripheralStructurePopulator;
import dm.beyond.beyondapp.utils.Types;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The room shown is identified by its index in PeripheralStructure's roomList, and peripheralList
 * is that room's list, so position, currentRoom and peripheralList must stay in step;
 * visiblePeripheralList holds only the peripherals that actually got a row.
 */
public class RoomDetailFragment extends BaseDetailFragment {

    private static final String TAG = "RoomDetailFragment";

    /**
     * Bundle keys read in onCreate; the caller puts the room's fields under these names.
     */
    static final String ROOM_TYPE = "roomType";
    static final String ROOM_NAME = "roomName";
    static final String ROOM_OBJECT_ID = "roomObjectId";
    static final String ROOM_CREATE_OPERATION = "roomCreateOperation";
    static final String ROOM_EDIT_MODE = "roomIsEditable";
    static final String POSITION = "position";

    CustomExpandListPeripheral adapter;
    ExpandableListView expandableListView;
    List<GroupItem> groupItemList;
    TextView titleTopDetail;
    List<Peripheral> peripheralList;
    /**
     * Peripherals in the order their rows were added, so an index here matches the same row in
     * groupItemList; in edit mode groupItemList has one extra trailing row for deleting the room.
     * updatePeripheralCell looks rows up through this list.
     */
    List<Peripheral> visiblePeripheralList = new ArrayList<>();
    /**
     * Set to groupItemList just before navigating to the peripheral editor or the type picker, so
     * the next rebuild reuses those row titles instead of the peripheral names; populateView
     * clears it after one rebuild.
     */
    List<GroupItem> groupItemListSavedInstance;
    Room currentRoom;
    List<Room> roomList;
    PropertyChangeListener listener;
    EditText titleEdit;
    String placeId;
    View view;
    String roomType = "";
    String roomName = "";
    /**
     * Latest text taken from titleEdit on focus changes and on cancel; while it is empty the
     * header falls back to roomName.
     */
    String temporaryTitle = "";
    String roomObjectId;
    int position = -1;
    boolean isOn = false;
    boolean isEditMode = false;
    boolean isCreateOperation;
    ImageButton iconTopDetailOn;
    ImageButton leftIcon;
    ImageButton rightIcon;
    ViewSwitcher viewSwitcher;

    /**
     * Both receivers are registered in onCreate and unregistered in onDestroy, so they live as
     * long as the fragment, not just its view.
     */
    UpdatePeripheralCellReceiver mPeripheralCellReceiver = new UpdatePeripheralCellReceiver();
    UpdateRoomCellReceiver mRoomCellReceiver = new UpdateRoomCellReceiver();

    /**
     * The listener is kept in a field rather than in the arguments; it is handed to
     * loadDataForPlace after a room is created or deleted.
     */
    public static RoomDetailFragment newInstance(PropertyChangeListener listener) {

        RoomDetailFragment newFragment = new RoomDetailFragment();
        newFragment.setListener(listener);

        return newFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The place id and room list come from the shared singleton, so PeripheralStructure must
        // already be loaded when this fragment is created.
        placeId = PeripheralStructure.getInstance().placeId;

        roomList = PeripheralStructure.getInstance().roomList;

        if (getArguments() != null) {
            Log.i("beyond", "Room arguments is not null");
            Log.i("beyond", "Room name from bundle " + getArguments().getString(ROOM_NAME));
            // When arguments exist, getInt returns 0 for a missing POSITION, so the -1 default
            // only survives when no arguments are set at all.
            position = getArguments().getInt(POSITION);
            roomType = getArguments().getString(ROOM_TYPE);
            roomName = getArguments().getString(ROOM_NAME);
            roomObjectId = getArguments().getString(ROOM_OBJECT_ID);
            isCreateOperation = getArguments().getBoolean(ROOM_CREATE_OPERATION);
            isEditMode = getArguments().getBoolean(ROOM_EDIT_MODE);
        }

        // In a create operation peripheralList stays null, which populateView treats as nothing to
        // list; an existing room with a null list gets an empty one so later loops need no null
        // check.
        if (position != -1 && !isCreateOperation && PeripheralStructure.getInstance().roomList != null) {
            peripheralList = PeripheralStructure.getInstance().roomList.get(position).getPeripheralList();
            if (peripheralList == null)
                peripheralList = new ArrayList<>();
        }

        // An existing room is looked up by position; a create operation instead builds a local
        // Room from the arguments.
        if (!isCreateOperation) {
            if (roomList != null) {
                currentRoom = roomList.get(position);
            }
        } else
            createRoomInstance();

        if (getActivity() instanceof NavigationBaseActivity) {
            ((NavigationBaseActivity) getActivity()).onLoadingFinished();
        }

        // Receivers are registered before the view exists, so a broadcast can arrive before
        // onCreateView has bound the header icon.
        registerBroadcastReceivers();

        verifyOnboarding();

        // shouldUpdate is inherited; the observer is tied to this fragment's lifecycle and
        // rebuilds the list each time the value turns true.
        shouldUpdate.observe(this, updateObserver);
    }

    /**
     * Builds a Room that only points at roomObjectId, without fetching it, and sets type and name
     * locally; nothing is saved here, and the right button later saves a separate new Room.
     */
    private void createRoomInstance() {
        currentRoom = (Room) ParseObject.createWithoutData("Room", roomObjectId);
        currentRoom.setType(roomType);
        currentRoom.setName(roomName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view lookups must come first: the list, header setters and setNavigationButtonViews
        // all use these fields, and setNavigationButtonViews may call editMode, which flips the
        // viewSwitcher.
        view = inflater.inflate(R.layout.fragment_detail, container, false);

        iconTopDetailOn = view.findViewById(R.id.icon_tiledetail_turnOn);
        leftIcon = view.findViewById(R.id.cancel_icon);
        rightIcon = view.findViewById(R.id.ok_icon);
        viewSwitcher = view.findViewById(R.id.viewswitcher_tiledetail);
        titleTopDetail = view.findViewById(R.id.header_text);
        titleEdit = view.findViewById(R.id.editText_tiledetail);

        Helper.showStatusBar(getActivity(), true);
        setExpandableList();
        setIconTile();
        setTitleTile(roomName);
        setNavigationButtonViews();
        changeBackgroundTile();

        return view;
    }

    /**
     * Starts the room-detail onboarding screen unless that option's name is already in the stored
     * onboarding-read set; with no activity attached it returns without checking. Nothing here
     * adds the name to the set.
     */
    private void verifyOnboarding() {
        final Activity activity = getActivity();

        if (activity == null) {
            Log.d("RoomFragment", "No activity binded, unable to verify onboarding need");
            return;
        }

        SharedPreferences prefs = activity.getSharedPreferences(
                getString(R.string.preferences_file_key),
                Context.MODE_PRIVATE
        );

        Set<String> onboardingRead = prefs.getStringSet("onboarding-read", new HashSet<>());

        if (onboardingRead.contains(OnboardingActivity.OnboardingOptions.ROOM_DETAIL.name())) {
            return;
        }

        Intent startOnboardingIntent = new Intent(activity, OnboardingActivity.class);
        startOnboardingIntent.putExtra(
                "onboarding-type-extra",
                OnboardingActivity.OnboardingOptions.ROOM_DETAIL
        );
        startActivity(startOnboardingIntent);
    }

    /**
     * The list is built only for a room with a non-empty object id; otherwise the existing rows
     * and adapter are left as they are.
     */
    private void setExpandableList() {

        if (roomObjectId != null && !roomObjectId.isEmpty()) {

            populateView();
        }
    }

    /**
     * Rebuilds groupItemList and visiblePeripheralList from peripheralList. In view mode hidden
     * peripherals are skipped; in edit mode every peripheral gets a row and a delete-room row is
     * appended, e.g. three peripherals with one hidden give two rows in view mode and four in edit
     * mode. With a null peripheralList both lists stay empty and no new adapter is set.
     */
    private void populateView() {

        groupItemList = new ArrayList<>();
        visiblePeripheralList = new ArrayList<>();

        if (peripheralList == null) {
            return;
        }

        for (Peripheral peripheral : peripheralList) {
            if (!isEditMode && peripheral.getHidden())
                continue;
            addToListView(peripheral);
        }

        // Cleared after the loop so saved titles are reused for exactly one rebuild.
        groupItemListSavedInstance = null;

        // The delete-room row is last and has no peripheral in visiblePeripheralList, so its index
        // is one past the last peripheral.
        if (isEditMode) {

            GroupItem item = new GroupItem();
            item.setTitle(getString(R.string.delete_room));
            item.setBackgroundResource(R.color.blackBackground);
            groupItemList.add(item);

        }

        renderList();

        // Keeps the room's own list pointing at the list the rows were built from.
        currentRoom.setPeripheralList(peripheralList);
    }

    /**
     * Builds one group row for a peripheral: title, type key, hidden flag, a child panel in view
     * mode, the colour of the room type and the left icon, then records the peripheral in
     * visiblePeripheralList so both lists grow together.
     */
    private void addToListView(Peripheral peripheral) {

        GroupItem item = new GroupItem();

        // The saved rows come from edit mode, where every peripheral has a row, so the
        // peripheral's index in the full peripheralList finds its matching row.
        if (groupItemListSavedInstance != null)
            item.setTitle(groupItemListSavedInstance.get

                    (peripheralList.indexOf(peripheral)).getTitle());
        else
            item.setTitle(peripheral.getName());

        String type;

        // The io code picks the row's type key; IR devices are split again by device type, e.g.
        // device type 3 gives discPlayer and 9 gives custom, while an io code with no case gives
        // lamp.
        switch (peripheral.getIo()) {

            case Peripheral.LAMP:
                type = "lamp";
                break;
            case Peripheral.OUTLET:
                type = "wallsocket";
                break;
            case Peripheral.IR:
                switch (peripheral.getIrDeviceType()) {
                    case 0:
                        type = "television";
                        break;
                    case 1:
                        type = "airconditioner";
                        break;
                    case 2:
                        type = "avReceiver";
                        break;
                    case 3:
                        type = "discPlayer";
                        break;
                    case 4:
                        type = "mediaStreamer";
                        break;
                    case 5:
                        type = "projector";
                        break;
                    case 6:
                        type = "setTopBox";
                        break;
                    default:
                        type = "custom";
                        break;
                }
                break;
            case Peripheral.CURTAIN:
                type = "curtain";
                break;
            case Peripheral.RF:
                type = "custom";
                break;
            case 8:
                type = "sensor";
                break;
            default:
                type = "lamp";
        }
        item.setType(type);
        item.setHidden(peripheral.getHidden());
        item.setStatus(-1);

        // Only view mode gets a child panel, so rows in edit mode have nothing to expand.
        if (!isEditMode) {
            ChildItem child = new ChildItem();
            child.setPeripheralViewType(peripheral.getIconType().toLowerCase(), getContext());
            List<ChildItem> childItemArrayList = new ArrayList<>();

            childItemArrayList.add(child);
            item.setChildItems(childItemArrayList);
        }

        // roomType is upper-cased to match a Types constant; a name with no matching constant
        // falls back to GENERIC instead of throwing.
        Types rType;
        try {
            rType = Types.valueOf(roomType.toUpperCase());
        } catch (IllegalArgumentException i) {
            rType = Types.GENERIC;
        }

        item.setBackgroundResource(rType.getColor());

        item.setLeftIconResource(Helper.getPeripheralsLeftIconResourceId(getResources(), peripheral.getIconType(), getContext()));

        groupItemList.add(item);

        visiblePeripheralList.add(peripheral);
    }

    /**
     * A new adapter and click listener are installed on every rebuild, over the current
     * groupItemList and visiblePeripheralList, with this fragment passed in for callbacks.
     */
    private void renderList() {
        expandableListView = view.findViewById(R.id.expandlist_detail);

        adapter = new CustomExpandListPeripheral((AppCompatActivity) getActivity(), groupItemList, visiblePeripheralList, isEditMode, "room", this);
        expandableListView.setAdapter(adapter);

        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            // Lives in the anonymous listener, so it starts again at -1 each time renderList
            // installs a new listener.
            int previousPosition = -1;

            @Override
            public boolean onGroupClick(ExpandableListView expandableListView,
                                        View view, int position, long id) {

                // Sensor rows consume the click and never toggle.
                if (groupItemList.get(position).getType().equals("sensor"))
                    return true;

                // In edit mode a row click opens the peripheral editor for that row index, which
                // matches peripheralList because no peripheral is skipped in edit mode.
                if (isEditMode) {

                    if (peripheralList.size() > 0)
                        editPeripheral(position);

                } else {

                    // In view mode only one group stays open: opening row 2 after row 0 first
                    // collapses row 0.
                    if (position != previousPosition && previousPosition != -1)
                        expandableListView.collapseGroup(previousPosition);

                    previousPosition = position;
                }


                // Toggles the clicked group and returns the toggle's result as the handled flag.
                return expandableListView.isGroupExpanded(position) ? expandableListView.collapseGroup(position) : expandableListView.expandGroup(position, true);
            }
        });
    }

    /**
     * Saves the current rows so their titles survive the return, then replaces this screen with
     * the peripheral editor, passing the full list, the index and the room type.
     */
    private void editPeripheral(int position) {

        groupItemListSavedInstance = groupItemList;
        onClickAction(EditPeripheralFragment.newInstance(peripheralList, position, currentRoom.getType(), this, null, null, null));
    }

    /**
     * Sets the starting button icons and installs the header click handlers. When opened in edit
     * mode, isEditMode is set to false first because editMode flips it back to true and shows the
     * title editor.
     */
    private void setNavigationButtonViews() {

        if (isEditMode) {
            leftIcon.setImageResource(R.drawable.ic_close);
            rightIcon.setImageResource(R.drawable.ic_check);
            isEditMode = false;
            editMode();
        } else if (isCreateOperation) {
            leftIcon.setImageResource(R.drawable.ic_close);
            rightIcon.setImageResource(R.drawable.ic_check);
            titleEdit.setText(roomName);
        }

        // Three cases: confirm edits, save a new room, or enter edit mode; each ends by rebuilding
        // the list.
        rightIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Confirming edits refreshes the header from the room, copies row titles onto
                // peripherals, leaves edit mode through editMode, which saves type and
                // peripherals, and then stores the name.
                if (isEditMode) {

                    closeKeyboard();
                    leftIcon.setImageResource(R.drawable.ic_arrow_back);
                    rightIcon.setImageResource(R.drawable.ic_mode_edit);
                    rightIcon.requestFocus();
                    closeKeyboard();

                    leftIcon.setImageResource(R.drawable.ic_close);
                    rightIcon.setImageResource(R.drawable.ic_check);
                    rightIcon.requestFocus();

                    // The type picker sets both roomType and the room's type, so the room's value
                    // is taken as current.
                    roomType = currentRoom.getType();
                    setIconTile();
                    changeBackgroundTile();
                    updatePeripherals();
                    // isEditMode is now true, so editMode turns it off and runs updateRoom before
                    // the name is written below.
                    editMode();

                    if (!temporaryTitle.equals("")) {
                        setTitleTile(temporaryTitle);
                    } else {
                        setTitleTile(roomName);
                    }

                    // The name is read from the header text, so setTitleTile must run before this
                    // line. roomName follows it, as the type picker and the header read roomName.
                    currentRoom.setName(titleTopDetail.getText().toString());
                    roomName = currentRoom.getName();

                    // A second save so the name set above is stored.
                    currentRoom.saveInBackground();
                    // we now restore the state we want
                    leftIcon.setImageResource(R.drawable.ic_arrow_back);
                    rightIcon.setImageResource(R.drawable.ic_mode_edit);
                } else if (isCreateOperation) { // We are creating a room

                    // A new Room is saved under the current place with the typed title and the
                    // chosen type; the local currentRoom built in onCreate is not saved.
                    Room newRoom = new Room();
                    Place place = (Place) ParseObject.createWithoutData("Place", placeId);

                    newRoom.setName(titleEdit.getText().toString());
                    newRoom.setType(roomType);
                    newRoom.setPlace(place);

                    saveAndReloadRooms(newRoom);

                } else {
                    // From view mode the button enters edit mode.
                    leftIcon.setImageResource(R.drawable.ic_close);
                    rightIcon.setImageResource(R.drawable.ic_check);
                    editMode();
                }
                // Runs after every case so the rows match the new mode, e.g. entering edit mode
                // adds the delete-room row and shows hidden peripherals.
                setExpandableList();
            }
        });

        // Tapping the title opens the text editor only in edit or create mode and only when the
        // editor is not already focused.
        titleTopDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isEditMode || isCreateOperation) {
                    if (!titleEdit.isFocused()) {
                        viewSwitcher.showNext();
                    }
                }
            }
        });

        // In edit mode this cancels: the typed title is kept in temporaryTitle and, for an
        // existing room, written to the room with roomType and peripheralList, then editMode
        // leaves edit mode and saves through updateRoom. Outside edit mode it acts as back.
        leftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (isEditMode) {
                    closeKeyboard();
                    leftIcon.setImageResource(R.drawable.ic_close);
                    temporaryTitle = titleEdit.getText().toString();
                    if (isCreateOperation) {
                        leftIcon.setImageResource(R.drawable.ic_arrow_back);
                        rightIcon.setImageResource(R.drawable.ic_mode_edit);
                        rightIcon.requestFocus();
                        setIconTile();
                        changeBackgroundTile();
                        setTitleTile(currentRoom.getName());
                    } else {
                        if (!temporaryTitle.equals("")) {
                            currentRoom.setName(temporaryTitle);
                        }
                        currentRoom.setType(roomType);
                        currentRoom.setPeripheralList(peripheralList);
                    }
                    rightIcon.setImageResource(R.drawable.ic_mode_edit);
                    editMode();
                    setExpandableList();
                    setTitleTile(currentRoom.getName());
                } else {

                    if (isCreateOperation) {
                        reloadRooms();
                    } else {
                        leftIcon.setImageResource(R.drawable.ic_arrow_back);
                        reloadRooms();
                    }
                }
            }
        });
    }

    /**
     * Leaves this screen through the activity's back handling.
     */
    private void reloadRooms() {
        getActivity().onBackPressed();
    }

    /**
     * Flips isEditMode. Entering edit mode, or any call during a create operation, shows the title
     * editor with the current name as hint and follows its text on focus changes; leaving edit
     * mode resets icons and the editor and saves through updateRoom.
     */
    private void editMode() {

        // Callers depend on this toggle, so it must be called exactly once per mode change.
        isEditMode = !isEditMode;

        if (isEditMode || isCreateOperation) {

            viewSwitcher.showNext();

            String title = "";
            if (currentRoom != null)
                title = currentRoom.getName();

            titleEdit.setHint(title);
            titleEdit.requestFocus();

            // When focus leaves the editor, the keyboard closes and the switcher goes back to the
            // header with the typed title; on focus gain the header just shows the current text.
            titleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {

                    if (!titleEdit.isFocused()) {
                        closeKeyboard();
                        temporaryTitle = titleEdit.getText().toString();
                        setTitleTile(temporaryTitle);
                        viewSwitcher.showPrevious();
                    } else {
                        temporaryTitle = titleEdit.getText().toString();
                        setTitleTile(temporaryTitle);
                    }
                }
            });

        } else {
            leftIcon.setImageResource(R.drawable.ic_arrow_back);
            rightIcon.setImageResource(R.drawable.ic_mode_edit);
            // Focus is cleared before the text is wiped so the focus listener first copies the
            // typed title into temporaryTitle.
            if (titleEdit.isFocused()) {
                titleEdit.clearFocus();
            }
            titleEdit.setText("");

            updateRoom(currentRoom);
        }

    }

    /**
     * Copies each row title onto the peripheral at the same index and saves it in the background.
     * It runs in edit mode, where rows follow peripheralList one to one and the last row is the
     * delete-room entry, which the loop stops short of: three peripherals give four rows and
     * indexes 0 to 2.
     */
    private void updatePeripherals() {

        for (GroupItem group : groupItemList) {
            Log.i("beyond", "GroupItem: " + group.getTitle());
        }

        for (Peripheral p : peripheralList)
            Log.i("beyond", "Peripheral: " + p.getName());

        for (int i = 0; i < groupItemList.size() - 1; i++) {
            Log.i("beyond", "GroupItem: " + groupItemList.get(i).getTitle() + " and peripheral: " + peripheralList.get(i).getName());
            peripheralList.get(i).setName(groupItemList.get(i).getTitle());
            Log.i("beyond", "Peripheral being saved with name: " + peripheralList.get(i).getName());
            // As the peripherals are saved asynchronously,
            // we must make a proper closure so it has the proper captured i variable
            final int currentIndex = i;
            peripheralList.get(i).saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null && currentIndex == groupItemList.size()) {
                    }
                }
            });
        }
    }

    /**
     * Shows the save loading text, then saves the new room in the background.
     */
    private void saveAndReloadRooms(Room newRoom) {

        if (getActivity() instanceof NavigationBaseActivity) {
            ((NavigationBaseActivity) getActivity()).onLoadingStarted(getString(R.string.save_room_loading_text));
        }

        newRoom.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {

                // A detached fragment drops the result. A successful save reloads the whole place
                // through the listener. A failure ends loading and shows a toast.
                if (getActivity() == null) return;
                if (e == null) {

                    PeripheralStructurePopulator.loadDataForPlace(getActivity(), listener, "RoomFragmentStart");

                } else {

                    if (getActivity() instanceof NavigationBaseActivity) {
                        ((NavigationBaseActivity) getActivity()).onLoadingFinished();
                    }

                    Toast.makeText(getContext(), "Não foi possível salvar o seu cômodo, tente novamente.", Toast.LENGTH_LONG).show();
                }


            }
        });
    }

    /**
     * Applies roomType, points every peripheral at this room and saves each, saves the room, then
     * stores it back at position in the shared roomList. The parameter shadows the field.
     */
    private void updateRoom(Room currentRoom) {

        currentRoom.setType(roomType);
        savePeripherals(currentRoom);
        currentRoom.saveInBackground();

        roomList.set(position, currentRoom);
    }

    private void savePeripherals(Room currentRoom) {
        for (int i = 0; i < peripheralList.size(); i++) {
            peripheralList.get(i).setRoom(currentRoom);
            peripheralList.get(i).saveInBackground();
        }
    }

    /**
     * The background colour comes from the room type's Types constant, or GENERIC with no room;
     * unlike addToListView, the stored type must name a constant here.
     */
    private void changeBackgroundTile() {

        ConstraintLayout layout = view.findViewById(R.id.relativeLayout_tiledetail);

        if (currentRoom == null) {

            layout.setBackgroundColor(Types.GENERIC.getColor());

        } else {

            layout.setBackgroundColor(Types.valueOf(currentRoom.getType().toUpperCase()).getColor());
        }
    }

    /**
     * Reads the room's on state and sets the header icon from roomType and that state. The touch
     * listener vibrates for 25 ms on press and release in view mode and returns false so the click
     * listener still runs.
     */
    private void setIconTile() {

        if (currentRoom == null) {
            return;
        }

        // initialize current room state
        isOn = currentRoom.roomStatus();
        iconTopDetailOn.setImageResource(Helper.getHeaderResourceId(getResources(), roomType, getContext(), roomStateName()));
        iconTopDetailOn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (!isEditMode && (motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_UP)) {
                    Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(25);
                }
                return false;
            }
        });
        // In view mode a tap switches all the room's peripherals; in edit mode it opens the room
        // type picker.
        iconTopDetailOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!isEditMode) {
                    Log.d(TAG, "iconTopDetaiOn, onClick");
                    if (peripheralList != null) {
                        turnOnAllLamps();
                        updateTopIconUI();
                    }
                } else {
                    closeKeyboard();
                    startChangeRoomDetailAssetFragment();
                }
            }
        });

        titleTopDetail.setText(roomName);
    }

    /**
     * The first visit seeds temporaryTitle from roomName, later visits take the editor text. The
     * rows are saved for the rebuild on return, and the picker gets the room name; its choices
     * come back through ChangeAssetListener.
     */
    private void startChangeRoomDetailAssetFragment() {

        if (temporaryTitle.isEmpty()) {
            temporaryTitle = roomName;
        } else {
            temporaryTitle = titleEdit.getText().toString();
        }

        groupItemListSavedInstance = groupItemList;

        ChangeRoomDetailAssetFragment changeRoomDetailAssetFragment = ChangeRoomDetailAssetFragment.newInstance(new ChangeAssetListener());
        Bundle bundle = new Bundle();
        bundle.putString("name", roomName);

        changeRoomDetailAssetFragment.setArguments(bundle);

        onClickAction(changeRoomDetailAssetFragment);
    }

    /**
     * Skipped when detached, because getResources needs an attached activity.
     */
    private void updateTopIconUI() {
        if (getActivity() == null) {
            return;
        }
        iconTopDetailOn.setImageResource(Helper.getHeaderResourceId(getResources(), roomType, getContext(), roomStateName()));
    }

    /**
     * Replaces the content container and adds the change to the back stack, so back returns here
     * and the view is built again through onCreateView.
     */
    private void onClickAction(Fragment fragment) {

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.addToBackStack(null);
        ft.replace(R.id.view_content, fragment, "roomDetailFragment");
        ft.commit();
    }

    private void closeKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getView() != null) {
            inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
    }

    /**
     * Flips the local on flag and asks the room to switch all its peripherals to it, e.g. false
     * becomes true and every peripheral is told to turn on, then refreshes each lamp's row.
     */
    private void turnOnAllLamps() {

        setOn(!isOn());

        currentRoom.updateAllPeripherals(isOn(), getContext());

        if (peripheralList.size() > 0) {
            {
                for (Peripheral peripheral : peripheralList) {

                    if (peripheral.getIo().equals(Peripheral.LAMP)) {
                        updatePeripheralCell(peripheral);
                    }
                }
            }
        }
    }

    /**
     * With no room the header uses the on icon.
     */
    private String roomStateName() {
        if (currentRoom == null) {
            return "on";
        }
        return currentRoom.isRoomOn() ? "on" : "off";
    }

    private void setTitleTile(String title) {
        titleTopDetail.setText(title);
    }

    public boolean isOn() {
        return isOn;
    }

    public void setOn(boolean on) {
        isOn = on;
    }

    private void setListener(PropertyChangeListener listener) {
        this.listener = listener;
    }

    /**
     * position is an index into the full peripheralList.
     */
    @Override
    public void setItemHidden(int position, boolean state) {
        peripheralList.get(position).setHiddenState(state, getContext());
    }

    /**
     * Shows the delete loading text, then deletes the room in the background.
     */
    @Override
    public void deleteAndReloadFragments() {

        if (getActivity() instanceof NavigationBaseActivity)
            ((NavigationBaseActivity) getActivity()).onLoadingStarted(getString(R.string.delete_room_loading_text));

        currentRoom.deleteInBackground(new DeleteCallback() {
            @Override
            public void done(ParseException e) {

                // A detached fragment drops the result. On success the place is reloaded and every
                // registered adapter is notified so room lists drop the deleted room.
                if (getActivity() == null) return;
                if (e == null) {

                    PeripheralStructurePopulator.loadDataForPlace(getActivity(), listener, "RoomFragmentStart");

                    if (PeripheralStructure.getInstance().adapters != null) {
                        for (BaseAdapter baseAdapter : PeripheralStructure.getInstance().adapters) {
                            baseAdapter.notifyDataSetChanged();
                        }
                    }

                } else {
                    if (getActivity() instanceof NavigationBaseActivity) {
                        ((NavigationBaseActivity) getActivity()).onLoadingFinished();
                    }
                    Toast.makeText(getContext(), "Não foi possível deletar o seu cômodo, tente novamente.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * The filter actions must match the actions the senders broadcast.
     */
    private void registerBroadcastReceivers() {
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mPeripheralCellReceiver,
                new IntentFilter("update-peripheral-cell-filter"));

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mRoomCellReceiver,
                new IntentFilter("room-state-update-receiver-filter"));
    }

    private void unregisterBroadcastReceivers() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mPeripheralCellReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mRoomCellReceiver);
    }

    /**
     * Finds the peripheral's row among the views on screen by subtracting the first visible
     * position, e.g. index 5 with first visible 3 gives child 2; it returns when the peripheral
     * has no row or the row is off screen.
     */
    public void updatePeripheralCell(Peripheral peripheral) {

        int index = visiblePeripheralList.indexOf(peripheral);

        if (index == -1) {
            return;
        }

        View v;
        try {

            v = expandableListView.getChildAt(index - expandableListView.getFirstVisiblePosition());
            if (v == null)
                return;

            ImageView imageView = v.findViewById(R.id.iconaura_listdetail);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows a loading text, fetches the room's peripherals, swaps peripheralList and rebuilds the
     * rows, then reloads the whole place.
     */
    @Override
    public void reloadPeripherals() {
        NavigationBaseActivity navigationBaseActivity
                = (NavigationBaseActivity) getActivity();

        if (navigationBaseActivity != null)
            navigationBaseActivity.onLoadingStarted("Recarregando...");

        currentRoom.reloadPeripherals(new Room.PeripheralsLoadedCallback() {
            @Override
            public void onPeripheralsLoaded(List<Peripheral> peripherals) {
                peripheralList = peripherals;
                setExpandableList();
                PeripheralStructurePopulator.loadDataForPlace(getActivity());
            }
        });
    }

    /**
     * Sends an empty broadcast whose action is the peripheral's topic, then recomputes the room's
     * on state from its peripherals and refreshes the header icon.
     */
    @Override
    public void onPeripheralClicked(Peripheral peripheral) {
        updatePeripheralCell(peripheral);

        // broadcast on the peripheral's topic
        LocalBroadcastManager
                .getInstance(getContext())
                .sendBroadcast(new Intent(peripheral.getTopic()));

        currentRoom.setRoomOn(currentRoom.roomStatus());
        updateTopIconUI();
    }

    /**
     * Restores the action bar and back handling when hosted by SaveProductActivity; any exception
     * is logged so the receivers are still unregistered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            if (getActivity().getClass().equals(SaveProductActivity.class)) {
                ((SaveProductActivity) getActivity()).showActionBar();
                ((SaveProductActivity) getActivity()).blockOnBackPressed(false);
            }
        } catch (Exception e) {
            Log.e("beyond", "Error onDestroy RoomDetailFragment: " + e.getLocalizedMessage());
        }

        unregisterBroadcastReceivers();
    }

    /**
     * Any room state broadcast just redraws the header icon from the room's current state.
     */
    private class UpdateRoomCellReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTopIconUI();
        }
    }


    /**
     * The peripheral arrives as a parcelable extra, so finding its row depends on how Peripheral
     * defines equals.
     */
    private class UpdatePeripheralCellReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Peripheral peripheral = intent.getParcelableExtra("peripheral-extra");

            updatePeripheralCell(peripheral);
        }
    }

    /**
     * The picker sends the new type as the event source and the new name as the property name; a
     * null value leaves that field unchanged. Only the header icon and text are refreshed here.
     */
    private class ChangeAssetListener implements PropertyChangeListener {

        public ChangeAssetListener() {
        }

        @Override
        public void propertyChange(PropertyChangeEvent propertyChangeEvent) {

            String eventStringType = (String) propertyChangeEvent.getSource();
            String eventNewName = propertyChangeEvent.getPropertyName();

            if (eventStringType != null) {
                roomType = eventStringType;
                currentRoom.setType(roomType);
            }
            if (eventNewName != null) {
                roomName = eventNewName;
                currentRoom.setName(roomName);
            }

            setIconTile();

        }
    }

    /**
     * Reloads peripheralList from the shared structure by object id, with null turned into an
     * empty list, ends the loading state and rebuilds the rows.
     */
    private class DeletePeripheralListener implements PropertyChangeListener {

        public DeletePeripheralListener() {

        }

        @Override
        public void propertyChange(PropertyChangeEvent propertyChangeEvent) {

            Room room = PeripheralStructure.findRoomByObjectId(roomObjectId);
            peripheralList = room.getPeripheralList();

            if (peripheralList == null)
                peripheralList = new ArrayList<>();

            NavigationBaseActivity navigationBaseActivity
                    = (NavigationBaseActivity) getActivity();

            if (navigationBaseActivity != null)
                navigationBaseActivity.onLoadingFinished();


            setExpandableList();

        }
    }

    /**
     * Null and false are ignored; the value is reset to false before rebuilding, so one true
     * causes one rebuild.
     */
    private Observer<Boolean> updateObserver = new Observer<Boolean>() {

        @Override
        public void onChanged(@Nullable Boolean shouldUpdateValue) {

            if (shouldUpdateValue == null)
                return;

            if (!shouldUpdateValue)
                return;

            shouldUpdate.setValue(false);

            populateView();
        }
    };

}
