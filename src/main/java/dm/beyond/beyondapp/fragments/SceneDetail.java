/*
 * Shows one scene, looked up by object id in the shared PeripheralStructure, and lets the user
 * apply it, switch between view and edit mode, and open child screens for peripherals, macros and
 * the scene's icon and type. onCreate resolves the scene into a SceneInterface, sets editMode from
 * the arguments and may launch onboarding. onCreateView then binds the views, attaches the
 * LiveData observers and click handlers, and fills the recycler. Two LiveData flags carry shared
 * state: editMode drives the header icons and is passed to getItems, and updateUI is handed to
 * child fragments so that a true value rebuilds the item list. Child screens replace the
 * view_content container with a back-stack entry, and a delete reloads place data through the
 * listener given to newInstance.
 */
package dm.beyond.beyondapp.fragments;

import android.app.Activity;
import android.arch.lifecycle.MediatorLiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.activities.NavigationBaseActivity;
import dm.beyond.beyondapp.activities.OnboardingActivity;
import dm.beyond.beyondapp.custom.items.SceneItem;
import dm.beyond.beyondapp.custom.items.ScenePeripheralsAdapter;
import dm.beyond.beyondapp.models.InterfaceModels.SceneInterface;
import dm.beyond.beyondapp.models.Macro;
import dm.beyond.beyondapp.models.Peripheral;
import dm.beyond.beyondapp.models.PeripheralStructure;
import dm.beyond.beyondapp.models.Scene;
import dm.beyond.beyondapp.models.ScenePeripheral;
import dm.beyond.beyondapp.utils.PeripheralStructurePopulator;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Shows one scene's details and switches between a view mode and an edit mode. Without a scene
 * interface the fragment leaves at once and its view stays empty.
 */
public class SceneDetail extends Fragment {

    private final String TAG = "SceneDetail";

    /**
     * Set only by processArguments, and left null when the arguments, the id or the scene lookup
     * fail; onCreateView checks it before binding anything.
     */
    private SceneInterface sceneInterface;

    private View parentView;

    /**
     * Kept only in this field, not in the arguments bundle; it is used solely to reload place data
     * after a delete.
     */
    private PropertyChangeListener listener;

    // Global view components (visual)
    private View loadingLayout;
    private RecyclerView peripheralRecycler;
    private ImageView leftIcon;
    private ImageView rightIcon;
    private TextView title;
    private ImageView sceneIcon;
    private ImageView sceneIconBackground;
    private View background;

    private int countClicked = 0;

    /**
     * Declared as MediatorLiveData but used as a plain MutableLiveData; it stays null until
     * onCreate sets it, and the click handlers do nothing while it is null.
     */
    private MutableLiveData<Boolean> editMode = new MediatorLiveData<>();
    /**
     * Shared with child fragments: a true value makes the observer rebuild the items, after which
     * it is reset to false.
     */
    private MutableLiveData<Boolean> updateUI = new MediatorLiveData<>();
    /**
     * Whether the scene was applied since edit mode last turned on.
     */
    private boolean appliedInEditMode = false;

    /**
     * The listener goes straight onto the instance while the object id goes into the arguments.
     * Nothing here sets "edit-mode-extra", so edit mode starts false unless a caller adds that key
     * to the bundle.
     */
    public static SceneDetail newInstance(PropertyChangeListener listener, String objectId){

        SceneDetail fragment = new SceneDetail();
        fragment.setListener(listener);
        Bundle args = new Bundle();
        args.putString("scene-object-id-extra", objectId);
        fragment.setArguments(args);
        return fragment;
    }

    private void setListener(PropertyChangeListener listener){
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the null check. On failure it shows a toast and pops the back stack, yet
        // onCreate still goes on to give editMode a value.
        processArguments();
        // Without arguments edit mode falls back to false and the onboarding check is skipped.
        if (getArguments() == null){
            editMode.setValue(false);
            return;
        }

        boolean isEditMode = getArguments().getBoolean("edit-mode-extra", false);
        editMode.setValue(isEditMode);
        verifyOnboarding();
    }

    /**
     * Checks the bundle, the id and the scene lookup in that order; the first failure returns
     * through finishWithError, leaving sceneInterface null.
     */
    private void processArguments(){
        Bundle args = getArguments();
        if (args == null){
            Log.d(TAG, "Args is null, returning");
            finishWithError("No arguments provided");
            return;
        }

        String sceneObjectId = args.getString("scene-object-id-extra");
        if (sceneObjectId == null || sceneObjectId.isEmpty()){
            Log.d(TAG, "No sceneId provided");
            finishWithError("No sceneId provided");
            return;
        }

        Scene scene = PeripheralStructure.findSceneByObjectId(sceneObjectId);
        if (scene == null) {
            Log.d(TAG, "No scene provided");
            finishWithError("No scene provided");
            return;
        }

        sceneInterface = scene.getInterface(getContext());
    }

    private void verifyOnboarding(){
        Activity activity = getActivity();
        if (activity == null){
            Log.d(TAG, "No activity binded, unable to verify onboarding need");
            return;
        }

        // The stored set holds the names of onboarding options already read; when nothing is
        // stored an empty set is used, so the onboarding screen opens on a first visit.
        Set<String> storedOnboardings = activity.getSharedPreferences(getString(R.string.preferences_file_key), Context.MODE_PRIVATE).getStringSet("onboarding-read", new HashSet<>());
        if (storedOnboardings.contains(OnboardingActivity.OnboardingOptions.SCENE_DETAIL.name())){
            return;
        }

        Intent intent = new Intent(activity, OnboardingActivity.class);
        intent.putExtra("onboarding-type-extra", OnboardingActivity.OnboardingOptions.SCENE_DETAIL);
        startActivity(intent);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        parentView = inflater.inflate(R.layout.scene_detail, container, false);
        // processArguments found no scene and is already leaving.
        if (sceneInterface == null) return parentView;

        // bindLayout must come first because the observers and click handlers in
        // configureDefaultLayout use the bound views; configureItems then fills the recycler.
        bindLayout();
        configureDefaultLayout();
        configureItems();

        return parentView;
    }

    private void bindLayout(){
        peripheralRecycler = parentView.findViewById(R.id.recycler_scenes);
        leftIcon = parentView.findViewById(R.id.cancel_icon);
        rightIcon = parentView.findViewById(R.id.ok_icon);
        title = parentView.findViewById(R.id.header_text);
        sceneIcon = parentView.findViewById(R.id.icon_tiledetail);
        sceneIconBackground = parentView.findViewById(R.id.icon_tiledetail_turnOn);

        // The background icon starts hidden but still receives the same image resource as the main
        // icon in the icon observer.
        sceneIconBackground.setVisibility(View.INVISIBLE);

        background = parentView.findViewById(R.id.tile_detail);
        loadingLayout = parentView.findViewById(R.id.loading_layout);
    }

    private void configureDefaultLayout(){
        // These observers are tied to the view's lifecycle, so building the view again replaces
        // them.
        sceneInterface.getName().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(@Nullable String name) {
                if (name == null) return;
                title.setText(name);
            }
        });

        sceneInterface.getBackgroundColor().observe(getViewLifecycleOwner(), new Observer<Integer>() {
            @Override
            public void onChanged(@Nullable Integer color) {
                if (color == null) return;
                background.setBackgroundColor(color);
            }
        });

        sceneInterface.getIcon().observe(getViewLifecycleOwner(), new Observer<Integer>() {
            @Override
            public void onChanged(@Nullable Integer icon) {
                if (icon == null) return;
                sceneIcon.setImageResource(icon);
                sceneIconBackground.setImageResource(icon);
            }
        });

        // Switching into edit mode applies the scene right away and shows a toast. It does this
        // every time the value turns true, including when onCreate sets the first value, but not
        // when a view built again on return from a child screen reads the same value.
        editMode.observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean mode) {
                if (mode == null) return;

                if (mode) {
                    rightIcon.setImageResource(R.drawable.ic_check);
                    leftIcon.setImageResource(R.drawable.ic_close);

                    if (appliedInEditMode) return;
                    appliedInEditMode = true;
                    sceneInterface.apply();
                    Toast.makeText(getContext(), R.string.apply_moment, Toast.LENGTH_SHORT).show();
                } else {
                    // Clearing the flag means the next switch into edit mode applies the scene
                    // again.
                    appliedInEditMode = false;
                    rightIcon.setImageResource(R.drawable.ic_mode_edit);
                    leftIcon.setImageResource(R.drawable.ic_arrow_back);
                }
            }
        });

        updateUI.observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean refresh) {
                if (refresh == null || !refresh) return;
                configureItems();
                // Resetting to false keeps the same true value from triggering another rebuild
                // when the observer is attached again on a rebuilt view.
                updateUI.setValue(false);
            }
        });

        sceneIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In view mode a tap applies the scene; in edit mode it opens the icon and type
                // editor.
                Boolean isEditPage = editMode.getValue();
                if (isEditPage == null) return;

                if (!isEditPage) onSceneIconClicked();
                else switchToEditSceneAsset();
            }
        });

        rightIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Boolean isEditPage = editMode.getValue();
                if (isEditPage == null) return;
                // Toggles the mode: in view mode this enters edit mode, and in edit mode it leaves
                // it. The editMode observer swaps the icons.
                editMode.setValue(!isEditPage);
            }
        });

        leftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Boolean isEdit = editMode.getValue();
                if (isEdit == null) return;

                // In edit mode the left icon only returns to view mode; in view mode it leaves the
                // screen by popping the back stack.
                if (isEdit) editMode.setValue(false);
                else finishDefault();
            }
        });
    }

    private void onSceneIconClicked(){
        vibrate();

        Toast.makeText(getContext(), "Aplicando o momento...", Toast.LENGTH_LONG).show();
        sceneInterface.apply();
    }

    private void vibrate(){
        Context context = getContext();
        if (context == null) return;

        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (v == null) return;

        // A 30 ms pulse as tap feedback before the scene is applied.
        v.vibrate(30);
    }

    /**
     * Builds three click listeners, registers them on the scene interface and sets a new adapter
     * from getItems(editMode). It runs on every view creation and each time updateUI turns true,
     * replacing the previous adapter and listeners.
     */
    private void configureItems(){
        View.OnClickListener managePeripheralsListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null list means peripherals are not loaded, so a toast is shown instead; an
                // empty list is not caught here.
                if (PeripheralStructure.getInstance().peripheralList == null) {
                    Toast.makeText(getContext(), getString(R.string.no_peripherals_available),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                List<Peripheral> peripherals = PeripheralStructure.getInstance().getVisiblePeripherals();
                // Position of this scene inside the shared structure, found by its object id.
                int index = PeripheralStructure.getInstance().findSceneIndexByObjectId(sceneInterface.getObjectId());

                List<ScenePeripheral> scenePeripherals = sceneInterface.getScenePeripheralList();
                String type = sceneInterface.getType();
                Scene scene = sceneInterface.getScene();
                List<Peripheral> validPeripherals = sceneInterface.getPeripheralList();

                EditPeripheralFragment editFragment = EditPeripheralFragment.newInstance(
                        peripherals,
                        index,
                        type,
                        new SceneDetailFragment(),
                        scenePeripherals,
                        scene,
                        validPeripherals);

                // Adds the scene's current name to the bundle that newInstance built; this relies
                // on newInstance having set arguments, since the bundle is used without a null
                // check.
                Bundle args = editFragment.getArguments();
                args.putString("name", sceneInterface.getName().getValue());
                editFragment.setArguments(args);

                // Passing updateUI lets the editor set it true, which rebuilds this list on
                // return.
                editFragment.setUpdateSceneObservable(updateUI);

                onClickAction(editFragment);
            }
        };

        View.OnClickListener manageMacrosListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<Macro> macros = PeripheralStructure.getInstance().macros;
                if (macros == null || macros.isEmpty()) {
                    Toast.makeText(getContext(), getString(R.string.no_macros_available),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                // Collects the object ids of the macros already attached to this scene's
                // peripherals; entries without a macro are skipped and repeated macros appear more
                // than once.
                ArrayList<String> scenesId = new ArrayList<>();
                for (ScenePeripheral scenePeripheral : sceneInterface.getScenePeripheralList()) {
                    if (scenePeripheral.getMacro() == null) continue;
                    scenesId.add(scenePeripheral.getMacro().getObjectId());
                }

                switchToMacroFragment(scenesId);
            }
        };

        View.OnClickListener deleteSceneListener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                // Asks for confirmation: only the positive button deletes, and the negative one
                // just dismisses the dialog.
                new MaterialDialog.Builder(view.getContext())
                        .content(R.string.confirm_delete_scene_message)
                        .title(R.string.dialog_delete_room_title)
                        .positiveText(R.string.delete)
                        .contentLineSpacing(1.0f)
                        .positiveColor(view.getContext().getResources().getColor(R.color.red))
                        .negativeColor(view.getContext().getResources().getColor(R.color.blue))
                        .negativeText(R.string.cancel)
                        .titleGravity(GravityEnum.CENTER)
                        .contentGravity(GravityEnum.CENTER)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                onDeleteScene();
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        };

        // The listeners are registered before getItems builds the items.
        sceneInterface.setManagePeripheralsListener(managePeripheralsListener);
        sceneInterface.setManageMacrosListener(manageMacrosListener);
        sceneInterface.setDeleteSceneListener(deleteSceneListener);

        List<SceneItem> items = sceneInterface.getItems(editMode);

        ScenePeripheralsAdapter adapter = new ScenePeripheralsAdapter(items);
        // A new layout manager and adapter are set on each call.
        peripheralRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        peripheralRecycler.setAdapter(adapter);
    }

    /**
     * The loading overlay appears only when the host is a NavigationBaseActivity; the delete
     * request is sent in either case.
     */
    private void onDeleteScene(){
        if (getActivity() instanceof NavigationBaseActivity){
            ((NavigationBaseActivity) getActivity()).onLoadingStarted(getString(R.string.delete_scene_loading_text));
        }

        sceneInterface.deleteScene();
        // Observing after deleteScene still catches a result that is already set, because LiveData
        // gives the latest value to a newly active observer. The observer is tied to the fragment,
        // not to its view.
        sceneInterface.getDeleteStatus().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean isDeleted) {
                if (isDeleted == null) return;

                if (isDeleted) {
                    String source = "SceneFragmentStart";
                    // Reloads the place's data and reports through the listener that newInstance
                    // stored.
                    PeripheralStructurePopulator.loadDataForPlace(getActivity(), listener, source);

                    // The observer removes itself and then resets the status to false, so a later
                    // delete or observer does not react to the old true value.
                    sceneInterface.getDeleteStatus().removeObserver(this);
                    sceneInterface.getDeleteStatus().setValue(false);
                }
            }
        });
    }

    /**
     * Passes updateUI so that choosing macros can rebuild this list, along with the ids already
     * attached, the scene type and the scene's object id.
     */
    private void switchToMacroFragment(ArrayList<String> scenesId) {
        ChooseMacroFragment chooseMacro = ChooseMacroFragment.newInstance(updateUI);

        Bundle args = new Bundle();
        args.putStringArrayList("macros-ids-peripheral-config", scenesId);
        args.putString("scene-type-extra", sceneInterface.getType());
        args.putString("scene-object-id-extra", sceneInterface.getObjectId());

        chooseMacro.setArguments(args);

        onClickAction(chooseMacro);
    }

    private void switchToEditSceneAsset(){

        ChangeSceneDetailAssetFragment changeAssetFragment = createEditFragment();

        Bundle args = new Bundle();
        args.putString("sceneName", sceneInterface.getName().getValue());
        args.putString("sceneObjectId", sceneInterface.getObjectId());

        changeAssetFragment.setArguments(args);

        onClickAction(changeAssetFragment);
    }

    /**
     * Seeds a new type LiveData with the current type and observes it for this fragment's whole
     * life, so the type the child screen writes reaches updateType. The scene's name LiveData is
     * cast to MutableLiveData so the child can write the name directly. Each call adds a new
     * LiveData with its own observer.
     */
    private ChangeSceneDetailAssetFragment createEditFragment(){
        MutableLiveData<String> type = new MediatorLiveData<>();
        type.setValue(sceneInterface.getType());
        type.observe(this, typeObserver);

        return ChangeSceneDetailAssetFragment.newInstance(type, (MutableLiveData<String>) sceneInterface.getName());
    }

    /**
     * Also runs as soon as it is attached while the fragment is started, so updateType first
     * receives the unchanged current type. Null values are ignored.
     */
    private Observer<String> typeObserver = new Observer<String>() {
        @Override
        public void onChanged(@Nullable String type) {
            if (type == null) return;

            sceneInterface.updateType(type);
        }
    };

    /**
     * Replaces the content container and adds a back-stack entry, so going back shows this
     * fragment again with its view rebuilt. Every child screen uses the same tag.
     */
    private void onClickAction(Fragment destinationFragment){
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.addToBackStack(null);
        transaction.replace(R.id.view_content, destinationFragment, "sceneDetailFragment");
        transaction.commit();
    }

    private void finishDefault(){
        // requireNonNull throws if the fragment is no longer attached to an activity.
        Objects.requireNonNull(getActivity())
                .getSupportFragmentManager()
                .popBackStack();
    }

    /**
     * Called from onCreate through processArguments, before any view exists. It shows the message
     * and then pops this fragment off the back stack.
     */
    private void finishWithError(String message){
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
        Objects.requireNonNull(getActivity())
                .getSupportFragmentManager()
                .popBackStack();
    }
}
