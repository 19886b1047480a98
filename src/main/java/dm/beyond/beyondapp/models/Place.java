/*
 * Represents a Parse "Place" record with a color, name, owner and price multiplier. A single
 * static listener, set by newInstance, is notified when savePlace succeeds. Because of this, the
 * most recent newInstance call decides who hears about every later save, whichever Place is saved.
 */
package dm.beyond.beyondapp.models;

import android.util.Log;

import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

@ParseClassName("Place")
public class Place extends ParseObject {
    /**
     * This listener is shared by all Place instances, and each newInstance call overwrites it.
     */
    public static PlaceListener mListener;


    public interface PlaceListener {
       void onPlaceSaved();
    }

    public Place() {
    }


    public static Place newInstance(PlaceListener listener) {
        Place place = new Place();
        mListener = listener;
        return place;
    }


    public String getColor() {
        return getString("color");
    }

    public void setColor(String color) {
        put("color", color);
    }

    public String getName() {
        return getString("name");
    }

    public void setName(String name) {
        put("name", name);
    }

    public ParseUser getOwner() {
        return getParseUser("owner");
    }

    public void setOwner(ParseUser owner) {
        put("owner", owner);
    }

    public float getPriceMultiplier() {
        // getNumber returns null when the column is absent, so this requires priceMultiplier to be
        // set.
        return getNumber("priceMultiplier").floatValue();
    }

    public void setPriceMultiplier(float priceMultiplier) {
        put("priceMultiplier", priceMultiplier);
    }


    public static void savePlace(Place place) {
        place.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    Log.d("place","Saved place successfully.");
                    // mListener must have been set through newInstance beforehand. Save errors are
                    // only logged, and the listener is not told.
                    mListener.onPlaceSaved();
                } else {
                    Log.d("place","Error: " + e.getMessage());
                }
            }
        });
    }
}
