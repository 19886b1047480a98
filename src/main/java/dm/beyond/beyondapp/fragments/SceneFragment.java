package dm.beyond.beyondapp.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import dm.beyond.beyondapp.custom.GridAdapter;
import dm.beyond.beyondapp.custom.GridViewItemScene;
import dm.beyond.beyondapp.models.Peripheral;
import dm.beyond.beyondapp.models.PeripheralStructure;
import dm.beyond.beyondapp.models.Scene;
import dm.beyond.beyondapp.utils.Helper;
import dm.beyond.beyondapp.utils.Types;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SceneFragment extends BaseGridFragment implements GridAdapter.SceneFragmentListener {

    private static final String TAG = "SceneFragment";

    private List<Scene> sceneList = new ArrayList<>();
    private List<Peripheral> allPeripherals = new ArrayList<>();

    private static final String SCENE_ID = "sceneId";

    private CustomAnimatedGridView adapter;
    View customGridView;
    GridView gridView;
    private RecyclerView recyclerView;
    private ArrayList<GridViewItemScene> gridViewItems;
    private int[] countClickedArray;
    private PropertyChangeListener listener;
    private String sceneId;
    private TextView headerTitle;
    private ImageView headerLeftButton;
    private ImageView headerRightButton;
    private List<Peripheral> peripheralList = new ArrayList<>();

    // newInstance constructor for creating fragment with arguments
    public static SceneFragment newInstance(PropertyChangeListener listener, String sceneId) {
        Bundle args = new Bundle();
        args.putString(SCENE_ID, sceneId);
        SceneFragment fragment = new SceneFragment();
        // The listener is set on the instance, not put in the arguments bundle, so a fragment
        // recreated by the system comes back with a null listener.
        fragment.setListener(listener);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            sceneId = getArguments().getString(SCENE_ID);

            // Open the detail of the requested scene directly
            if (null != sceneId) {
                // This runs in onCreate, before onCreateView loads sceneList, so the lookup reads
                // the shared list itself once it is loaded. A scene that is not found opens
                // nothing.
                if (PeripheralStructure.getInstance().sceneList != null)
                    sceneList = PeripheralStructure.getInstance().sceneList;
                callSceneFragmentDetail(-1);
            }
        }

        verifyOnboarding();
    }

    private void verifyOnboarding() {
        Activity activity = getActivity();
        if (null == activity) {
            Log.d(TAG, "No activity binded, unable to verify onboarding need");
            return;
        }

        SharedPreferences preferences = activity.getSharedPreferences(getString(R.string.preferences_file_key), Context.MODE_PRIVATE);
        // The default is a fresh empty set, so on first launch the scenes onboarding is always
        // shown.
        Set<String> values = preferences.getStringSet("onboarding-read", new HashSet<String>());
        // Once the SCENES option name is stored in the "onboarding-read" set, onboarding is
        // skipped for every later creation of this fragment.
        if (values.contains(OnboardingActivity.OnboardingOptions.SCENES.name())) {
            return;
        }
        Intent intent = new Intent(activity, OnboardingActivity.class);
        intent.putExtra("onboarding-type-extra", OnboardingActivity.OnboardingOptions.SCENES);
        startActivity(intent);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // These are the singleton's own lists, assigned by reference, so changes made elsewhere to
        // PeripheralStructure show up here without a reload.
        allPeripherals = PeripheralStructure.getInstance().peripheralList;
        sceneList = PeripheralStructure.getInstance().sceneList;

        // Obtain a reference to the fragments root view object inflated using below layout.
        View rootView = inflater.inflate(R.layout.fragment_gridview, parent, false);

        // Bind layout elements
        bindLayout(rootView);
        initializeHeader();

        // The item list is rebuilt each time the view is created, so populating again does not
        // duplicate the scene tiles.
        gridViewItems = new ArrayList<>();

        // Unlock Navigation bar
        NavigationBaseActivity.menu.lock(false);

        // Show status bar
        Helper.showStatusBar(getActivity(), true);

        // Now process the populates for the gridView and adapter.
        populateGridItems();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        View rootView = getView();
        if (null == rootView) {
            return;
        }
        // Rebinding on resume picks up the header views again, because the view may have been
        // recreated after returning from the back stack.
        bindLayout(rootView);
        initializeHeader();
    }

    private void bindLayout(View rootView) {
        // Initialize key view items required to populate the data.
        customGridView = rootView.findViewById(R.id.fragmentGridView);
        recyclerView = rootView.findViewById(R.id.recycler);
        // Show the recycler view and hide the grid view.
        recyclerView.setVisibility(View.VISIBLE);
        customGridView.setVisibility(View.GONE);

        // Initialize header
        headerTitle = rootView.findViewById(R.id.header_text);
        headerLeftButton = rootView.findViewById(R.id.cancel_icon);
        headerRightButton = rootView.findViewById(R.id.ok_icon);
    }

    private void initializeHeader() {
        // If any header view is missing from the layout, the whole header setup is skipped rather
        // than partly applied.
        if (null == headerTitle || null == headerRightButton || null == headerLeftButton) {
            return;
        }
        headerTitle.setText(PeripheralStructure.getInstance().placeName);
        headerRightButton.setVisibility(View.VISIBLE);
        headerRightButton.setImageResource(R.drawable.ic_add_white);
        headerRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCreateNewScene();
            }
        });
        headerLeftButton.setImageResource(R.drawable.ic_menu_black_24dp);
        headerLeftButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (NavigationBaseActivity.menu.isOpen())
                    NavigationBaseActivity.menu.close();
                else
                    NavigationBaseActivity.menu.showMenu();
            }
        });
    }

    /**
     * Builds a grid item for every scene and sets up the recycler view and grid adapters.
     */
    @Override
    public void populateGridItems() {
        // Plot the boxes with buttons.
        if (sceneList != null) {
            // This holds one counter per scene, indexed like sceneList, and is reset to zero on
            // every populate.
            countClickedArray = new int[sceneList.size()];

            // Need to iterate over each scene currently present.
            for (int index = 0; index < sceneList.size(); index++) {
                Scene scene = sceneList.get(index);
                countClickedArray[sceneList.indexOf(scene)] = 0; // Initialize the count.

                String name = scene.getName();

                Types type;
                try {
                    // Scene types are matched by upper-cased enum name. An unknown name falls back
                    // to GENERIC. A null type is not caught and throws NullPointerException.
                    type = Types.valueOf(scene.getType().toUpperCase());
                } catch (IllegalArgumentException e) {
                    type = Types.GENERIC;
                }

                int color = type.getColor();
                int resourceOn = Helper.getHeaderResourceId(getResources(), type.name(), getContext(), "on");
                int resourceOff = Helper.getHeaderResourceId(getResources(), type.name(), getContext(), "off");

                // Create new instance of Grid View Item to represent data in display
                GridViewItemScene item = new GridViewItemScene(name, color, resourceOn, resourceOff, scene, this);
                gridViewItems.add(item);
            }
        }

        // Need to create the custom list view and its adapter
        gridView = customGridView.findViewById(R.id.fragmentGridView);
        // Two columns. Tiles follow sceneList order, so an adapter position maps directly to a
        // sceneList index.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        GridAdapter recycler_adapter = new GridAdapter(gridViewItems);
        // Instantiate a custom gridview adapter.
        recyclerView.setAdapter(recycler_adapter);
        // Now populate the grid.
        populateGridView();
    }

    /*
Helper method that basically sets and populates the grid, in addition it sets the adapters as well
 */
    private void populateGridView() {
        // Instantiate a custom gridview adapter.
        adapter = new CustomAnimatedGridView(customGridView.getContext(), new ArrayList<>(), this);

        // Every populate appends one more adapter to the shared singleton list, and onDestroyView
        // removes it.
        if (null == PeripheralStructure.getInstance().adapters)
            PeripheralStructure.getInstance().adapters = new ArrayList<>();
        // Add the adapter to the singleton structure
        PeripheralStructure.getInstance().adapters.add(adapter);

        // Finally set the grid layout to use this adapter.
        gridView.setAdapter(adapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (PeripheralStructure.getInstance().adapters != null) {
            PeripheralStructure.getInstance().adapters.remove(adapter);
        }
    }

    @Override
    public void clickedGridItem(int position, ImageView backgroundImageView, ImageView parentImageView, boolean stateOnIsTrue) {
    }

    @Override
    public void onLongClicked(String longClickedSceneId) {
        showSceneDetail(longClickedSceneId);
    }

    @Override
    public void setAllPeripheralsState(int position) {
        Log.d(TAG, "setAllPeripheralsState, pos: " + position);
        // The position is resolved against the singleton's current sceneList, not this fragment's
        // copy. Both refer to the same list only if onCreateView has run.
        Scene scene = PeripheralStructure.getInstance().sceneList.get(position);
        scene.apply(getContext());
    }

    @Override
    public void longClickedGridItem(int position) {
        Scene longClicked = sceneList.get(position);
        showSceneDetail(longClicked.getObjectId());
    }

    private void callSceneFragmentDetail(int position) {
        // A position of -1 means the scene is looked up by the requested scene id.
        Scene longClicked;
        // Only -1 means a lookup by the stored sceneId. Any other value is used directly as an
        // index into sceneList.
        if (position == -1)
            position = findPositionById(sceneId);
        // The id is not in sceneList, so no detail is shown and no error is raised.
        if (position == -1)
            return;
        longClicked = sceneList.get(position);

        showSceneDetail(longClicked.getObjectId());
    }

    private void showSceneDetail(String objectId) {
        // Go to the detail view
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Because the transaction is added to the back stack, the back button returns from the
        // detail view to this grid.
        transaction.addToBackStack(TAG);

        SceneDetail sceneDetail = SceneDetail.newInstance(listener, objectId);
        transaction.replace(R.id.view_content, sceneDetail);
        transaction.commit();
    }


    private void onCreateNewScene() {

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.addToBackStack(TAG);

        // The creation screen receives the live peripheral and scene lists, not copies.
        CreateSceneFragment createScene = CreateSceneFragment.newInstance(listener, allPeripherals, sceneList);

        transaction.replace(R.id.view_content, createScene);
        transaction.commit();
    }

    private int findPositionById(String sceneId) {
        for (Scene scene : sceneList) {
            // A scene with a null object id throws NullPointerException here. A null sceneId only
            // yields no match.
            if (scene.getObjectId().equals(sceneId)) {
                // indexOf returns the first element equal to this scene. Because this is the first
                // match in iteration order, the index is the same unless Scene.equals treats
                // different scenes as equal.
                return sceneList.indexOf(scene);
            }
        }
        return -1;
    }

    public void setListener(PropertyChangeListener listener) {
        this.listener = listener;
    }

    public void setPeripheralList(List<Peripheral> peripheralList) {
        this.peripheralList = peripheralList;
    }
}
