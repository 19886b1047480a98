/*
 * Sets up Parse once per app process. It first registers each model class as a ParseObject
 * subclass, then initializes the SDK with an app id, client key and server address. Each of the
 * three settings is read from a system property and falls back to a built-in default.
 */
package dm.beyond.beyondapp;

import android.app.Application;

import com.parse.Parse;
import com.parse.ParseObject;

import dm.beyond.beyondapp.models.Device;
import dm.beyond.beyondapp.models.IRCommand;
import dm.beyond.beyondapp.models.IRPeripheral;
import dm.beyond.beyondapp.models.Macro;
import dm.beyond.beyondapp.models.Peripheral;
import dm.beyond.beyondapp.models.Place;
import dm.beyond.beyondapp.models.Room;
import dm.beyond.beyondapp.models.Scene;
import dm.beyond.beyondapp.models.ScenePeripheral;
import dm.beyond.beyondapp.models.ScheduledScene;
import dm.beyond.beyondapp.models.TimedCommand;
import dm.beyond.beyondapp.models.User;

/**
 * Registers the Parse models and connects Parse to the server named by the settings
 * beyond.parse.server, beyond.parse.appId and beyond.parse.clientKey (Java system properties).
 */
public class BeyondApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Registration comes before Parse.initialize. This way, results for these class names come
        // back as the model types rather than as plain ParseObjects.
        ParseObject.registerSubclass(User.class);
        ParseObject.registerSubclass(Device.class);
        ParseObject.registerSubclass(IRCommand.class);
        ParseObject.registerSubclass(IRPeripheral.class);
        ParseObject.registerSubclass(Macro.class);
        ParseObject.registerSubclass(Peripheral.class);
        ParseObject.registerSubclass(Place.class);
        ParseObject.registerSubclass(Room.class);
        ParseObject.registerSubclass(Scene.class);
        ParseObject.registerSubclass(ScenePeripheral.class);
        ParseObject.registerSubclass(ScheduledScene.class);
        ParseObject.registerSubclass(TimedCommand.class);
        // When a system property is unset, its second argument is used, so the builder always gets
        // a non-null setting.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(System.getProperty("beyond.parse.appId", "beyond-test-app"))
                .clientKey(System.getProperty("beyond.parse.clientKey", "beyond-test-client"))
                .server(System.getProperty("beyond.parse.server", "http://127.0.0.1:1337/parse/"))
                .build());
    }
}
