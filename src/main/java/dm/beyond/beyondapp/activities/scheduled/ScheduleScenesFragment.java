/*
 * Lists the scheduled scenes held by the PeripheralStructure singleton and drives creating,
 * updating and deleting them. The add button starts ChooseSceneActivity through the host activity,
 * and its result comes back through handleSceneEdited. That method creates a new schedule when the
 * returned schedule id matches none, and otherwise updates the existing one. Every write first
 * calls onSaveStart, which blocks touches and shows a progress overlay. Each write ends in
 * parseObjectListener, which clears the overlay and rebuilds the list from the singleton.
 */
package dm.beyond.beyondapp.activities.scheduled;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.activities.NavigationBaseActivity;
import dm.beyond.beyondapp.activities.OnboardingActivity;
import dm.beyond.beyondapp.custom.scheduledScene.AbstractItem;
import dm.beyond.beyondapp.custom.scheduledScene.ScheduledItem;
import dm.beyond.beyondapp.custom.scheduledScene.ScheduledScenesAdapter;
import dm.beyond.beyondapp.models.PeripheralStructure;
import dm.beyond.beyondapp.models.Scene;
import dm.beyond.beyondapp.models.ScheduledScene;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ScheduleScenesFragment extends Fragment implements
        ScheduledScenesAdapter.ScheduledScenesListener, NavigationBaseActivity.ScheduledSceneListener {

    private static final String TAG = "ScheduleScenesActivity";
    /**
     * Request code for ChooseSceneActivity. The request is started on the host activity, not on
     * this fragment, so the activity must match this code in its own onActivityResult.
     */
    private static final int SCHEDULE_SCENES_ACTIVITY = 10;

    private View view;
    private TextView headerTitle;
    private ImageView headerLeftButton;
    private ImageView headerRightButton;
    private RecyclerView scenesRecyclerView;

    ProgressBar progressBar;
    RelativeLayout progressBarLayout;
    TextView loadingText;


    public static ScheduleScenesFragment newInstance() {

        Bundle args = new Bundle();
        ScheduleScenesFragment fragment = new ScheduleScenesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any view exists, so the onboarding screen opens over this fragment when it
        // first appears.
        verifyOnboarding();
    }

    private void verifyOnboarding() {
        Activity activity = getActivity();
        if (activity == null) {
            Log.d(TAG, "No activity binded, unable to verify onboarding need");
            return;
        }

        SharedPreferences sharedPref = activity.getSharedPreferences(getString(R.string.preferences_file_key), Context.MODE_PRIVATE);
        // Names of the onboardings already seen. Nothing here writes to this set, so the
        // onboarding starts on every creation until its name is stored elsewhere.
        Set<String> readOnboardings = sharedPref.getStringSet(OnboardingActivity.ONBOARDING_READ, new HashSet<String>());
        if (readOnboardings.contains(OnboardingActivity.OnboardingOptions.SCHEDULES_SCENES.name())) {
            return;
        }

        Intent onboardingIntent = new Intent(activity, OnboardingActivity.class);
        onboardingIntent.putExtra(OnboardingActivity.ONBOARDING_TYPE_EXTRA, OnboardingActivity.OnboardingOptions.SCHEDULES_SCENES);
        startActivity(onboardingIntent);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Kept in a field because bindLayout looks its views up through it after onCreateView has
        // returned.
        this.view = inflater.inflate(R.layout.activity_scheduled_scenes, container, false);
        return this.view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindLayout();
        bindListeners();

        loadScenes();
    }

    private void bindLayout() {

        scenesRecyclerView = this.view.findViewById(R.id.scheduled_scenes);
        headerTitle = view.findViewById(R.id.header_text);
        headerLeftButton = view.findViewById(R.id.cancel_icon);
        headerRightButton = view.findViewById(R.id.ok_icon);

        progressBar = view.findViewById(R.id.nav_base_progress_bar);
        // MULTIPLY tints the spinner's indeterminate drawable with the pure white color.
        progressBar.getIndeterminateDrawable().setColorFilter( ContextCompat.getColor(getContext(), R.color.whitePure), PorterDuff.Mode.MULTIPLY);
        progressBarLayout = view.findViewById(R.id.progress_bar_layout);
        loadingText = view.findViewById(R.id.nav_base_loading_text);
    }

    private void bindListeners() {
        headerTitle.setText(PeripheralStructure.getInstance().placeName);
        headerRightButton.setVisibility(View.VISIBLE);
        headerRightButton.setImageResource(R.drawable.ic_add_white);
        headerRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCreateScene();
            }
        });

        headerLeftButton.setImageResource(R.drawable.ic_menu_black_24dp);
        headerLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The side menu is a static field of NavigationBaseActivity, so this toggle
                // depends on that activity having set it.
                if(NavigationBaseActivity.menu.isOpen())
                    NavigationBaseActivity.menu.close();
                else
                    NavigationBaseActivity.menu.showMenu();
            }
        });
    }

    private void loadScenes() {
        List<ScheduledScene> scenes = PeripheralStructure.getInstance().scheduledScenes;
        // A null list keeps whatever adapter was set before, so the previous rows stay on screen.
        if (scenes == null) {
            Log.d(TAG, "No Scheduled scenes to show");
            return;
        }

        List<AbstractItem> items = new ArrayList<>();
        for (ScheduledScene scene: scenes) {
            items.add(new ScheduledItem(scene, getFragmentManager()));
        }

        populateAdapter(items);
    }

    private void populateAdapter(List<AbstractItem> items) {
        // Runs on every reload, so the layout manager and the adapter are both replaced rather
        // than updated in place.
        scenesRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        ScheduledScenesAdapter adapter = new ScheduledScenesAdapter(items, this);
        scenesRecyclerView.setAdapter(adapter);
    }

    @Override
    public void handleSceneEdited(Intent data) {
        String sceneObjectId = data.getStringExtra(Scene.OBJECT_ID_EXTRA);
        // The schedule id is null when the flow began at the add button, since onCreateScene puts
        // no extra.
        ScheduledScene scheduledScene = PeripheralStructure.findScheduledSceneByObjectId(data.getStringExtra(ScheduledScene.OBJECT_ID_EXTRA));

        Scene scene = PeripheralStructure.findSceneByObjectId(sceneObjectId);
        // When the chosen scene is not found, nothing is saved and no overlay is shown, so the
        // screen stays usable.
        if (scene == null) {
            Log.d(TAG, "Unable to find scene to given objectId: " + sceneObjectId);
            return;
        }

        // Example: the add button leads to a picked scene and a null schedule id, which finds no
        // schedule, so createNewScheduledScene runs. A result that carries a known schedule id
        // runs updateScene on that schedule instead.
        if (scheduledScene == null) {
            onSaveStart("Criando nova agenda...");
            ScheduledScene.createNewScheduledScene(scene, parseObjectListener);
        } else {
            onSaveStart("Atualizando agenda...");
            scheduledScene.updateScene(scene, parseObjectListener);
        }

    }

    @Override
    public void onCreateScene() {
        Intent intent = new Intent(getActivity(), ChooseSceneActivity.class);
        // Needs an attached activity. The result goes to the host activity's onActivityResult, not
        // to this fragment's.
        getActivity().startActivityForResult(intent, SCHEDULE_SCENES_ACTIVITY);
    }

    @Override
    public void onDeleteScene(String objectId) {
        onSaveStart(getString(R.string.deleting_schedule));
        ScheduledScene.deleteScene(objectId, parseObjectListener);
    }

    /**
     * Shared by create, update and delete, so every completion hides the overlay and reloads the
     * list from the singleton.
     */
    private ScheduledScene.ScheduledSceneListener parseObjectListener = new ScheduledScene.ScheduledSceneListener() {
        @Override
        public void onParseOperationComplete() {
            // Runs first so that touches are restored before the list is rebuilt.
            onSaveFinished();
            loadScenes();
        }
    };

    /**
     * FLAG_NOT_TOUCHABLE makes the whole window ignore taps until onSaveFinished clears it. With
     * no attached activity, nothing is blocked and no overlay is shown.
     */
    public void onSaveStart(String message){
        Activity activity = getActivity();
        if (activity == null) {
            Log.d(TAG, "No parent activity");
            return;
        }

        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        loadingText.setText(message);
        // bringToFront keeps the overlay and the spinner above the list while the save runs.
        progressBarLayout.bringToFront();
        progressBarLayout.setVisibility(View.VISIBLE);
        progressBar.bringToFront();
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Must follow each onSaveStart. If no activity is attached by then, neither the window flag
     * nor the overlay is cleared here.
     */
    public void onSaveFinished(){
        Activity activity = getActivity();
        if (activity == null) {
            Log.d(TAG, "No parent activity");
            return;
        }

        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        progressBarLayout.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
    }
}
