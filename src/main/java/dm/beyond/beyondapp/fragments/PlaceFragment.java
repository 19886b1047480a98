/*
 * Lists the current user's places from Parse and lets the user open, create or delete one, working
 * through the host NavigationBaseActivity and the shared PeripheralStructure singleton. The header
 * shows the singleton's placeName, toggles the activity's static side menu and opens a name dialog
 * for a new place. Tapping a row makes that place current on the activity and in the singleton,
 * then loads its data with the listener given to newInstance. A long press offers deletion unless
 * only one row is listed. A new place is saved with this fragment as its PlaceListener;
 * onPlaceSaved then queries it back by object id, makes it current and loads its data.
 */
package dm.beyond.beyondapp.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.activities.NavigationBaseActivity;
import dm.beyond.beyondapp.custom.placeListview.CustomAdapterPlace;
import dm.beyond.beyondapp.models.PeripheralStructure;
import dm.beyond.beyondapp.models.Place;
import dm.beyond.beyondapp.utils.Helper;
import dm.beyond.beyondapp.utils.PeripheralStructurePopulator;

import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Objects;

public class PlaceFragment extends Fragment implements Place.PlaceListener {

    private static final String TAG = "PlaceFragment";

    /**
     * Passed to PeripheralStructurePopulator.loadDataForPlace when a row is tapped; it is set
     * through setListener, not through the arguments.
     */
    public PropertyChangeListener listener;
    /**
     * Holds the place being created, from createPlace until setNewPlace reads its object id for
     * the query.
     */
    private Place newPlace;
    private View view;
    private TextView headerTitle;
    private ImageView headerLeftButton, headerRightButton;

    public static PlaceFragment newInstance(PropertyChangeListener listener) {
        PlaceFragment fragment = new PlaceFragment();
        fragment.setListener(listener);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_place, container, false);
        Helper.showStatusBar(getActivity(), true);

        // bindLayout must run first, because initializeHeader returns early while any header view
        // is still null.
        bindLayout(view);
        initializeHeader();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Binding the header again on resume refreshes the title from placeName each time; before
        // any view exists the method returns at once.
        View view = getView();

        if (null == view)
            return;

        bindLayout(view);
        initializeHeader();
    }

    private void bindLayout(View view) {
        headerTitle = view.findViewById(R.id.header_text);
        headerLeftButton = view.findViewById(R.id.cancel_icon);
        headerRightButton = view.findViewById(R.id.ok_icon);
    }

    private void initializeHeader() {
        if (headerTitle == null || headerRightButton == null || headerLeftButton == null)
            return;

        // The title comes from the PeripheralStructure singleton, not from the loaded list of
        // places.
        headerTitle.setText(PeripheralStructure.getInstance().placeName);

        headerRightButton.setVisibility(View.VISIBLE);
        headerRightButton.setImageResource(R.drawable.ic_add_white);
        headerRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onStartCreatePlace();
            }
        });

        headerLeftButton.setImageResource(R.drawable.ic_menu_black_24dp);
        headerLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The left button toggles the activity's static menu, closing it when it is open
                // and showing it otherwise.
                if (NavigationBaseActivity.menu.isOpen()) {
                    NavigationBaseActivity.menu.close();
                } else {
                    NavigationBaseActivity.menu.showMenu();
                }
            }
        });

        // These lookups use the view field assigned in onCreateView.
        ImageButton leftTileIcon = view.findViewById(R.id.icon_tiledetail);
        leftTileIcon.setImageResource(R.drawable.icon_default_place);
        ImageView shadowHeaderTile = view.findViewById(R.id.icon_shadow_header_tile);
        shadowHeaderTile.setVisibility(View.GONE);
        ConstraintLayout placeRelative = view.findViewById(R.id.relativeLayout_place);
        // requireNonNull throws if the fragment has no context when this runs.
        placeRelative.setBackgroundColor(Objects.requireNonNull(getContext()).getResources().getColor(R.color.placeBackground));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getPlaces runs here, after onCreateView has set the view field that populateListView
        // reads.
        getPlaces();
    }

    private void getPlaces() {
        // The loading indicator started here is finished in the callback, whether the query
        // succeeds or fails.
        if (getActivity() instanceof NavigationBaseActivity)
            ((NavigationBaseActivity) getActivity()).onLoadingStarted(getString(R.string.place_fragment_loading_text));
        ParseQuery<Place> query = ParseQuery.getQuery(Place.class);
        // Only places whose owner is the logged-in user are fetched.
        query.whereEqualTo("owner", ParseUser.getCurrentUser());
        query.findInBackground(new FindCallback<Place>() {
            @Override
            public void done(List<Place> places, ParseException e) {
                // A result that arrives after the fragment has left its activity is dropped before
                // any UI work.
                if (getActivity() == null) return;
                if (getActivity() instanceof NavigationBaseActivity)
                    ((NavigationBaseActivity) getActivity()).onLoadingFinished();
                if (e == null) {
                    populateListView(places);
                    Log.d("place", "Retrieved places successfully.");
                } else {
                    Toast.makeText(getContext(), "Não foi possível carregar os seus locais.", Toast.LENGTH_LONG).show();
                    Log.d("place", "Error: " + e.getMessage());
                }
            }
        });
    }

    public void populateListView(final List<Place> places) {
        // The place matching the activity's current id, if there is one, fills the tile header.
        // getCurrentPlace casts the activity without a type check.
        Place place = getCurrentPlace(places);

        // Trying to set an initial tile for the side menu
        if (place != null) setCurrentPlaceTile(place);

        final ListView listView = view.findViewById(R.id.listview_place);
        // The adapter and both item listeners share this places list, so a row position indexes it
        // directly.
        CustomAdapterPlace customAdapterPlace = new CustomAdapterPlace(getContext(), places, true);
        listView.setAdapter(customAdapterPlace);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                // setting the place id. force fill the peripheralStructure
                PeripheralStructure.getInstance().placeId = places.get(position).getObjectId();

                FragmentActivity place_activity = PlaceFragment.this.getActivity();

                if (place_activity instanceof NavigationBaseActivity) {
                    NavigationBaseActivity navBaseActivity = (NavigationBaseActivity) place_activity;

                    // The activity records the id, name and price multiplier before loading
                    // starts. The "RoomFragmentStart" tag is passed along with the data load.
                    navBaseActivity.setCurrentPlace(places.get(position).getObjectId(),
                            places.get(position).getName(), places.get(position).getPriceMultiplier());
                    navBaseActivity.onLoadingStarted(getString(R.string.nav_base_loading_text));

                    PeripheralStructurePopulator.loadDataForPlace(PlaceFragment.this.getActivity(), listener, "RoomFragmentStart");
                } else Log.e(TAG, "Could not retrieve NavigationBaseActivity, fragment is being used elsewhere?");
            }
        });

        listView.setLongClickable(true);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Prevent from deleting the only place
                if (listView.getCount() <= 1) {
                    // With one row or none, this notice is shown instead of the delete dialog.
                    showUnableToDeletePlaceDialog();
                    return true;
                }

                showDeletePlaceDialog(places.get(position));
                // Both branches return true, which marks the long press as handled.
                return true;
            }
        });
    }

    /**
     * The dialog limits the name to 20 characters and shows "Novo Local" as the input hint.
     */
    private void onStartCreatePlace() {
        new MaterialDialog.Builder(getContext())
                .title("")
                .content(R.string.dialog_place_name_question)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .inputRange(0, 20)
                .input("Ok", "Novo Local", new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        String answer = input.toString();
                        // Blank input falls back to the default; for example, "   " trims to empty
                        // and the place is named "Novo Local".
                        if (answer.trim().isEmpty()) answer = "Novo Local";
                        createPlace(answer);
                    }
                })
                .negativeText(R.string.cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void createPlace(String answer) {
        // newPlace is kept in a field because setNewPlace later finds the saved place by its
        // object id.
        newPlace = Place.newInstance(this);
        newPlace.setOwner(ParseUser.getCurrentUser());
        // Every new place starts with a price multiplier of 0.5 and the color "AzulClaro".
        newPlace.setPriceMultiplier(0.5f);
        newPlace.setName(answer);
        newPlace.setColor("AzulClaro");
        if(getActivity() instanceof NavigationBaseActivity)
            ((NavigationBaseActivity)getActivity()).onLoadingStarted("Criando seu local...");
        // newPlace was built with this fragment as its PlaceListener; onPlaceSaved picks up from
        // here and ends the loading indicator started above.
        Place.savePlace(newPlace);
    }

    /**
     * Fills the tile header with the given place's name, the default place icon and the place
     * background, and hides the header shadow.
     */
    private void setCurrentPlaceTile(Place place) {
        ImageButton leftTileIcon = view.findViewById(R.id.icon_tiledetail);
        leftTileIcon.setImageResource(R.drawable.icon_default_place);

        ImageView shadowHeaderTile = view.findViewById(R.id.icon_shadow_header_tile);
        shadowHeaderTile.setVisibility(View.GONE);

        TextView headerTitle = view.findViewById(R.id.title_tiledetail);
        headerTitle.setVisibility(View.VISIBLE);
        headerTitle.setText(place.getName());

        ConstraintLayout placeRelative = view.findViewById(R.id.relativeLayout_place);
        placeRelative.setBackgroundColor(Objects.requireNonNull(getContext()).getResources().getColor(R.color.placeBackground));
    }

    /**
     * Scans the whole list and keeps the last place whose object id equals the activity's current
     * id, returning null if none matches. For ids A, B and C with current id B, it returns the
     * second place. Every place must have a non-null object id.
     */
    public Place getCurrentPlace(List<Place> places) {

        String id = ((NavigationBaseActivity) getActivity()).getCurrentPlaceId();
        Place currentPlace = null;
        for (Place p : places) {
            if (p.getObjectId().equals(id))
                currentPlace = p;
        }

        return currentPlace;
    }

    /**
     * Only the positive button deletes; cancel just dismisses the dialog.
     */
    private void showDeletePlaceDialog(final Place place) {
        new MaterialDialog.Builder(getContext())
                .title(R.string.dialog_delete_place_title)
                .content(R.string.dialog_delete_place_content)
                .positiveText(R.string.ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        deletePlace(place);
                    }
                })
                .negativeText(R.string.cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void showUnableToDeletePlaceDialog() {
        new MaterialDialog.Builder(getContext())
                .content(R.string.dialog_unable_to_delete_place_content)
                .positiveText(R.string.ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void deletePlace(Place place) {
        // The empty loading text shows the indicator without a message.
        if(getActivity() instanceof NavigationBaseActivity)
            ((NavigationBaseActivity)getActivity()).onLoadingStarted("");
        place.deleteInBackground(new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                // A detached fragment drops the result; a failed delete keeps the current place.
                if (getActivity() == null) return;
                if (e != null) {
                    if (getActivity() instanceof NavigationBaseActivity)
                        ((NavigationBaseActivity) getActivity()).onLoadingFinished();
                    Toast.makeText(getContext(), R.string.delete_place_error, Toast.LENGTH_LONG).show();
                    return;
                }
                ((NavigationBaseActivity) getActivity()).cleanCurrentPlace();
                Log.i(TAG, "Place deleted, changing to available place.");
                ((NavigationBaseActivity) getActivity()).setFirstCurrentPlace(true);
            }
        });
    }

    public void setListener(PropertyChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPlaceSaved() {
        setNewPlace();
    }

    /**
     * Finds the new place by owner and object id, so a place that shares its name is never taken
     * for it.
     */
    private void setNewPlace() {
        ParseQuery<Place> query = ParseQuery.getQuery(Place.class);
        query.whereEqualTo("owner", ParseUser.getCurrentUser());
        // Filtering by both owner and the saved object id matches at most the one new place.
        query.whereEqualTo("objectId", newPlace.getObjectId());
        query.getFirstInBackground(new GetCallback<Place>() {
            @Override
            public void done(Place object, ParseException e) {
                // A detached fragment drops the result before touching the activity.
                if (getActivity() == null) return;
                // When no place comes back, only the loading indicator is ended.
                if(object == null){
                    if(getActivity() instanceof NavigationBaseActivity)
                        ((NavigationBaseActivity)getActivity()).onLoadingFinished();
                    return;
                }

                // set the current place to navigationBaseActivity
                ((NavigationBaseActivity) getActivity()).setCurrentPlace(object.getObjectId(), object.getName(), object.getPriceMultiplier());

                // populate the current place in the peripheralStructure
                PeripheralStructure.getInstance().placeId = object.getObjectId();

                ((NavigationBaseActivity) getActivity()).loadDataForPlace("RoomFragmentStart");
            }
        });
    }
}
