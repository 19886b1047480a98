/*
 * User maps the Parse _User class and reads and writes username, password and email as plain
 * fields. Linking Alexa stores the given response text and a pointer to the current place on the
 * user, and unlinking removes both. Each of these saves in the background and reports back through
 * ParseUserCallbacks.
 */
package dm.beyond.beyondapp.models;

import android.util.Log;

import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

/**
 * Object representing _user object in Parse.
 */
@ParseClassName("_User")
public class User extends ParseUser {
    private final String TAG = "ParseUser";

    public User() {}

    // ======================
    // Getters and Setters
    // ======================

    @Override
    public String getUsername() {
        return getString("username");
    }

    @Override
    public void setUsername(String username) {
        put("username", username);
    }

    public String getPassword() {
        return getString("password");
    }

    @Override
    public void setPassword(String password) {
        put("password", password);
    }

    @Override
    public String getEmail() {
        return getString("email");
    }

    @Override
    public void setEmail(String email) {
        put("email", email);
    }

    private void setAlexaPlace(Place place) {
        put("alexaPlace", place);
    }

    private void setAmazonUser(String info) {
        put("amazonUser", info);
    }

    // ====================
    // Methods
    // ====================

    public static void makeLogout() {
        // Ends the current Parse session through ParseUser.
        ParseUser.logOut();
    }

    public void integrateAlexa(String amazonResponse, final ParseUserCallbacks callbacks) {
        setAmazonUser(amazonResponse);
        // Uses a pointer built from the placeId held by PeripheralStructure, without fetching the
        // place.
        setAlexaPlace(Place.createWithoutData(Place.class, PeripheralStructure.getInstance().placeId));

        saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if(e!=null) {
                    Log.d(TAG, "Unable to save user: " + e.toString());
                    return;
                }
                // Reached only when the save succeeds; on failure the error is logged and no
                // callback runs.
                callbacks.onAlexaIntegrated();
            }
        });
    }

    public void desintegrateAlexa(final ParseUserCallbacks callbacks) {

        // remove amazon response from the user
        remove("amazonUser");

        // remove alexa place from the user
        remove("alexaPlace");

        // Unlike integrateAlexa, this callback runs even when the save fails, after the failure is
        // logged.
        saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if(e!=null) {
                    Log.d(TAG, "Unable to desintegrate Alexa from user");
                }
                callbacks.onAlexaDesintegrated();
            }
        });
    }

    /**
     * Callbacks for the two Alexa save operations, each invoked from the done handler of the
     * background save.
     */
    public interface ParseUserCallbacks {
        void onAlexaIntegrated();
        void onAlexaDesintegrated();
    }
}
