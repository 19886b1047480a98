/*
 * Works in one of two modes, chosen by the class of the parent detail fragment. Under
 * SceneDetailFragment it lists every peripheral with a checkbox, checked when the scene already
 * uses that peripheral; OK turns the checked set into ScenePeripheral deletions and creations,
 * updates the scene's lists and goes back. Otherwise it lists the PeripheralTypes, and a tap sets
 * the icon type of the peripheral at the passed position, then asks for its name, saves both and
 * flags the parent to refresh. All collaborators arrive through the setters in newInstance, which
 * must run before onCreate, because scenePeripheralIds is built there.
 */
package dm.beyond.beyondapp.fragments;

import android.arch.lifecycle.MutableLiveData;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.custom.CustomListViewPeripheral;
import dm.beyond.beyondapp.custom.customListview.GroupItemPeripheral;
import dm.beyond.beyondapp.models.Peripheral;
import dm.beyond.beyondapp.models.Scene;
import dm.beyond.beyondapp.models.ScenePeripheral;
import dm.beyond.beyondapp.utils.Helper;
import dm.beyond.beyondapp.utils.PeripheralTypes;
import dm.beyond.beyondapp.utils.Types;

import java.util.ArrayList;
import java.util.List;

public class EditPeripheralFragment extends Fragment {

    private final List<String> peripheralTypes = new ArrayList<>();
    View customListView;
    /**
     * Row data for the adapter, built in onActivityCreated from either the peripherals or the
     * peripheral types.
     */
    List<GroupItemPeripheral> listViewItems;

    private List<Peripheral> allPeripherals;
    private List<Peripheral> peripheralList;
    private List<ScenePeripheral> scenePeripheralList;
    /**
     * Object ids of the peripherals currently selected for the scene. It is seeded from
     * scenePeripheralList in onCreate and toggled by peripheralChecked, and savePeripheralsOnScene
     * cuts it down to the ids still to be added.
     */
    private List<String> scenePeripheralIds = new ArrayList<>();
    private Scene currentScene;
    /**
     * Position in allPeripherals of the peripheral edited in type mode, read from the position
     * argument.
     */
    private int index;
    private String name;
    private String type;
    private BaseDetailFragment parentFragment;
    private ConstraintLayout headerLayout;
    private ImageButton okButton;
    private ImageButton cancelButton;
    private TextView sceneNameTextView;
    /**
     * Optional flag set after the scene's lists are updated; it is null when
     * setUpdateSceneObservable was never called.
     */
    private MutableLiveData<Boolean> isUpdate;

    /**
     * Position and room type go into the arguments; the lists, the parent and the scene are only
     * held in fields.
     */
    public static EditPeripheralFragment newInstance (List<Peripheral> peripherals, int position, String type,
                                                      BaseDetailFragment parentFragment,
                                                      List<ScenePeripheral> scenePeripherals,
                                                      Scene scene, List<Peripheral> peripheralList) {
        EditPeripheralFragment fragment = new EditPeripheralFragment();

        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putString("type", type);
        fragment.setArguments(args);

        fragment.setAllPeripherals(peripherals);
        fragment.setPeripheralList(peripheralList);
        fragment.setParentFragment(parentFragment);
        fragment.setScenePeripheralList(scenePeripherals);
        fragment.setCurrentScene(scene);

        return fragment;
    }

    public void setUpdateSceneObservable(MutableLiveData<Boolean> isUpdate) {
        this.isUpdate = isUpdate;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (getArguments() != null) {
            name = getArguments().getString("name");
            // A missing position argument gives 0, the first peripheral. type must upper-case to
            // the name of a Types constant, because Types.valueOf throws otherwise.
            index = getArguments().getInt("position", 0);
            type = getArguments().getString("type");
        }

        // Runs here because the setters in newInstance have already filled scenePeripheralList. A
        // null list leaves no peripheral pre-checked.
        if (scenePeripheralList != null)
            populateScenePeripheralIds();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        customListView = inflater.inflate(R.layout.fragment_list_peripheral, container, false);
        listViewItems = new ArrayList<>();

        okButton = customListView.findViewById(R.id.ok_icon);
        cancelButton = customListView.findViewById(R.id.cancel_icon);
        sceneNameTextView = customListView.findViewById(R.id.header_text);
        headerLayout = customListView.findViewById(R.id.relativeLayout_header);
        return customListView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Compares exact classes, so a subclass of SceneDetailFragment would get the type list,
        // not the peripheral list.
        if (parentFragment.getClass().equals(SceneDetailFragment.class)) {
            fillListViewItemsWithPeripherals();
        } else {
            fillListViewItemsWithPeripheralTypes();
        }

        populateView();
    }

    private void fillListViewItemsWithPeripherals() {

        for (Peripheral peripheral : allPeripherals) {
            // The row color comes from the peripheral's room type, so each peripheral needs a room
            // whose type names a Types constant. The checkbox starts checked when the peripheral's
            // id is in scenePeripheralIds.
            GroupItemPeripheral pair = new GroupItemPeripheral(peripheral.getName(),
                    Types.valueOf(peripheral.getRoom().getType().toUpperCase()).getColor(),
                    Helper.getPeripheralsLeftIconResourceId(getResources(), peripheral.getIconType(), getContext()),
                    scenePeripheralIds.contains(peripheral.getObjectId()));
            listViewItems.add(pair);
        }

    }

    private void fillListViewItemsWithPeripheralTypes() {

        // Rows follow PeripheralTypes.values() order, and peripheralTypes records each internal
        // name at the same index for onItemClicked. All rows share the color of the passed room
        // type.
        for (PeripheralTypes types : PeripheralTypes.values()) {
            String peripheralTypeName = types.peripheralTypeName();
            String peripheralReadableName = types.getName(getContext());
            peripheralTypes.add(peripheralTypeName);
            GroupItemPeripheral pair = new GroupItemPeripheral(peripheralReadableName,
                    Types.valueOf(type.toUpperCase()).getColor(),
                    Helper.getPeripheralsLeftIconResourceId(getResources(), peripheralTypeName, getContext()));
            listViewItems.add(pair);
        }
    }

    private void populateView() {
        final ListView listView = customListView.findViewById(R.id.fragmentListView);
        // The adapter is given this fragment as well as the rows.
        listView.setAdapter(new CustomListViewPeripheral(customListView.getContext(), listViewItems,
                this));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemClicked(position);
            }
        });

        configureHeader();
    }

    private void configureHeader() {
        // Under RoomDetailFragment the header and its shadow are hidden. Every other parent gets a
        // header colored by the room type, with check and close icons. The button listeners below
        // are set in both cases.
        if (parentFragment.getClass().equals(RoomDetailFragment.class)) {
            headerLayout.setVisibility(View.GONE);
            customListView.findViewById(R.id.shadow_detail).setVisibility(View.GONE);
        } else {
            Types roomTypes = Types.valueOf(type.toUpperCase());
            headerLayout.setBackgroundColor(roomTypes.getColor());
            sceneNameTextView.setText(R.string.edit_peripheral_title);
            okButton.setImageResource(R.drawable.ic_check);
            okButton.setBackgroundColor(Color.TRANSPARENT);
            cancelButton.setImageResource(R.drawable.ic_close);
            cancelButton.setBackgroundColor(Color.TRANSPARENT);
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only goes back. Checkbox changes made so far exist only in
                // scenePeripheralIds and the row items.
                getActivity().onBackPressed();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePeripheralsOnScene();
            }
        });
    }

    private void populateScenePeripheralIds() {
        // Entries whose peripheral is null are skipped, so they are never pre-checked.
        for (ScenePeripheral scenePeripheral : scenePeripheralList) {
            Peripheral peripheral = scenePeripheral.getPeripheral();

            if (peripheral == null)
                continue;

            scenePeripheralIds.add(peripheral.getObjectId());
        }
    }

    private void onItemClicked(int position) {
        // peripheralTypes is only filled in type mode, so rows map to PeripheralTypes.values()
        // order; the peripheral edited is the one at index, not at the tapped position. In scene
        // mode a row is chosen by its checkbox only.
        if (parentFragment.getClass().equals(SceneDetailFragment.class))
            return;
        // For example, tapping row 2 sets the icon type of allPeripherals[index] to the third
        // PeripheralTypes name. The change is saved only when the name dialog is confirmed.
        String iconType = peripheralTypes.get(position);
        allPeripherals.get(index).setIconType(iconType);

        editPeripheralName();
    }


    public void editPeripheralName() {
        // The dialog uses the parent's context, is prefilled with the current name and caps input
        // at 20 characters, with empty input refused.
        new MaterialDialog.Builder(parentFragment.getContext())
                .title(R.string.enter_peripheral_name)
                .inputRange(0, 20)
                .input("", allPeripherals.get(index).getName(), false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                        String periName = input.toString();
                        allPeripherals.get(index).setName(periName);
                        // One save writes both the new name and the icon type set in
                        // onItemClicked. shouldUpdate tells the parent to refresh before Back
                        // leaves this screen.
                        allPeripherals.get(index).saveInBackground();
                        parentFragment.shouldUpdate.setValue(true);
                        getActivity().onBackPressed();
                    }
                }).positiveText("Ok")
                .show();
    }

    /**
     * Toggles by membership, not by the checked argument, which only updates the row item.
     * position must index allPeripherals, since the rows were built in that order.
     */
    public void peripheralChecked(int position, boolean checked) {

        if (scenePeripheralIds.contains(allPeripherals.get(position).getObjectId())) {
            scenePeripheralIds.remove(allPeripherals.get(position).getObjectId());
        } else {
            scenePeripheralIds.add(allPeripherals.get(position).getObjectId());
        }

        listViewItems.get(position).setCheckBoxStatus(checked);
    }

    /**
     * Does nothing outside scene mode. It diffs the scene's current ScenePeripheral rows against
     * scenePeripheralIds: with {A, B} on the scene and {B, C} checked, A's row is deleted, B is
     * left as it is, and one new row is made for C.
     */
    public void savePeripheralsOnScene() {

        if (!parentFragment.getClass().equals(SceneDetailFragment.class))
            return;

        if (scenePeripheralList == null)
            scenePeripheralList = new ArrayList<>();

        List<ScenePeripheral> scenePeripheralsToBeRemoved = new ArrayList<>();
        List<Peripheral> peripheralsToBeRemoved = new ArrayList<>();

        if (scenePeripheralList != null) {
            for (ScenePeripheral scenePeriph : scenePeripheralList) {

                Peripheral peripheral = scenePeriph.getPeripheral();

                if (peripheral == null)
                    continue;

                // Removing the kept ids here leaves scenePeripheralIds holding only peripherals
                // still to be added.
                if (scenePeripheralIds.contains(peripheral.getObjectId())) {
                    scenePeripheralIds.remove(peripheral.getObjectId());
                } else {
                    scenePeripheralsToBeRemoved.add(scenePeriph);
                    // The deletion runs in the background with no callback, so the local lists are
                    // updated without waiting for it.
                    scenePeriph.deleteInBackground();
                }
            }

            // Matches by object id, because peripheralList may hold clones rather than the very
            // objects referenced by scenePeripheralList.
            for (ScenePeripheral peripheralToBeRemoved : scenePeripheralsToBeRemoved) {
                for (Peripheral peripheral : peripheralList) {
                    if (peripheralToBeRemoved.getPeripheral().getObjectId().equals(peripheral.getObjectId()))
                        peripheralsToBeRemoved.add(peripheral);
                }
            }
            peripheralList.removeAll(peripheralsToBeRemoved);
            scenePeripheralList.removeAll(scenePeripheralsToBeRemoved);
        }

        // Each new ScenePeripheral starts with value 0 and is saved in the background.
        for (String periId : scenePeripheralIds) {
            for (Peripheral peripheral : allPeripherals) {
                if (peripheral.getObjectId().equals(periId)) {
                    ScenePeripheral scenePeripheral = new ScenePeripheral();
                    scenePeripheral.setScene(currentScene);
                    scenePeripheral.setPeripheral(peripheral);
                    scenePeripheral.setPeripheralValue(0);
                    scenePeripheral.saveInBackground();

                    Peripheral peripheralToBeAdded = peripheral;
                    try {
                        // peripheralList gets a clone with its broadcast registration removed. If
                        // cloning fails, the original object is used, and it is the one that gets
                        // unregistered.
                        peripheralToBeAdded = peripheral.clone();
                    } catch (CloneNotSupportedException e) {
                        Log.i("beyond", "CLONE NOT SUPPORTED: " + e.getLocalizedMessage());
                    }
                    peripheralToBeAdded.unregisterBroadcast(getActivity());
                    peripheralList.add(peripheralToBeAdded);

                    scenePeripheralList.add(scenePeripheral);
                }
            }
        }

        // The scene keeps the updated lists in memory. isUpdate, when set, signals observers
        // before Back returns to the parent.
        currentScene.setPeripheralList(peripheralList);
        currentScene.setScenePeripheralList(scenePeripheralList);

        if (isUpdate != null)
            isUpdate.setValue(true);
        getActivity().onBackPressed();
    }

    public void setAllPeripherals(List<Peripheral> allPeripherals) {
        this.allPeripherals = allPeripherals;
    }

    public void setParentFragment(BaseDetailFragment parentFragment) {
        this.parentFragment = parentFragment;
    }

    public void setScenePeripheralList(List<ScenePeripheral> scenePeripherals) {
        this.scenePeripheralList = scenePeripherals;
    }

    public void setCurrentScene(Scene currentScene) {
        this.currentScene = currentScene;
    }

    public void setPeripheralList(List<Peripheral> peripheralList) {
        this.peripheralList = peripheralList;
    }
}
