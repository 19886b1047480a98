/*
 * Shows a grid with one tile per Types constant and creates a Scene from the tile the user taps.
 * After the user confirms a name, the scene is saved through Parse with that name, the tile's type
 * and the current place from PeripheralStructure, while a full-screen overlay blocks touches. On
 * success the scene is registered with PeripheralStructure and SceneDetail opens in edit mode for
 * the new object id; on failure the overlay is removed. onLoadStart and onLoadFinished must be
 * paired, since only the second clears the window flag the first sets, and onDestroyView closes
 * the pair if the view goes while the overlay shows.
 */
package dm.beyond.beyondapp.fragments;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.ParseException;
import com.parse.SaveCallback;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.activities.NavigationBaseActivity;
import dm.beyond.beyondapp.custom.CustomGridView;
import dm.beyond.beyondapp.custom.GridViewItem;
import dm.beyond.beyondapp.custom.MenuAdapter;
import dm.beyond.beyondapp.models.Peripheral;
import dm.beyond.beyondapp.models.PeripheralStructure;
import dm.beyond.beyondapp.models.Place;
import dm.beyond.beyondapp.models.Scene;
import dm.beyond.beyondapp.utils.Helper;
import dm.beyond.beyondapp.utils.Types;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class CreateSceneFragment extends Fragment {

    private final String TAG = "CreateSceneFragment";
    /**
     * Type names in the same order as gridViewItems, so a tapped position maps straight to the
     * scene type.
     */
    private final List<String> scenesList = new ArrayList<>();
    View customGridView;
    /**
     * Created once per fragment instance, unlike the room grid's list, and emptied in
     * onActivityCreated before it is refilled.
     */
    private ArrayList<GridViewItem> gridViewItems = new ArrayList<>();
    private PropertyChangeListener listener;
    private List<Peripheral> peripheralList;
    private TextView headerTitle;
    private ImageView headerLeftButton;
    private ImageView headerRightButton;
    private ProgressBar progressBar;
    private RelativeLayout progressBarLayout;
    private TextView loadingText;
    private List<Scene> scenes = new ArrayList<>();

    /**
     * Hands the listener, peripherals and scenes to the new fragment through setters rather than
     * arguments, so they live only in fields of this instance.
     */
    public static CreateSceneFragment newInstance(PropertyChangeListener listener, List<Peripheral> peripherals,
                                                  List<Scene> scenes) {
        CreateSceneFragment createSceneFragment = new CreateSceneFragment();
        createSceneFragment.setListener(listener);
        createSceneFragment.setPeripheralList(peripherals);
        createSceneFragment.setScenes(scenes);
        return createSceneFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gridview, container, false);
        bindLayout(view);
        initializeHeader();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Types[] types = Types.values();
        // A view built again on return from the back stack starts from empty lists.
        scenesList.clear();
        gridViewItems.clear();

        // Position i in both lists is Types.values()[i]. Each tile's icon is the header resource
        // for the type's "off" state.
        for(Types type : types) {
            String sceneName = type.getName();
            scenesList.add(sceneName);
            GridViewItem pair = new GridViewItem(sceneName,
                    type.getColor(),
                    Helper.getHeaderResourceId(getResources(), sceneName, getContext(), "off"),
                    0,
                    type.getReadableName(getContext()));
            gridViewItems.add(pair);
        }

        populateView();
    }

    private void bindLayout(View view) {
        customGridView = view.findViewById(R.id.fragmentGridView);
        headerTitle = view.findViewById(R.id.header_text);
        headerLeftButton = view.findViewById(R.id.cancel_icon);
        headerRightButton = view.findViewById(R.id.ok_icon);
        // The three overlay views are looked up here. onLoadStart returns early if any of them is
        // missing.
        progressBar = view.findViewById(R.id.nav_base_progress_bar);
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.whitePure),
                PorterDuff.Mode.MULTIPLY);
        progressBarLayout = view.findViewById(R.id.progress_bar_layout);
        loadingText = view.findViewById(R.id.nav_base_loading_text);
    }

    private void initializeHeader() {
        headerTitle.setText(R.string.creating_scene);
        // As in the room grid, there is no confirm icon. The left icon toggles the static
        // navigation menu, closing it when it is open.
        headerRightButton.setVisibility(View.GONE);

        headerLeftButton.setImageResource(R.drawable.ic_menu_black_24dp);
        headerLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MenuAdapter menu = NavigationBaseActivity.menu;
                if (menu.isOpen()) {
                    menu.close();
                } else {
                    menu.showMenu();
                }
            }
        });
    }

    private void populateView() {
        final GridView mGridView = customGridView.findViewById(R.id.fragmentGridView);
        mGridView.setAdapter(new CustomGridView(customGridView.getContext(), gridViewItems));
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The type comes from scenesList, and editSceneName reads the readable name from
                // gridViewItems at the same position. Both lists are rebuilt together, so they
                // stay aligned.
                String sceneType = scenesList.get(position);
                editSceneName(sceneType, position);
            }
        });
    }

    private void editSceneName(final String sceneType, int position) {
        String readableSceneName = gridViewItems.get(position).getReadableName();

        // Input is capped at 20 characters and prefilled with the type's readable name. Empty
        // input is refused, so saveInBackground gets a non-empty name.
        new MaterialDialog.Builder(getContext())
                .title(R.string.edit_scene_name)
                .inputRange(0, 20)
                .input("", readableSceneName, false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                        String sceneName = input.toString();
                        saveInBackground(sceneName, sceneType);
                    }
                }).positiveText("Ok")
                .show();
    }

    /**
     * Builds and saves the scene. The overlay stays up until the callback runs, so during the save
     * the user cannot tap another tile or open another dialog.
     */
    private void saveInBackground(String sceneName, String sceneType) {
        final Scene scene = new Scene();
        scene.setName(sceneName);
        scene.setType(sceneType);

        // The place is read at save time, so the scene belongs to whichever place
        // PeripheralStructure holds as current at that moment.
        Place place = PeripheralStructure.getCurrentPlace();
        onLoadStart("Criando novo momento...");
        scene.setPlace(place);
        // Parse calls done on the main thread once the save ends. e is null on success, and only
        // then does the scene carry an object id.
        scene.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // A detached fragment drops the result; its overlay went with its view. On failure
                // the overlay is removed and the user stays on this grid; the error is only logged.
                if (getActivity() == null) return;
                if (e != null) {
                    Log.d(TAG, "Não foi possível criar o novo momento");
                    onLoadFinished();
                } else {
                    onSceneCreated(scene);
                }
            }
        });
    }

    private void onSceneCreated(Scene scene) {
        // The overlay is removed before navigating, so the window accepts touches again on the
        // next screen.
        onLoadFinished();
        // Adds the saved scene to PeripheralStructure before the detail screen is shown.
        PeripheralStructure.onSceneAdded(scene);

        SceneDetail sceneDetailFragment = new SceneDetail();
        Bundle bundle = new Bundle();
        // SceneDetail receives only the new object id and an edit-mode flag set to true.
        bundle.putString("scene-object-id-extra", scene.getObjectId());
        bundle.putBoolean("edit-mode-extra", true);
        sceneDetailFragment.setArguments(bundle);

        FragmentManager fragmentManager = getFragmentManager();
        // Pops the top back-stack entry first and then adds the detail as a new entry, so the
        // detail takes that entry's place rather than stacking above it.
        if (fragmentManager != null)
            fragmentManager.popBackStack();
        // The save callback runs this only while the fragment is attached, so the manager is set.
        FragmentTransaction trans = fragmentManager.beginTransaction();
        trans.addToBackStack(null);
        trans.replace(R.id.view_content, sceneDetailFragment);
        trans.commit();
    }

    /**
     * Blocks touches on the activity window and raises the overlay above the grid. A null message
     * keeps the current loading text.
     */
    private void onLoadStart(String message) {
        if (loadingText == null || progressBarLayout == null || progressBar == null)
            return;

        // FLAG_NOT_TOUCHABLE stays on the activity window, not just this view, until
        // onLoadFinished clears it.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        if (message != null)
            loadingText.setText(message);
        // bringToFront on both views puts the overlay and the spinner last in their parents'
        // drawing order, above the grid.
        progressBarLayout.bringToFront();
        progressBarLayout.setVisibility(View.VISIBLE);
        progressBar.bringToFront();
        progressBar.setVisibility(View.VISIBLE);
    }

    private void onLoadFinished() {
        // The flag is cleared before the null check, so touches come back even when the overlay
        // views were never bound.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        if (progressBarLayout == null)
            return;
        progressBarLayout.setVisibility(View.INVISIBLE);

        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Leaving while a save runs must not keep the window untouchable.
        if (progressBarLayout != null && progressBarLayout.getVisibility() == View.VISIBLE)
            onLoadFinished();
    }

    public void setListener(PropertyChangeListener listener) {
        this.listener = listener;
    }

    public void setPeripheralList(List<Peripheral> peripheralList) {
        this.peripheralList = peripheralList;
    }

    public void setScenes(List<Scene> scenes) {
        this.scenes = scenes;
    }
}
