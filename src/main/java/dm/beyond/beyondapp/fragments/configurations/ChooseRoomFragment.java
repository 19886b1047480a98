/*
 * Lets the user pick the room where a configured product is saved, either by naming a new room
 * from a grid of room templates or by tapping an existing room. onCreate reads the mode, the save
 * type and the objects to save from the arguments, and populateView then attaches one of two click
 * listeners. For a "peripheral" save, the room (saved first if new) is set on the peripheral,
 * which then gets a household-role ACL and is saved. For a "device" save, the socket's earlier
 * peripherals are looked up, new ones are generated by model, the room is saved, and the new
 * peripherals are saved before the old ones are deleted. Progress and errors go to the host's
 * SaveProductFragmentListener, and each successful path ends in reloadDataForPlace on the host
 * SaveProductActivity.
 */
package dm.beyond.beyondapp.fragments.configurations;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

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
import dm.beyond.beyondapp.activities.configuration.SaveProductActivity;
import dm.beyond.beyondapp.custom.CustomGridView;
import dm.beyond.beyondapp.custom.GridViewItem;
import dm.beyond.beyondapp.models.Device;
import dm.beyond.beyondapp.models.Peripheral;
import dm.beyond.beyondapp.models.PeripheralStructure;
import dm.beyond.beyondapp.models.Place;
import dm.beyond.beyondapp.models.Room;
import dm.beyond.beyondapp.utils.PeripheralTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Hosted only by a SaveProductActivity that also implements SaveProductFragmentListener, since
 * onCreateView and onAttach cast to both types.
 */
public class ChooseRoomFragment extends Fragment {

    private static final String TAG = "ChooseRoomFragment";
    /**
     * Set only when the save type is "peripheral"; it is the single object saved on that path.
     */
    Peripheral mPeripheral;
    /**
     * The socket whose serial number and model drive the peripheral lookup and generation; set
     * only for the "device" save type.
     */
    Device mSocket;
    /**
     * Read only for its model, which decides whether a generated outlet starts hidden; set only
     * for the "device" save type.
     */
    Device mProduct;
    /**
     * True when the grid shows new-room templates to name, false when it shows existing rooms;
     * this picks the click listener and whether names are shown.
     */
    boolean isCreateOperation = false;
    /**
     * Either "peripheral" or "device"; click handling calls equals on it, so it must be set before
     * any item is clicked.
     */
    String mSaveType;
    ArrayList<GridViewItem> gridViewItems;
    List<Room> roomList = new ArrayList<>();
    View customGridView;
    /**
     * Filled by the query in saveProductOnRoom and deleted once every new peripheral has saved.
     */
    List<Peripheral> previousSocketPeripherals = new ArrayList<>();

    /**
     * The host, set in onAttach and cleared in onDetach, so async callbacks check it for null
     * before use.
     */
    SaveProductFragmentListener saveProductFragmentListener;

    public ChooseRoomFragment() {
    }

    /**
     * Creates the fragment
     *
     * @param gridViewItems room items shown in the grid
     * @return fragment
     */
    public static ChooseRoomFragment newInstance(ArrayList<GridViewItem> gridViewItems, boolean isCreateOperation, String saveType) {
        // Only the mode, save type and grid items are stored here; onCreate also reads
        // "PERIPHERAL" or "socket_buic" and "product_buic" from these same arguments, so the
        // caller must add them before the fragment is created.
        ChooseRoomFragment chooseRoomFragment = new ChooseRoomFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isCreateOperation", isCreateOperation);
        bundle.putString("SAVE_TYPE", saveType);
        // The grid items also go in the arguments, so a fragment rebuilt by the system keeps them.
        bundle.putSerializable("gridViewItems", gridViewItems);
        chooseRoomFragment.setArguments(bundle);
        // Sets the field directly too, though onCreate later replaces it with the copy from the
        // arguments.
        chooseRoomFragment.setGridViewItems(gridViewItems);
        return chooseRoomFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        customGridView = inflater.inflate(R.layout.fragment_gridview, container, false);
        configureView(customGridView);
        ((SaveProductActivity) getActivity()).showActionBar();

        // In edit mode the shared structure's room list is taken.
        if (!isCreateOperation) {
            roomList = PeripheralStructure.getInstance().roomList;
        }
        return customGridView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is assumed non-null, which holds when the fragment comes from newInstance.
        isCreateOperation = getArguments().getBoolean("isCreateOperation");
        mSaveType = getArguments().getString("SAVE_TYPE");
        gridViewItems = (ArrayList<GridViewItem>) getArguments().getSerializable("gridViewItems");
        // Any save type other than the two checked leaves all three model fields null.
        if (mSaveType != null && mSaveType.equals("peripheral")) {
            mPeripheral = getArguments().getParcelable("PERIPHERAL");
        }
        if (mSaveType != null && mSaveType.equals("device")) {
            mSocket = getArguments().getParcelable("socket_buic");
            mProduct = getArguments().getParcelable("product_buic");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so customGridView is already inflated when the grid is filled.
        populateView();
    }

    /**
     * Hides the header and clears the grid padding so the grid fills the layout.
     */
    private void configureView(View view) {
        view.findViewById(R.id.header_layout).setVisibility(View.GONE);
        view.findViewById(R.id.fragmentGridView).setPadding(0, 0, 0, 0);
    }

    private void populateView() {
        GridView gridView = customGridView.findViewById(R.id.fragmentGridView);
        CustomGridView customGridViewAdapter = new CustomGridView(customGridView.getContext(),
                gridViewItems);

        //if creating new room, dont show names, so on click we can edit the name
        customGridViewAdapter.setNameVisible(!isCreateOperation);
        // The adapter shows gridViewItems in order, so a click position indexes that list in
        // create mode.
        gridView.setAdapter(customGridViewAdapter);

        if (isCreateOperation) {
            // Only one click listener is ever attached, chosen by isCreateOperation.
            setNewRoomListener(gridView);
        } else {
            setExistingRoomListener(gridView);
        }
    }

    /**
     * Called when creating a new room
     *
     * @param gridView gridView
     */
    public void setNewRoomListener(GridView gridView) {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Log.i("beyond", "Clicking newRoom");
                // Loading starts as soon as an item is clicked, before the name dialog appears.
                // Cancelling the dialog and each failure path end it through onLoadingFinished.
                saveProductFragmentListener.onLoadingStarted();
                // The template's name is used twice: as the text prefilled in the dialog and,
                // through onRoomCreated, as the new room's type.
                GridViewItem selectedRoom = gridViewItems.get(position);
                editRoomName(selectedRoom.getName());
            }
        });
    }


    /**
     * Prompts the user to choose a name for his room
     *
     * @param currentRoomName
     */
    private void editRoomName(final String currentRoomName) {
        // The dialog accepts at most 20 characters and, through the false allowEmptyInput flag, no
        // empty name; the positive button passes the text on, while cancelling only ends the
        // loading state.
        new MaterialDialog.Builder(Objects.requireNonNull(getContext()))
                .title(R.string.edit_room_name)
                .inputRange(0, 20)
                .input("", currentRoomName, false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {

                        String roomName = input.toString();
                        // currentRoomName is the template name, which onRoomCreated stores as the
                        // type, so renaming leaves the type unchanged.
                        onRoomCreated(roomName, currentRoomName);
                    }
                }).positiveText("Ok")
                .cancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (saveProductFragmentListener != null) {
                            saveProductFragmentListener.onLoadingFinished();
                        }
                    }
                })
                .show();
    }

    /**
     * Called when a new room has been named
     *
     * @param roomName
     */
    private void onRoomCreated(String roomName, String roomType) {
        // Builds the room in memory, linked to the current place by a pointer made from placeId
        // without fetching the place.
        final Room room = new Room();
        room.setName(roomName);
        room.setType(roomType);
        room.setPlace((Place) ParseObject.createWithoutData("Place", PeripheralStructure.getInstance().placeId));

        // On the peripheral path the room is saved here first, so it has an objectId before the
        // peripheral references it and the place reload uses it.
        if (mSaveType.equals("peripheral")) {
            room.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        Log.i("beyond", "Room saved in background");
                        mPeripheral.setRoom(room);
                        setPeripheralACL(room);
                    } else {
                        if (saveProductFragmentListener != null) {
                            saveProductFragmentListener.onLoadingFinished();
                            saveProductFragmentListener.onSaveFailure(getString(R.string.error_saving_room));
                        }
                        Log.i("beyond", "Room not saved correctly: " + e.getMessage());
                    }
                }
            });
        }

        // On the device path saving is deferred: saveProductOnRoom adds the generated peripherals
        // and only then saves the room.
        if (mSaveType.equals("device")) {
            saveProductOnRoom(room);
        }
    }

    /**
     * Click positions index PeripheralStructure's roomList, so the grid items must be in the same
     * order as that list.
     */
    public void setExistingRoomListener(GridView gridView) {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Log.i("beyond", "Clicking existing room: " + PeripheralStructure.getInstance().roomList.get(position).getName());
                saveProductFragmentListener.onLoadingStarted();

                if (mSaveType.equals("peripheral")) {
                    // Existing rooms skip saving the room and go straight to the ACL and
                    // peripheral save.
                    mPeripheral.setRoom(PeripheralStructure.getInstance().roomList.get(position));
                    setPeripheralACL(PeripheralStructure.getInstance().roomList.get(position));
                }

                if (mSaveType.equals("device")) {
                    saveProductOnRoom(PeripheralStructure.getInstance().roomList.get(position));
                }
            }
        });
    }


    /**
     * Creates the product's peripherals in the specified room and saves them
     *
     * @param room the room we are adding a peripheral to. It can be a new room (just created)
     */
    private void saveProductOnRoom(final Room room) {
        // Runs three async steps in order: find the socket's existing peripherals, save the room
        // with the generated peripherals, then save each peripheral.
        Log.i("beyond", "Salvando novo produto beyond");
        // check this device peripherals are from previous configurations
        ParseQuery query = ParseQuery.getQuery(Peripheral.class);
        // whereContains is a substring match, so a peripheral whose socketAddress contains this
        // serial number also matches.
        query.whereContains("socketAddress", mSocket.getSerialNumber());
        query.findInBackground(new FindCallback<Peripheral>() {
            @Override
            public void done(List<Peripheral> listPeripherals, ParseException e) {
                if (e == null) {
                    // Captured before new peripherals are created, so the list holds only the
                    // older ones that deletePreviousPeripherals removes later.
                    previousSocketPeripherals = listPeripherals;
                    //verify the type of the device. if not blinds, create normal peripherals
                    if (mSocket.getModel().equals("Blinds")) {
                        createNewBlindPeripherals(room);
                    } else {
                        createNewDefaultPeripherals(room);
                    }

                    room.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                Log.i("beyond", "Room saved in background");
                                // The place is reloaded once every peripheral is saved.
                                savePeripherals(room);
                            } else if (saveProductFragmentListener != null) {
                                saveProductFragmentListener.onLoadingFinished();
                                saveProductFragmentListener.onSaveFailure(getString(R.string.error_saving_room));
                            }
                        }
                    });
                } else if (saveProductFragmentListener != null) {
                    saveProductFragmentListener.onLoadingFinished();
                    saveProductFragmentListener.onSaveFailure(getString(R.string.error_saving_product));
                }
            }
        });
    }

    /**
     * the purpose of setting peripheralACL here is that, if this works, we save the peripheral with the room we just created server-side
     *
     * @param room
     */
    private void setPeripheralACL(final Room room) {
        // Finds the role named "householdOf_" plus the current user's objectId, so a user must be
        // logged in.
        ParseQuery<ParseRole> query = ParseQuery.getQuery(ParseRole.class);
        query.whereEqualTo("name", "householdOf_" + ParseUser.getCurrentUser().getObjectId());
        query.findInBackground(new FindCallback<ParseRole>() {
            @Override
            public void done(List<ParseRole> relationList, ParseException e) {
                // Only the first matching role is used; an error or an empty result ends loading
                // with a toast instead of calling onSaveFailure.
                if (e == null && !relationList.isEmpty()) {

                    // The peripheral becomes readable and writable by that household role only,
                    // with public access off.
                    ParseACL acl = new ParseACL();
                    acl.setRoleReadAccess(relationList.get(0), true);
                    acl.setRoleWriteAccess(relationList.get(0), true);
                    acl.setPublicReadAccess(false);
                    acl.setPublicWriteAccess(false);

                    mPeripheral.setACL(acl);
                    savePeripheral(room);
                } else {
                    if (saveProductFragmentListener != null) {
                        saveProductFragmentListener.onLoadingFinished();
                        Toast.makeText(getContext(), getString(R.string.error_saving_peripheral), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Saves peripheral server side, and specifies power toggle functioning if needed
     *
     * @param room
     */
    private void savePeripheral(final Room room) {
        // EQUIPMENT peripherals are saved directly; every other type first loads its power toggle
        // function.
        if (mPeripheral.getIrDeviceType() == Peripheral.EQUIPMENT) {
            mPeripheral.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        Log.i("beyond", "Peripheral saved");
                        // The save may finish after the fragment is detached, so the host is
                        // checked before the place is reloaded.
                        if (getActivity() != null) {
                            ((SaveProductActivity) getActivity()).reloadDataForPlace(room.getObjectId());
                        }
                    } else {
                        if (saveProductFragmentListener != null) {
                            saveProductFragmentListener.onLoadingFinished();
                            saveProductFragmentListener.onSaveFailure(getString(R.string.error_saving_peripheral));
                        }
                        Log.d(TAG, "Error saving peripheral: " + e.getMessage());
                    }
                }
            });
        } else {
            mPeripheral.loadPowerToggleFunction(new Peripheral.LoadPowerToggleFunctionCallback() {
                @Override
                public void onLoadPowerToggleFinished(boolean success) {
                    Log.i("beyond", "Loaded Power Toggle: " + String.valueOf(success));

                    // The save runs whether the power toggle loaded or not; success is only
                    // logged.
                    mPeripheral.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                Log.i("beyond", "Peripheral saved");
                                if (getActivity() != null) {
                                    ((SaveProductActivity) getActivity()).reloadDataForPlace(room.getObjectId());
                                }
                            } else {
                                if (saveProductFragmentListener != null) {
                                    saveProductFragmentListener.onLoadingFinished();
                                    saveProductFragmentListener.onSaveFailure(getString(R.string.error_saving_peripheral));
                                }
                                Log.i("beyond", "Error on save peripheral: " + e.getMessage());
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Save peripherals list server side
     *
     * @param room
     */
    private void savePeripherals(final Room room) {
        //save peripherals in background; once all are saved the previous ones are deleted
        final int[] saved = {0};
        // The list holds any peripherals the room already had plus the new ones, and all are
        // re-saved and counted.
        for (int i = 0; i < room.getPeripheralList().size(); i++) {
            // Sets the room again because the create methods skip setRoom while a new room has no
            // objectId; by now the room has been saved.
            room.getPeripheralList().get(i).setRoom(room);
            room.getPeripheralList().get(i).saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        // Saves complete in any order (callbacks on the main thread): after the
                        // last one the old peripherals are deleted and the place is reloaded. A
                        // failed save never counts, so the old peripherals are then kept.
                        if (++saved[0] == room.getPeripheralList().size()) {
                            deletePreviousPeripherals();
                            if (getActivity() != null) {
                                ((SaveProductActivity) getActivity()).reloadDataForPlace(room.getObjectId());
                            }
                        }
                    } else {
                        Log.d(TAG, "Error saving peripheral: " + e.getMessage());
                        if (saveProductFragmentListener != null) {
                            saveProductFragmentListener.onSaveFailure(getString(R.string.error_saving_peripheral));
                        }
                    }
                }
            });
        }

        Log.i("beyond", "Peripherals saved in background");
    }


    /**
     * if we are creating a blind we need a diferent setting to ensure each peripheral gets its correspondent address
     *
     * @param room Room containing the peripherals
     */
    public void createNewBlindPeripherals(Room room) {
        // Curtain names continue from those already in the room: with one existing curtain,
        // curNumber starts at 2 and the four new ones are "Cortina 2" to "Cortina 5", with socket
        // indexes 0 to 3.
        int curNumber = 1;

        if (room.getPeripheralList() == null) {
            room.setPeripheralList(new ArrayList<Peripheral>());
        }

        // A pointer to the current place built from placeId, shared by every new peripheral.
        Place tempPlace = (Place) ParseObject.createWithoutData("Place",
                PeripheralStructure.getInstance().placeId);


        // get number of our curtain peripherals
        for (Peripheral peripheral : room.getPeripheralList()) {
            // Each existing peripheral must have a non-null io value, since equals is called on
            // it.
            if (peripheral.getIo().equals(Peripheral.CURTAIN)) {
                curNumber++;
            }
        }

        // Curtains
        for (int i = 0; i < 4; i++) { // 4 curtains, one per index in socket
            Peripheral item = new Peripheral();
            item.setIo(Peripheral.CURTAIN);
            item.setName("Cortina " + curNumber);
            item.setIconType(PeripheralTypes.Curtain.toString());
            item.setSocketAddress(mSocket.getSerialNumber());
            item.setPlace(tempPlace);
            item.setIndexInSocket(i);
            item.setHiddenState(false, getContext());

            // add room to item to make Parse create relationship
            if (room.getObjectId() != null) {
                item.setRoom(room);
            }
            room.getPeripheralList().add(item);
            curNumber++;

        }
    }

    /**
     * all other scenarios besides blinds
     *
     * @param room room in which we're creating the peripherals
     */
    public void createNewDefaultPeripherals(Room room) {

        if (room.getPeripheralList() == null) {
            room.setPeripheralList(new ArrayList<Peripheral>());
        }



        // Each counter starts at 1 and rises for every peripheral of that kind already in the
        // room; with two lamps present, numberLamp is 3 and the three new lamps are "Lâmpada 3",
        // "Lâmpada 4" and "Lâmpada 5".
        int numberLamp = 1;
        int numberSocket = 1;
        int numberCurtain = 1;

        // detect the number of peripherals already on the room
        for (Peripheral peripheral : room.getPeripheralList()) {
            if (peripheral.getIo().equals(Peripheral.LAMP)) {
                numberLamp++;
            } else if (peripheral.getIo().equals(Peripheral.OUTLET)) {
                numberSocket++;
            } else if (peripheral.getIo().equals(Peripheral.CURTAIN)) {
                numberCurtain++;
            }
        }

        //create temporary place
        Place tempPlace = (Place) ParseObject.createWithoutData("Place", PeripheralStructure.getInstance().placeId);


        //setting peripherals. if it has a curtain enabled: one light and one curtain
        if (mSocket.getCurtainEnabled()) {
            //only one light in this Enable case
            Peripheral itemLamp = new Peripheral();
            // With curtain mode the socket gets one lamp and one curtain, both at socket index 0.
            itemLamp.setIo(Peripheral.LAMP);
            itemLamp.setName("Lâmpada " + numberLamp);
            itemLamp.setIconType(PeripheralTypes.Lamp.toString());
            itemLamp.setSocketAddress(mSocket.getSerialNumber());
            itemLamp.setHiddenState(false, getContext());
            itemLamp.setPlace(tempPlace);
            itemLamp.setIndexInSocket(0);

            // add room to item to make Parse create relationship
            if (room.getObjectId() != null) {
                itemLamp.setRoom(room);
            }
            room.getPeripheralList().add(itemLamp);


            //create curtain peripheral
            Peripheral item = new Peripheral();
            item.setIo(Peripheral.CURTAIN); // Curtains
            item.setName("Cortina " + numberCurtain);
            item.setIconType(PeripheralTypes.Curtain.toString());
            item.setSocketAddress(mSocket.getSerialNumber());
            item.setPlace(tempPlace);
            item.setIndexInSocket(0);
            item.setHiddenState(false, getContext());

            // add room to item to make Parse create relationship
            if (room.getObjectId() != null) {
                item.setRoom(room);
            }
            room.getPeripheralList().add(item);
        } else // curtain not enabled - 3 lights, plus one socket for the Socket model
        {
            // Without curtain mode the three lamps take socket indexes 0, 1 and 2.
            for (int i = 0; i < 3; i++) { // 3 lights
                Peripheral item = new Peripheral();
                item.setIo(Peripheral.LAMP); // Lights
                item.setName("Lâmpada " + (i + numberLamp));
                item.setIconType(PeripheralTypes.Lamp.toString());
                item.setSocketAddress(mSocket.getSerialNumber());
                item.setHiddenState(false, getContext());
                item.setPlace(tempPlace);
                item.setIndexInSocket(i);

                // add room to item to make Parse create relationship
                if (room.getObjectId() != null) {
                    item.setRoom(room);
                }
                room.getPeripheralList().add(item);
            }

            // Create Sockets only for Socket product
            if (mSocket.getModel().equals("Socket")) {

                Peripheral item = new Peripheral();
                item.setIo(Peripheral.OUTLET); // Sockets
                item.setName("Tomada " + numberSocket);
                item.setIconType(PeripheralTypes.Wallsocket.toString());
                item.setSocketAddress(mSocket.getSerialNumber());
                item.setPlace(tempPlace);
                item.setIndexInSocket(0);
                // Starts hidden when the product model is "One"; mProduct must be set here, since
                // its model is read.
                item.setHiddenState(mProduct.getModel().equals("One"), getContext()); // hidden for the One product

                // add room to item to make Parse create relationship
                if (room.getObjectId() != null) {
                    item.setRoom(room);
                }
                room.getPeripheralList().add(item);
            }
        }
    }


    /**
     * Deletes run with no callback, so their results are not checked or reported.
     */
    private void deletePreviousPeripherals() {
        Log.i("beyond", "Deleting previous peripherals");
        for (Peripheral peripheral : previousSocketPeripherals) {
            peripheral.deleteInBackground();
        }
    }


    /**
     * Used by newInstance; onCreate then replaces the value with the list held in the arguments.
     */
    public void setGridViewItems(ArrayList<GridViewItem> gridViewItems) {
        this.gridViewItems = gridViewItems;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement SaveProductFragmentListener, or attaching fails with a
        // ClassCastException.
        try {
            saveProductFragmentListener = (SaveProductFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement SkipWifiConfigListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that later async callbacks see null and skip notifying a detached host.
        saveProductFragmentListener = null;
    }

    /**
     * onLoadingStarted is called when a grid item is clicked, onLoadingFinished on a cancelled
     * dialog and on most failures, and onSaveFailure with a message when a save or lookup fails.
     */
    public interface SaveProductFragmentListener {
        void onLoadingStarted();

        void onLoadingFinished();

        void onSaveFailure(String message);
    }
}
