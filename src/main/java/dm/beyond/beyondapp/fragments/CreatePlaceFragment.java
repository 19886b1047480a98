/*
 * Offers one template place per PlaceColors value, lets the user name it, and creates and saves a
 * Place owned by the current user. A tap opens a name dialog prefilled with "Novo Local"; the
 * result goes to createPlace, which starts the activity's loading state and saves through
 * Place.savePlace with this fragment passed as the Place.PlaceListener. onPlaceSaved then either
 * tells the activity the first place exists or queries the saved place back and makes it the
 * current place. The "isFirstPlace" argument picks between these two paths.
 */
package dm.beyond.beyondapp.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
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
import dm.beyond.beyondapp.utils.PlaceColors;

import java.util.ArrayList;
import java.util.List;

public class CreatePlaceFragment extends Fragment implements Place.PlaceListener {

   private final static String TAG = "CreatePlaceFragment";
   private static final String IS_FIRST_PLACE = "isFirstPlace";
   View customListView;
   /**
    * Static, so every instance shares it, and the most recent onCreate with arguments decides it.
    */
   static boolean isFirstPlace;
   private boolean isReturnable = false;
   private List<Place> placesList;
   private Place newPlace;

   public static CreatePlaceFragment newInstance(boolean isFirstPlace) {
      Bundle args = new Bundle();
      args.putBoolean(IS_FIRST_PLACE, isFirstPlace);
      CreatePlaceFragment fragment = new CreatePlaceFragment();
      fragment.setArguments(args);
      return fragment;
   }

   @Override
   public void onCreate(@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if (this.getArguments() != null) {
         isFirstPlace = getArguments().getBoolean(IS_FIRST_PLACE);
      }
   }


   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_list_place, container, false);
      this.customListView = view;
      // Created here and filled in onActivityCreated, after the view exists.
      this.placesList = new ArrayList<>();
      Helper.showStatusBar(this.getActivity(), true);
      return this.customListView;
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      // One template per color, named "Novo Local", with the enum constant's name stored as the
      // color.
      for (PlaceColors color : PlaceColors.values()) {
         Place place = new Place();
         place.setName("Novo Local");
         place.setColor(color.name());
         this.placesList.add(place);
      }
      this.populateView();
   }

   private void populateView() {
      ListView listView = this.customListView.findViewById(R.id.listview_place);
      listView.setAdapter(new CustomAdapterPlace(this.getContext(), placesList, false));

      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The template's name prefills the dialog, and its color passes straight through to
            // the new place.
            String name = placesList.get(position).getName();
            final String placeColor = placesList.get(position).getColor();
            CreatePlaceFragment.this.getPlaceNameDialog(name, placeColor);
         }
      });
   }

   private void createPlace(String placeName, String placeColor) {
      // This fragment is passed in as the Place.PlaceListener, so its onPlaceSaved runs once the
      // save completes.
      Place place = Place.newInstance(this);
      place.setOwner(ParseUser.getCurrentUser());
      // Every new place starts with a price multiplier of 0.5.
      place.setPriceMultiplier(0.5f);
      place.setName(placeName);
      place.setColor(placeColor);

      // Kept so setNewPlace can query by the object id assigned on save.
      this.newPlace = place;

      // The loading state starts only when the host is a NavigationBaseActivity.
      if (this.getActivity() instanceof NavigationBaseActivity) {
         NavigationBaseActivity activity = (NavigationBaseActivity) this.getActivity();
         activity.onLoadingStarted("");
      }

      Place.savePlace(place);
   }

   @Override
   public void onPlaceSaved() {
      // A detached fragment drops the result before touching the activity.
      if (this.getActivity() == null) return;
      if (isFirstPlace) {
         // This branch casts without a type check, so the host must be a NavigationBaseActivity.
         NavigationBaseActivity navigationBaseActivity = (NavigationBaseActivity) this.getActivity();
         navigationBaseActivity.setFirstCurrentPlace(false);
      } else {
         // For later places the saved record is fetched again before it becomes current.
         this.setNewPlace();
      }
   }

   private void setNewPlace() {
      ParseQuery<Place> query = ParseQuery.getQuery(Place.class);
      query.whereEqualTo("owner", ParseUser.getCurrentUser());
      // The saved place is found again by owner and object id, so a place that shares its name is
      // never taken for it.
      query.whereEqualTo("objectId", newPlace.getObjectId());
      // The result arrives asynchronously, so the activity may be gone by the time done runs.
      query.getFirstInBackground(new GetCallback<Place>() {
         @Override
         public void done(Place place, ParseException e) {
            if (CreatePlaceFragment.this.getActivity() == null) return;
            // A missing place, whether not found or an error, only ends the loading state; the
            // exception is not logged.
            if (place == null) {
               if (CreatePlaceFragment.this.getActivity() instanceof NavigationBaseActivity) {
                  NavigationBaseActivity activity = (NavigationBaseActivity) CreatePlaceFragment.this.getActivity();
                  activity.onLoadingFinished();
               }
               return;
            }

            NavigationBaseActivity mainActivity = (NavigationBaseActivity) CreatePlaceFragment.this.getActivity();
            // The activity takes the place's id, name and multiplier, and the shared structure
            // takes the id before data for the place is loaded.
            mainActivity.setCurrentPlace(place.getObjectId(), place.getName(), place.getPriceMultiplier());
            PeripheralStructure.getInstance().placeId = place.getObjectId();
            mainActivity.loadDataForPlace("RoomFragmentStart");
         }
      });

   }

   private void getPlaceNameDialog(String placeName, final String placeColor) {
      // Carries the dialog's text out of the callback; it is new for each dialog, so it holds
      // exactly the entered text.
      final StringBuilder stringBuilder = new StringBuilder();
      new MaterialDialog.Builder(getContext())
            .title("")
            .content(R.string.dialog_place_name_question)
            .inputType(InputType.TYPE_CLASS_TEXT)
            .inputRange(0, 20)
            .input("Ok", placeName, new MaterialDialog.InputCallback() {
               @Override
               public void onInput(MaterialDialog dialog, CharSequence input) {
                  stringBuilder.append(input);
                  CreatePlaceFragment.this.createPlace(stringBuilder.toString(), placeColor);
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

}
