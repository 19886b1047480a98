/*
 * Checks that the app starts on the login form. The test asks the package manager for the
 * package's launch intent, loads the activity class that intent names, and runs that activity
 * through Robolectric's full set-up. The static screenshot helper then renders the activity's
 * window to a PNG under target/screenshots, and other test classes can call it as well.
 */
package dm.beyond.beyondapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The app's start: the manifest's launcher activity shows the login form (and leaves a screenshot). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LauncherTest {

    /**
     * The class comes from the launch intent, not from a name written in the test, so the test
     * fails if the manifest's launcher entry points at any activity other than LoginActivity.
     */
    @Test
    public void launcherShowsLoginForm() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("dm.beyond.beyondapp");
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();

        assertEquals("dm.beyond.beyondapp.activities.LoginActivity", type.getName());
        EditText email = activity.findViewById(R.id.email);
        EditText password = activity.findViewById(R.id.password);
        assertTrue(email.isShown());
        assertTrue(password.isShown());
        screenshot(activity, "login");
    }

    /** Draws the activity's window into target/screenshots/NAME.png. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. The class's qualifiers give a 360×640
        // dp screen at xhdpi, where each dp is two pixels. The NATIVE graphics mode makes draw
        // fill the bitmap with real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        // mkdirs creates target/screenshots when it is missing. The quality argument of 100 has no
        // effect, because PNG is lossless.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
