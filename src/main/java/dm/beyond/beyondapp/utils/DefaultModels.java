/*
 * Asks the createDefaultObjects cloud function to build the starting objects for the current user
 * and publishes the outcome through LiveData. On success it records the returned Place in the
 * shared PeripheralStructure, in firstPlace and in the app preferences, then sets SUCCESS; on
 * failure it only sets ERROR. Observers should watch getDataStatus and read getFirstPlace after
 * SUCCESS, since it is null before then.
 */
package dm.beyond.beyondapp.utils;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.models.PeripheralStructure;
import dm.beyond.beyondapp.models.Place;

import java.util.HashMap;

public class DefaultModels {
    private static final String TAG = "DefautlModels";

    private MutableLiveData<Place> firstPlace = new MutableLiveData<>();
    private MutableLiveData<Status> createStatus = new MutableLiveData<>();

    /**
     * Kept from createDefaultObjects so the asynchronous callback can open the preferences file.
     */
    private Context context;


    public LiveData<Status> getDataStatus() {
        return createStatus;
    }

    public Place getFirstPlace()    {
        return firstPlace.getValue();
    }

    public void createDefaultObjects(Context context) {
        this.context = context;
        HashMap<String, Object> params = new HashMap<>();
        params.put("user", ParseUser.getCurrentUser().getObjectId());

        ParseCloud.callFunctionInBackground("createDefaultObjects", params, new FunctionCallback<Place>() {
            @Override
            public void done(Place object, ParseException e) {
                if (e != null) {
                    Log.d(TAG,"Error creating default objects");
                    // setValue, unlike postValue, must run on the main thread, which is where
                    // Parse delivers this callback.
                    createStatus.setValue(Status.ERROR);
                } else {
                    handleDefaultObjectCreated(object);
                }
            }
        });
    }

    private void handleDefaultObjectCreated(Place object)   {
        Log.d(TAG,"Place created with success: "+object.getObjectId());

        PeripheralStructure.getInstance().placeId = object.getObjectId();
        firstPlace.setValue(object);

        // Preferences are written before SUCCESS is set, so an observer reacting to SUCCESS
        // already finds currentPlace, currentPlaceName and currentPriceMultiplier.
        SharedPreferences.Editor editor = context.getSharedPreferences(
                context.getString(R.string.preferences_file_key), Context.MODE_PRIVATE).edit();
        editor.putString("currentPlace", object.getObjectId());
        editor.putString("currentPlaceName", object.getName());
        editor.putFloat("currentPriceMultiplier", object.getPriceMultiplier());
        editor.apply();

        createStatus.setValue(Status.SUCCESS);
    }


    public enum Status {
        SUCCESS, ERROR, LOADING
    }
}
