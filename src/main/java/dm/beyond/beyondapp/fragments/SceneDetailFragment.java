/*
 * Shows one scene's detail screen: a header tile coloured and iconed by the scene type, an
 * expandable list of the scene's peripherals, and an edit mode switched on and off by the right
 * header button. The newInstance factories pass the lists through setters and the name, type and
 * flags through bundle arguments; onCreate builds the Parse Scene, and onCreateView wires the
 * header and calls populateView, which feeds groupItemList to a CustomExpandListPeripheral. In
 * edit mode each peripheral row gains a child item, and three action rows are appended: manage
 * peripherals, manage macros and delete scene. Confirming copies each peripheral's live state into
 * its ScenePeripheral, saves both in the background and reloads place data through
 * PeripheralStructurePopulator. Cancelling restores originalSceneType and temporaryTitle. The
 * toggles share isEditMode, sceneType and temporaryTitle, and the screen reads the
 * PeripheralStructure singleton.
 */
package dm.beyond.beyondapp.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.RequiresApi;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import dm.beyond.beyondapp.custom.CustomExpandListPeripheral;
import dm.beyond.beyondapp.custom.expandableListItems.ChildItem;
import dm.beyond.beyondapp.custom.expandableListItems.GroupItem;
import dm.beyond.beyondapp.models.Macro;
import dm.beyond.beyondapp.models.Peripheral;
import dm.beyond.beyondapp.models.PeripheralStructure;
import dm.beyond.beyondapp.models.Place;
import dm.beyond.beyondapp.models.Scene;
import dm.beyond.beyondapp.models.ScenePeripheral;
import dm.beyond.beyondapp.utils.Helper;
import dm.beyond.beyondapp.utils.PeripheralStructurePopulator;
import dm.beyond.beyondapp.utils.Types;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SceneDetailFragment extends BaseDetailFragment {

    private static final String TAG = "SceneDetailFragment";

    /**
     * Bundle keys used by both factories and onCreate. SCENE_NAME and SCENE_OBJECT_ID are also the
     * keys for the arguments handed to ChangeSceneDetailAssetFragment.
     */
    static final String POSITION = "position";
    static final String SCENE_TYPE = "sceneType";
    static final String SCENE_NAME = "sceneName";
    static final String SCENE_OBJECT_ID = "sceneObjectId";
    static final String SCENE_CREATE_OPERATION = "sceneCreateOperation";
    static final String SCENE_EDIT_MODE = "sceneIsEditable";

    /**
     * Assigned only in createSceneInstance, which runs from onCreate when arguments exist. Every
     * view and save method below dereferences it.
     */
    Scene currentScene;

    /**
     * When true, the scene is not on the server yet. The left button then reloads place data
     * instead of going back, and a successful save reloads with the listener.
     */
    boolean isCreateOperation;
    int position;
    String sceneType;
    String sceneName;
    String sceneObjectId;
    /**
     * Read from the PeripheralStructure singleton in onCreate. It is used only to link a newly
     * created scene to its Place.
     */
    String placeId;

    ViewSwitcher viewSwitcher;

    int paddingIconOn, paddingIconOff;

    ImageButton iconTopDetailOff, iconTopDetailOn, rightIcon, leftIcon;
    TextView titleTopDetail;
    EditText titleEdit;
    /**
     * Title typed in edit mode but not yet committed. editMode sets it to sceneName when editing
     * begins, and the left button restores it on cancel when it is non-empty.
     */
    String temporaryTitle = "";

    ExpandableListView expandableListView;

    /**
     * Peripherals shown as rows, in row order. setPeripheralList never leaves it null.
     */
    List<Peripheral> peripheralList = new ArrayList<>();
    /**
     * Saved per-peripheral values for the scene. saveScenePeripherals matches them to
     * peripheralList by objectId.
     */
    List<ScenePeripheral> scenePeripheralList;
    /**
     * Full peripheral set from the caller. getFilteredPeripherals narrows it for
     * EditPeripheralFragment.
     */
    List<Peripheral> allPeripherals;
    /**
     * Rebuilt on every populateView, so a groupPosition in onGroupClick indexes it directly.
     */
    List<GroupItem> groupItemList = new ArrayList<>();
    List<Scene> sceneList = new ArrayList<>();

    View view;
    CustomExpandListPeripheral adapter;
    PropertyChangeListener listener;

    // Scene type restored when editing is cancelled.
    String originalSceneType;

    /**
     * Chooses only the "on"/"off" suffix for the header icon resource. It starts as "off".
     */
    boolean isOn = false;
    boolean isEditMode = false;
    /**
     * Counts header taps while the fade animation runs. Each animation's end handler uses it to
     * tell whether a newer tap has started another animation.
     */
    int countClicked = 0;

    /**
     * Builds a new instance of scene detail fragment, passing scene configuration as bundle
     * arguments.
     */
    public static SceneDetailFragment newInstance(String sceneType, boolean isCreateOperation,
                                                  boolean isEditMode, PropertyChangeListener listener,
                                                  List<Peripheral> allPeripherals,
                                                  List<Scene> sceneList, int position, String sceneName) {
        // No object id is stored and both scene lists start empty. With isCreateOperation true,
        // createSceneInstance builds a fresh Scene, and in edit mode populateView shows only the
        // three action rows.
        Bundle bundle = new Bundle();

        bundle.putString(SCENE_TYPE, sceneType);
        bundle.putString(SCENE_NAME, sceneName);
        bundle.putBoolean(SCENE_CREATE_OPERATION, isCreateOperation);
        bundle.putInt(POSITION, position);

        SceneDetailFragment fragment = new SceneDetailFragment();
        fragment.setListener(listener);
        fragment.setArguments(bundle);
        fragment.setScenePeripheralList(new ArrayList<ScenePeripheral>());
        fragment.setPeripheralList(new ArrayList<Peripheral>());
        fragment.setAllPeripherals(allPeripherals);
        fragment.setSceneList(sceneList);
        // Edit mode is written straight to the field, not the bundle. onCreate overwrites it from
        // the arguments only when isCreateOperation is false.
        fragment.setEditMode(isEditMode);

        return fragment;
    }

    public static SceneDetailFragment newInstance(String sceneType, String sceneName,
                                                  String sceneObjectId, boolean isCreateOperation,
                                                  List<Peripheral> peripheralList,
                                                  List<ScenePeripheral> scenePeripheralList,
                                                  List<Peripheral> allPeripherals,
                                                  PropertyChangeListener listener,
                                                  List<Scene> sceneList, int position) {
        // Factory for an existing scene. The lists are stored by reference, so the fragment and
        // the caller work on the same list objects.
        Bundle bundle = new Bundle();
        bundle.putString(SCENE_TYPE, sceneType);
        bundle.putString(SCENE_NAME, sceneName);
        bundle.putString(SCENE_OBJECT_ID, sceneObjectId);
        bundle.putBoolean(SCENE_CREATE_OPERATION, isCreateOperation);
        bundle.putInt(POSITION, position);

        SceneDetailFragment fragment = new SceneDetailFragment();
        fragment.setPeripheralList(peripheralList);
        fragment.setScenePeripheralList(scenePeripheralList);
        fragment.setAllPeripherals(allPeripherals);
        fragment.setSceneList(sceneList);
        fragment.setListener(listener);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before the arguments because createSceneInstance needs it when it builds a new
        // scene.
        placeId = PeripheralStructure.getInstance().placeId;

        if (getArguments() != null) {
            position = getArguments().getInt(POSITION);
            isCreateOperation = getArguments().getBoolean(SCENE_CREATE_OPERATION);
            sceneType = getArguments().getString(SCENE_TYPE);
            // Kept apart from sceneType because ChangeAssetListener may change sceneType during
            // editing, and the left button restores this copy on cancel.
            originalSceneType = getArguments().getString(SCENE_TYPE);
            sceneName = getArguments().getString(SCENE_NAME);

            if (!isCreateOperation) {
                sceneObjectId = getArguments().getString(SCENE_OBJECT_ID);
                isEditMode = getArguments().getBoolean(SCENE_EDIT_MODE);
            }

            // Must run after the fields above are set, since it reads placeId, sceneType,
            // sceneName, sceneObjectId and isCreateOperation. Without arguments it is skipped and
            // currentScene stays null.
            createSceneInstance();
        }

        verifyOnboarding();
    }

    private void verifyOnboarding() {
        Activity activity = getActivity();

        if (activity == null) {
            Log.d("RoomFragment", "No activity binded, unable to verify onboarding need");
            return;
        }

        SharedPreferences sharedPreferences =
                activity.getSharedPreferences(getString(R.string.preferences_file_key), Context.MODE_PRIVATE);

        // Names of onboarding screens already seen, stored under "onboarding-read". A missing key
        // yields an empty set, so the scene onboarding opens.
        Set<String> readObs = sharedPreferences.getStringSet("onboarding-read", new HashSet<String>());

        // OnboardingActivity is started on every onCreate until the SCENE_DETAIL name appears in
        // that set.
        if (!readObs.contains(OnboardingActivity.OnboardingOptions.SCENE_DETAIL.name())) {
            Intent intent = new Intent(activity, OnboardingActivity.class);
            intent.putExtra("onboarding-type-extra", OnboardingActivity.OnboardingOptions.SCENE_DETAIL);
            startActivity(intent);
        }
    }

    private void createSceneInstance() {
        // A new, unsaved ParseObject has a null objectId, so sceneObjectId becomes null here.
        // setExpandableList then lets the rows through on the isCreateOperation flag alone.
        if (isCreateOperation) {
            Scene scene = new Scene();
            scene.setPlace((Place) ParseObject.createWithoutData("Place", placeId));
            scene.setType(sceneType);
            scene.setName(sceneName);

            Log.i("attached", "Scene object Id: " + scene.getObjectId());
            sceneObjectId = scene.getObjectId();
            currentScene = scene;

        } else {
            // createWithoutData gives a reference by id without fetching it. Name and type are set
            // locally from the arguments so the header matches, and they would be written by the
            // next save.
            currentScene = (Scene) ParseObject.createWithoutData("Scene", sceneObjectId);
            currentScene.setName(sceneName);
            currentScene.setType(sceneType);
            sceneObjectId = currentScene.getObjectId();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The root view is kept in a field because renderList and changeBackgroundTile look up
        // children in it later.
        view = inflater.inflate(R.layout.fragment_detail, container, false);
        iconTopDetailOff = view.findViewById(R.id.icon_tiledetail);
        iconTopDetailOn = view.findViewById(R.id.icon_tiledetail_turnOn);
        leftIcon = view.findViewById(R.id.cancel_icon);
        rightIcon = view.findViewById(R.id.ok_icon);

        viewSwitcher = view.findViewById(R.id.viewswitcher_tiledetail);
        titleTopDetail = view.findViewById(R.id.header_text);
        titleEdit = view.findViewById(R.id.editText_tiledetail);

        Helper.showStatusBar(getActivity(), true);

        setIconTile();
        setExpandableList();
        NavigationBaseActivity.menu.lock(true);
        setNavigationButtonViews();
        setTitleTile(sceneName);
        changeBackgroundTile(sceneType);
        // Runs last because it may call viewSwitcher.showNext and set focus on the title box. Both
        // need the views and listeners set up by the calls above.
        editMode();

        return view;
    }

    /**
     * Wires the three header controls. The right button toggles edit mode and commits on the way
     * out, the title switches to the edit box, and the left button cancels, discards or goes back.
     */
    private void setNavigationButtonViews() {
        // Starting in edit mode needs the confirm and close icons; otherwise the layout's default
        // icons stay.
        if (isEditMode) {
            rightIcon.setImageResource(R.drawable.ic_check);
            leftIcon.setImageResource(R.drawable.ic_close);
        }

        rightIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving edit mode commits: the type, the title if typed, then the peripheral
                // values and the scene itself.
                if (isEditMode) {
                    closeKeyboard();
                    leftIcon.setImageResource(R.drawable.ic_arrow_back);
                    rightIcon.setImageResource(R.drawable.ic_mode_edit);

                    rightIcon.requestFocus();
                    // Reading from currentScene picks up a type chosen through
                    // ChangeAssetListener.
                    sceneType = currentScene.getType();
                    changeBackgroundTile(sceneType);

                    // An empty edit box keeps the current header text and scene name instead of
                    // blanking them.
                    if (!titleEdit.getText().toString().equals("")) {
                        setTitleTile(titleEdit.getText().toString());
                        currentScene.setName(titleEdit.getText().toString());
                    }

                    originalSceneType = sceneType; // used when editing is cancelled with the left button

                    // Each matched ScenePeripheral is saved with its own saveInBackground.
                    // saveScene then shows the loading indicator and reloads place data when its
                    // own save succeeds.
                    saveScenePeripherals();
                    saveScene(currentScene);
                } else {
                    rightIcon.setImageResource(R.drawable.ic_check);
                    leftIcon.setImageResource(R.drawable.ic_close);
                }

                // The flip comes after the branch so both paths test the old value. editMode then
                // applies the new state, and setExpandableList rebuilds rows with or without
                // action rows and children.
                isEditMode = !isEditMode;
                editMode();
                setExpandableList();
            }
        });

        titleTopDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips from the header text to the edit box only in edit mode. If the box is
                // already focused, it is already showing.
                if (isEditMode && !titleEdit.isFocused())
                    viewSwitcher.showNext();
            }
        });

        leftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For a scene that was never saved, the left button discards it by reloading place
                // data with the listener under the tag "SceneFragmentStart". Nothing is saved.
                if (isCreateOperation) {
                    if (getActivity() != null) {
                        if (getActivity() instanceof NavigationBaseActivity) {
                            ((NavigationBaseActivity) getActivity()).onLoadingStarted("");
                        }
                        PeripheralStructurePopulator.loadDataForPlace(getActivity(), listener,
                                "SceneFragmentStart");
                    }

                } else if (isEditMode) {
                    // Cancel path. The mode is flipped back and the rows are rebuilt first, then
                    // the type and title from before the edit are restored.
                    closeKeyboard();
                    // editMode's non-edit branch then replaces this with the back arrow, so the
                    // final left icon is ic_arrow_back.
                    leftIcon.setImageResource(R.drawable.ic_close);
                    rightIcon.setImageResource(R.drawable.ic_mode_edit);
                    isEditMode = !isEditMode;
                    editMode();
                    setExpandableList();

                    // Cancelling restores the type captured when editing began, on the scene as
                    // well as on screen, and the last committed title.
                    sceneType = originalSceneType;
                    currentScene.setType(sceneType);
                    changeBackgroundTile(originalSceneType);
                    // The header icon uses sceneStateName, so it shows the "on" or "off" variant
                    // according to isOn.
                    iconTopDetailOn.setImageResource(Helper.getHeaderResourceId(getResources(), originalSceneType,
                            getContext(), sceneStateName()));

                    if (!temporaryTitle.equals("")) {
                        setTitleTile(temporaryTitle);
                        currentScene.setName(temporaryTitle);
                    }

                } else {
                    // Outside edit mode, for a saved scene, the button acts as the system back.
                    leftIcon.setImageResource(R.drawable.ic_arrow_back);
                    getActivity().onBackPressed();
                }
            }
        });

    }

    /**
     * Applies isEditMode to the screen. Entering applies the scene to its devices, opens the title
     * editor and installs the focus listener; leaving restores the back arrow and drops focus.
     */
    private void editMode() {
        if (isEditMode) {
            Toast.makeText(getContext(), getString(R.string.apply_moment), Toast.LENGTH_SHORT)
                    .show();

            setExpandableList();
            // Calls currentScene.apply, the same call made by tapping the header icon outside edit
            // mode.
            turnOnAllPeripherals();

            rightIcon.setImageResource(R.drawable.ic_check);
            // Assumes the switcher is showing the header text. The focus listener below calls
            // showPrevious when focus leaves the box.
            viewSwitcher.showNext();
            // Resetting to the last committed name means a cancel without typing restores that
            // name.
            temporaryTitle = sceneName;

            titleEdit.setHint(titleTopDetail.getText().toString());
            titleEdit.requestFocus();
            // On losing focus the listener hides the keyboard, keeps non-empty text as
            // temporaryTitle and the header, and switches back to the text view. On gaining focus
            // with text already present it updates both as well.
            titleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if (!titleEdit.isFocused()) {
                        closeKeyboard();
                        if (!titleEdit.getText().toString().equals("")) {
                            temporaryTitle = titleEdit.getText().toString();
                            setTitleTile(temporaryTitle);
                        }
                        viewSwitcher.showPrevious();

                    } else if (!titleEdit.getText().toString().equals("")) {
                        temporaryTitle = titleEdit.getText().toString();
                        setTitleTile(temporaryTitle);
                    }
                }
            });
        } else {
            leftIcon.setImageResource(R.drawable.ic_arrow_back);
            if (titleEdit.isFocused()) {
                // Clearing focus fires the focus listener above with no focus, which switches the
                // ViewSwitcher back to the header text.
                titleEdit.clearFocus();
                titleEdit.clearComposingText();
            }
        }
    }

    private void onClickAction(Fragment fragment) {
        // Replaces the content of R.id.view_content under the tag "sceneDetailFragment". Adding to
        // the back stack lets back return to this screen.
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.replace(R.id.view_content, fragment, "sceneDetailFragment");
        fragmentTransaction.commit();
    }

    /**
     * Hides the soft keyboard.
     */
    private void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // getView is null once the fragment's view is gone, and then no keyboard is hidden.
        if (getView() != null) {
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
    }

    private void setExpandableList() {
        // In the create path sceneObjectId is null, because an unsaved Parse object has no id, so
        // the isCreateOperation flag is what lets rows be built.
        if ((sceneObjectId != null && !sceneObjectId.isEmpty()) || isCreateOperation) {
            populateView(peripheralList);
        }
    }

    /**
     * Rebuilds every row from scratch and re-renders. setExpandableList passes peripheralList
     * itself, so the null check and the loop below see the same list.
     */
    private void populateView(List<Peripheral> peripherals) {
        groupItemList = new ArrayList<>();

        // Ensures the scene receives an empty list rather than null.
        if (scenePeripheralList == null) {
            scenePeripheralList = new ArrayList<>();
        }

        if (peripheralList != null) {
            for (Peripheral peripheral : peripherals) {
                addToListView(peripheral);
            }

            // The scene gets the same list objects the fragment edits and then subscribes its
            // peripherals with the current context.
            currentScene.setPeripheralList(peripheralList);
            currentScene.setScenePeripheralList(scenePeripheralList);
            currentScene.subscribePeripherals(getContext());
        }

        // Action rows go after all peripheral rows, so peripheral indices keep matching
        // peripheralList. onGroupClick matches the first two action rows by title; it does not
        // match the delete row.
        if (isEditMode) {
            GroupItem addPeripherals = new GroupItem();
            addPeripherals.setTitle(getString(R.string.manage_peripherals));
            addPeripherals.setBackgroundResource(Helper.getRoomsBackgroundCellResourceId(getResources(),
                    Types.GENERIC.name(), getContext()));
            addPeripherals.setLeftIconResource(R.drawable.add_new);
            groupItemList.add(addPeripherals);

            GroupItem addMacros = new GroupItem();
            addMacros.setTitle(getString(R.string.manage_macros));
            addMacros.setBackgroundResource(Helper.getRoomsBackgroundCellResourceId(getResources(),
                    Types.GENERIC.name(), getContext()));
            addMacros.setLeftIconResource(R.drawable.add_new);
            groupItemList.add(addMacros);

            GroupItem deleteScene = new GroupItem();
            deleteScene.setTitle(getString(R.string.delete_scene));
            deleteScene.setBackgroundResource(R.color.blackBackground);
            groupItemList.add(deleteScene);
        }

        renderList();
    }

    /**
     * Builds one row for a peripheral: an icon type string chosen from its io code, its hidden
     * flag, a room-coloured background, a left icon and, in edit mode, one child.
     */
    private void addToListView(Peripheral peripheral) {

        GroupItem groupItem = new GroupItem();
        groupItem.setTitle(peripheral.getName());
        String type;
        // For example, an IR peripheral with irDeviceType 1 becomes "airconditioner". RF, and IR
        // codes outside 0 to 6, become "custom", and any unlisted io code falls back to "lamp".
        switch (peripheral.getIo()) {
            case Peripheral.LAMP:
                type = "lamp";
                break;
            case Peripheral.OUTLET:
                type = "wallsocket";
                break;
            case Peripheral.IR:
                // The switch unboxes the Integer device type, so it must not be null here.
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
                }
                break;
            case Peripheral.CURTAIN:
                type = "curtain";
                break;
            case Peripheral.RF:
                type = "custom";
                break;
            default:
                type = "lamp";
        }

        groupItem.setType(type);
        groupItem.setHidden(peripheral.getHidden());

        // Only edit mode gives a row children: a single ChildItem whose view type comes from the
        // lowercased icon type. Outside edit mode rows do not expand into children.
        if (isEditMode) {
            ChildItem childItem = new ChildItem();
            childItem.setPeripheralViewType(peripheral.getIconType().toLowerCase(), getContext());

            List<ChildItem> childList = new ArrayList<>();
            childList.add(childItem);

            groupItem.setChildItems(childList);
        }

        // The peripheral must have a room whose type, uppercased, names a Types constant;
        // otherwise valueOf throws IllegalArgumentException.
        groupItem.setBackgroundResource(Types.valueOf(peripheral.getRoom().getType().toUpperCase()).getColor());
        groupItem.setLeftIconResource(Helper.getPeripheralsLeftIconResourceId(getResources(),
                peripheral.getIconType(), getContext()));

        // Rows are appended in peripheralList order, which updatePeripheralCell relies on when it
        // maps a peripheral to a visible row.
        groupItemList.add(groupItem);
    }

    private void renderList() {
        expandableListView = view.findViewById(R.id.expandlist_detail);
        // A new adapter is created on every render, with the current lists and isEditMode,
        // replacing the previous one.
        adapter = new CustomExpandListPeripheral(((AppCompatActivity) getActivity()),
                groupItemList, peripheralList, isEditMode, "scene", this);

        expandableListView.setAdapter(adapter);
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            // Lives in this listener instance, and each renderList installs a new listener, so it
            // resets to -1 after every rebuild.
            int previousPosition = -1;

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
                                        long id) {
                // Action rows open other screens. Peripheral rows in edit mode still expand and
                // collapse through the return below.
                if (isEditMode) {
                    GroupItem groupItem = groupItemList.get(groupPosition);
                    if (groupItem.getTitle().equals(getString(R.string.manage_peripherals))) {
                        editPeripheral();
                    } else if (groupItem.getTitle().equals(getString(R.string.manage_macros))) {
                        editMacro();
                    }
                } else {
                    // Keeps one group open outside edit mode. For example, opening row 0 and then
                    // clicking row 2 collapses 0 and stores 2.
                    if (groupPosition != previousPosition && previousPosition != -1) {
                        expandableListView.collapseGroup(previousPosition);
                    }
                    previousPosition = groupPosition;
                }

                // The listener toggles the group itself and returns the toggle's result, so the
                // list does not toggle it a second time.
                return expandableListView.isGroupExpanded(groupPosition) ?
                        expandableListView.collapseGroup(groupPosition) :
                        expandableListView.expandGroup(groupPosition, true);
            }
        });
    }

    private void changeBackgroundTile(String sceneType) {
        ConstraintLayout relativeLayout = view.findViewById(R.id.relativeLayout_tiledetail);
        relativeLayout.setBackgroundResource(Helper.getScenesBackgroundTileResourceId(getResources(),
                sceneType, getContext()));
        // sceneType must name a Types constant after uppercasing, or valueOf throws
        // IllegalArgumentException.
        relativeLayout.setBackgroundColor(Types.valueOf(sceneType.toUpperCase()).getColor());
    }

    /**
     * Draws the header as two stacked buttons. The "off" button shows the static icon, and the
     * "on" button is a transparent overlay that flashes when tapped.
     */
    private void setIconTile() {
        // This sets the icon according to isOn, but the next call then replaces it with the "off"
        // variant regardless.
        setIconResource(iconTopDetailOff);

        iconTopDetailOff.setImageResource(Helper.getHeaderResourceId(getResources(), sceneType,
                getContext(), "off"));

        iconTopDetailOn.setImageResource(R.color.transparent);

        iconTopDetailOn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Vibrates briefly on both press and release outside edit mode. Returning false
                // lets the click listener below still fire.
                if (!isEditMode && (event.getAction() == MotionEvent.ACTION_DOWN ||
                        event.getAction() == MotionEvent.ACTION_UP)) {
                    Vibrator vib = (Vibrator) getContext().getSystemService(Context.
                            VIBRATOR_SERVICE);
                    vib.vibrate(25);
                }
                return false;
            }
        });

        iconTopDetailOn.setOnClickListener(new View.OnClickListener() {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.GINGERBREAD)
            public void onClick(View view) {
                // Outside edit mode, a tap animates the header and applies the scene. In edit mode
                // it opens the asset picker, which reports the new type and title back through
                // ChangeAssetListener.
                if (!isEditMode) {
                    animateTopIcon();
                    Vibrator vib = (Vibrator) getContext().getSystemService(Context.
                            VIBRATOR_SERVICE);
                    vib.vibrate(30);

                    turnOnAllPeripherals();

                } else {
                    ChangeSceneDetailAssetFragment changeSceneFragment =
                            ChangeSceneDetailAssetFragment.newInstance(new ChangeAssetListener());
                    Bundle bundle = new Bundle();

                    // Records the pending title before leaving the screen: sceneName if nothing
                    // was typed yet, otherwise the current edit box text.
                    if (temporaryTitle.isEmpty()) {
                        temporaryTitle = sceneName;
                    } else {
                        temporaryTitle = titleEdit.getText().toString();
                    }

                    // The committed sceneName is passed, not the typed title.
                    bundle.putString(SCENE_NAME, sceneName);
                    bundle.putString(SCENE_OBJECT_ID,
                            sceneObjectId);
                    changeSceneFragment.setArguments(bundle);
                    onClickAction(changeSceneFragment);
                }
            }
        });
    }

    /**
     * Shows the "on" icon and plays the fade. The end handler compares the tap count captured at
     * creation with the current count to decide whether to clear the icon.
     */
    private void animateTopIcon() {
        countClicked++;

        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.transition_out);
        anim.setAnimationListener(new Animation.AnimationListener() {
            // Worked case: the first tap sets the count to 1, and a second tap before the end sets
            // it to 2. The first handler sees 1≠2 and keeps the "on" image; the second sees 2=2,
            // clears the image and resets the count to 0.
            int atCreatedTimeCountClicked = countClicked;

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (atCreatedTimeCountClicked == countClicked) {
                    iconTopDetailOn.setImageResource(R.color.transparent);
                    countClicked = 0;

                } else { // user clicked icon another time before this animation has ended
                    iconTopDetailOn.setImageResource(Helper.getHeaderResourceId(getResources(),
                            sceneType, getContext(), "on"));
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // Stops any running animation first, so the fade always restarts from the full "on" image.
        iconTopDetailOn.animate().cancel();
        iconTopDetailOn.clearAnimation();
        iconTopDetailOn.setImageResource(Helper.getHeaderResourceId(getResources(), sceneType,
                getContext(), "on"));
        iconTopDetailOn.startAnimation(anim);
    }

    private void turnOnAllPeripherals() {
        // With no scene peripherals there is nothing to apply, and currentScene.apply is skipped.
        if (scenePeripheralList == null) {
            return;
        }

        currentScene.apply(getContext());
    }

    public void setIconResource(ImageButton iconToChange) {
        iconToChange.setImageResource(Helper.getHeaderResourceId(getResources(), sceneType,
                getContext(), sceneStateName()));
    }

    /**
     * Copies each peripheral's live state into its matching ScenePeripheral by objectId: lamp
     * dimmer as the value, outlet state as 1 or 0, IR command or AC mode and temperature, and
     * curtain state. A ScenePeripheral with no matching peripheral is not saved.
     */
    public void saveScenePeripherals() {
        for (ScenePeripheral scenePeripheral : scenePeripheralList) {
            for (Peripheral peripheral : peripheralList) {
                // Each ScenePeripheral must reference a peripheral, because its objectId is read
                // here.
                if (peripheral.getObjectId().equals(scenePeripheral.getPeripheral().getObjectId())) {
                    switch (peripheral.getIo()) {
                        case Peripheral.LAMP:
                            scenePeripheral.setPeripheralValue(peripheral.getDimmer());
                            break;

                        case Peripheral.OUTLET:
                            scenePeripheral.setPeripheralValue(peripheral.getState() ? 1 : 0);
                            break;

                        case Peripheral.IR:
                            // Non-EQUIPMENT IR devices store only a non-null command state.
                            // EQUIPMENT stores mode, temperature and 0 for an off command,
                            // otherwise 1.
                            if (peripheral.getIrDeviceType().intValue() != Peripheral.EQUIPMENT) {
                                if (peripheral.getIrCommandState() != null) {
                                    scenePeripheral.setCommand(peripheral.getIrCommandState());
                                }
                            } else {
                                scenePeripheral.setMode(peripheral.getMode());
                                scenePeripheral.setTemperature(peripheral.getTemperature());
                                scenePeripheral.setPeripheralValue(peripheral.isOffCommand() ? 0 : 1);
                            }
                            break;

                        case Peripheral.CURTAIN:
                            scenePeripheral.setPeripheralValue(peripheral.getCurtainState());
                            break;
                    }

                    Log.i("beyond", "Peripheral being saved " + peripheral.getName() + " and value " +
                            scenePeripheral.getPeripheralValue());
                    // Saved even when the switch set nothing, for example an RF peripheral, and
                    // each save runs separately in the background.
                    scenePeripheral.saveInBackground();
                }
            }
        }
    }

    private String sceneStateName() {
        return isOn ? "on" : "off";
    }

    private void setPeripheralList(List<Peripheral> peripheralList) {
        // The parameter shadows the field. A null argument becomes an empty list, so populateView
        // always has a list to iterate.
        peripheralList = peripheralList == null ? new ArrayList<Peripheral>() : peripheralList;
        this.peripheralList = peripheralList;
    }

    private void setScenePeripheralList(List<ScenePeripheral> scenePeripheralList) {
        this.scenePeripheralList = scenePeripheralList;
    }

    private void setTitleTile(String sceneName) {
        // An empty name leaves the previous header text in place.
        if (!sceneName.equals("")) {
            titleTopDetail.setText(sceneName);
        }
    }

    public boolean isOn() {
        return isOn;
    }

    public void setOn(boolean on) {
        isOn = on;
    }

    public void setListener(PropertyChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Has no effect for scenes. Row hidden state comes from peripheral.getHidden in addToListView.
     */
    @Override
    public void setItemHidden(int position, boolean hidden) {
    }

    public void editPeripheral() {
        // Only a null global peripheral list is refused; an empty list still opens the editor.
        if (PeripheralStructure.getInstance().peripheralList == null) {
            Toast.makeText(getContext(),
                    getString(R.string.no_peripherals_available), Toast.LENGTH_SHORT).show();
            return;
        }

        EditPeripheralFragment editPeripheralFragment = EditPeripheralFragment.newInstance(
                getFilteredPeripherals(), position, sceneType, this, scenePeripheralList,
                currentScene, peripheralList);

        // Relies on EditPeripheralFragment.newInstance having set arguments; a null bundle here
        // would throw. The name passed is the typed title if present, otherwise sceneName.
        Bundle bundle = editPeripheralFragment.getArguments();
        if (!titleEdit.getText().toString().equals("")) {
            bundle.putString("name", titleEdit.getText().toString());
        } else {
            bundle.putString("name", sceneName);
        }
        editPeripheralFragment.setArguments(bundle);

        onClickAction(editPeripheralFragment);
    }

    private void editMacro() {
        List<Macro> macros = PeripheralStructure.getInstance().macros;
        if (macros == null || macros.isEmpty()) {
            Toast.makeText(getContext(), getString(R.string.no_macros_available), Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        // For each scene peripheral, get their macro. If no macro, skip
        ArrayList<String> macrosIds = new ArrayList<>();
        // This is the list populateView gave the scene. The collected ids go to the macro chooser
        // under "macros-ids-peripheral-config".
        for (ScenePeripheral peripheral : currentScene.getScenePeripheralList()) {
            if (peripheral.getMacro() == null) continue;
            macrosIds.add(peripheral.getMacro().getObjectId());
        }

        switchToMacroFragment(macrosIds);
    }

    private void switchToMacroFragment(ArrayList<String> macrosIds) {
        ChooseMacroFragment fragment = new ChooseMacroFragment();

        Bundle bundle = new Bundle();
        bundle.putStringArrayList("macros-ids-peripheral-config", macrosIds);
        bundle.putString("scene-type-extra", sceneType);
        // For a new scene that has not been saved, this object id is null.
        bundle.putString("scene-object-id-extra", currentScene.getObjectId());
        fragment.setArguments(bundle);

        onClickAction(fragment);
    }

    /**
     * Method that filter peripherals List (local peripherals) and only include in the collection the
     * ones that:
     * <p>
     * 1. Are NOT ghosts
     * <p>
     * 2. Are ghosts but are already included in a scene. (For editing purpose, its important to
     * show ghost peripherals that are already included)
     * <p>
     * It's important to say that the operation is performed over allPeripherals object and not the
     * modified list showed to the user in the adapter.
     */
    private List<Peripheral> getFilteredPeripherals() {
        List<Peripheral> filteredList = new ArrayList<>();

        // Keeps the order of allPeripherals, which must be non-null.
        for (Peripheral peripheral : allPeripherals) {
            if (!peripheral.getHidden()) {
                filteredList.add(peripheral);
            } else {
                if (currentScene.containsPeripheral(peripheral)) {
                    filteredList.add(peripheral);
                }
            }
        }

        return filteredList;
    }

    @Override
    public void deleteAndReloadFragments() {
        if (getActivity() instanceof NavigationBaseActivity) {
            ((NavigationBaseActivity) getActivity()).onLoadingStarted(getString(R.string.delete_scene_loading_text));
        }

        if (scenePeripheralList != null) {
            for (ScenePeripheral scenePeripheral : scenePeripheralList) {
                ScenePeripheral.deleteScenePeripheral(scenePeripheral);
            }
        }

        // The scene delete starts right after the peripheral deletions are issued, without waiting
        // for them.
        currentScene.deleteInBackground(new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    if (getActivity() != null) {
                        PeripheralStructurePopulator.loadDataForPlace(getActivity(), listener,
                                "SceneFragmentStart");
                    }
                } else if (getActivity() instanceof NavigationBaseActivity) {
                    ((NavigationBaseActivity) getActivity()).onLoadingFinished();
                }
            }
        });
    }

    // Este método serve para acender e apagar a aura quando clica no peripherals EM SCENE DETAIL.
    private void updatePeripheralCell(Peripheral peripheral) {
        // Row index equals the peripheral's position in peripheralList, and the visible child is
        // offset by the first visible position. For example, index 5 with first visible 3 gives
        // child 2.
        int index = peripheralList.indexOf(peripheral);
        if (index == -1) return;

        try {
            View itemView = expandableListView.getChildAt(index -
                    expandableListView.getFirstVisiblePosition());

            if (itemView == null) return; // View is out of screen bounds

            ImageView imgViewAura = itemView.findViewById(R.id.iconaura_listdetail);
            // Shows the aura image when the peripheral is on and hides it otherwise.
            imgViewAura.setVisibility(peripheral.getState() ? View.VISIBLE : View.INVISIBLE);

        } catch (Exception e) {
            // Any exception is printed and ignored, for example a row view without the aura image,
            // which makes setVisibility throw.
            e.printStackTrace();
        }
    }

    @Override
    public void reloadPeripherals() {
    }

    @Override
    public void onPeripheralClicked(Peripheral peripheral) {
        // Refreshes only the tapped row's aura rather than rebuilding the whole list.
        updatePeripheralCell(peripheral);
    }

    public void setAllPeripherals(List<Peripheral> allPeripherals) {
        this.allPeripherals = allPeripherals;
    }

    public void setEditMode(boolean editMode) {
        // Meant to be called before onCreate. onCreate replaces the value from the arguments for
        // scenes that are not being created.
        isEditMode = editMode;
    }

    public void setSceneList(List<Scene> sceneList) {
        this.sceneList = sceneList;
    }

    private void saveScene(Scene scene) {
        // Copied into a final local so the background callback sees the value from when the save
        // started.
        final boolean createOperation = isCreateOperation;

        if (getActivity() instanceof NavigationBaseActivity) {
            ((NavigationBaseActivity) getActivity()).onLoadingStarted(getString(R.string.save_scene_loading_text));
        }

        scene.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // Once the fragment is detached the result is dropped, so the loading indicator is
                // not ended here.
                if (getActivity() == null) return;
                if (e == null) {
                    if (getActivity() != null) {
                        // A new scene reloads through the listener, which keeps the loading
                        // indicator up. An edit ends loading first and reloads without a listener.
                        if (createOperation) {
                            PeripheralStructurePopulator.loadDataForPlace(getActivity(), listener,
                                    "SceneFragmentStart");
                        } else {
                            if (getActivity() instanceof NavigationBaseActivity) {
                                ((NavigationBaseActivity) getActivity()).onLoadingFinished();
                            }
                            PeripheralStructurePopulator.loadDataForPlace(getActivity());
                        }
                    }
                } else {
                    // On failure the loading indicator is hidden, a long toast is shown and the
                    // Parse error message is logged.
                    if (getActivity() instanceof NavigationBaseActivity) {
                        ((NavigationBaseActivity) getActivity()).onLoadingFinished();
                    }

                    Toast.makeText(getContext(), "Não foi possível salvar sua cena.",
                            Toast.LENGTH_LONG).show();
                    Log.d(TAG, "Error: " + e.getMessage());
                }
            }
        });
    }

    private void updateScene() {
        for (Scene scene : PeripheralStructure.getInstance().sceneList) {
            if (scene.getObjectId().equals(currentScene.getObjectId())) {
                PeripheralStructure.getInstance().sceneList
                        .set(PeripheralStructure.getInstance().sceneList.indexOf(scene),
                                currentScene);
            }
        }
    }

    /**
     * Refreshes all registered adapters so they show the latest peripheral states.
     */
    @Override
    public void onPause() {
        super.onPause();

        // When the singleton holds no adapter list, nothing is refreshed.
        if (PeripheralStructure.getInstance().adapters != null) {
            for (BaseAdapter adapter : PeripheralStructure.getInstance().adapters) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * This subclass implements a PropertyChangeListener in order to listen changes in scene icon
     * and title in SceneDetailFragment.
     */
    private class ChangeAssetListener implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
            // The event source must be a String or null; any other object makes this cast throw
            // ClassCastException.
            String newAsset = (String) propertyChangeEvent.getSource();
            if (newAsset != null) {
                sceneType = newAsset;
                currentScene.setType(sceneType);
            }

            String newTitle = propertyChangeEvent.getPropertyName();
            if (newTitle != null) {
                sceneName = newTitle;
                currentScene.setName(sceneName);
            }

            setIconTile();
        }
    }

}
