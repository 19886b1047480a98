/*
 * Robolectric tests of the scheduled-scene screen, run against the backend whose rows they read
 * back: creating a schedule from the scene chooser, turning one on with days and a time, showing a
 * saved hour, and deleting one. Each test sets the JVM default time zone before logging in,
 * because the checks tie the stored hour to the shown hour through the zone's offset. The keepZone
 * and restoreZone hooks bracket every test so that zone never leaks. The static helpers (schedule,
 * schedules, item, pickTime, started) build rows the way the app saves them, query them back, find
 * list rows, and drive dialogs.
 */
package dm.beyond.beyondapp;

import static dm.beyond.beyondapp.SceneJobsTest.home;
import static dm.beyond.beyondapp.SceneJobsTest.layout;
import static dm.beyond.beyondapp.SceneJobsTest.openMenu;
import static dm.beyond.beyondapp.SceneJobsTest.pointer;
import static dm.beyond.beyondapp.SceneJobsTest.scene;
import static dm.beyond.beyondapp.SceneJobsTest.textParent;
import static dm.beyond.beyondapp.SceneJobsTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import dm.beyond.beyondapp.activities.NavigationBaseActivity;
import dm.beyond.beyondapp.activities.scheduled.ChooseSceneActivity;
import dm.beyond.beyondapp.models.PeripheralStructure;
import dm.beyond.beyondapp.models.Scene;
import dm.beyond.beyondapp.models.ScheduledScene;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/** Jobs 34-36: scheduled scenes, from the side menu's schedule list. */
public class ScheduleJobsTest extends HostsTest {

    /**
     * Default zone as it was before the test; TimeZone.setDefault is JVM-wide, so without
     * restoring it later tests would run in whatever zone the last test chose.
     */
    private TimeZone zone;

    @Before
    public void keepZone() {
        // Runs before each test, ahead of any setDefault call in the test body.
        zone = TimeZone.getDefault();
    }

    @After
    public void restoreZone() throws Exception {
        // Puts the saved zone back before SceneJobsTest.newProcess runs, so that step sees the
        // zone the suite started with.
        TimeZone.setDefault(zone);
        SceneJobsTest.newProcess();
    }

    @Test
    public void scheduleIsCreatedForTheChosenSceneAtTheTimeOfDay() throws Exception {
        // a fixed zone where it is now 16 h, so the hour of day and a 12-hour clock differ
        int offset = Math.floorMod(16 - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 12, 24) - 12;
        // Worked example: at 05 h UTC, floorMod(16 - 5 + 12, 24) - 12 = 11, giving "GMT+11"; at 20
        // h UTC, floorMod(8, 24) - 12 = -4, giving "GMT-4". The offset always lands in -12..+11,
        // and local time is 16 h in both cases.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset)));
        loggedInUserWithPlace();
        roomWithLamps("Sala", "ABCDE12345", 1);
        Scene night = scene("Noite", "Night");
        NavigationBaseActivity home = home();
        openMenu(home, R.id.menuScheduledScene);
        view(home, R.id.ok_icon).performClick();

        // The create button must start the chooser for a result, with the request code home later
        // matches in receiveResult.
        ShadowActivity.IntentForResult chooser = started(home, ChooseSceneActivity.class);
        assertEquals(NavigationBaseActivity.SCHEDULE_SCENES_ACTIVITY, chooser.requestCode);
        ChooseSceneActivity choose = Robolectric.buildActivity(ChooseSceneActivity.class, chooser.intent).setup().get();
        // Tapping a scene in the chooser is expected to set a result and finish it straight away,
        // with no confirm step.
        item(choose.findViewById(R.id.grid_view), "Noite").performClick();
        assertTrue(choose.isFinishing());
        // Before and after bracket the save, so the test still passes if the clock crosses a
        // minute while the schedule is created.
        Calendar before = Calendar.getInstance();
        // Hands the chooser's result back to home by hand, since Robolectric does not deliver
        // results between separately built activities.
        shadowOf(home).receiveResult(chooser.intent, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
        assertEquals("Criando nova agenda...", ((TextView) view(home, R.id.nav_base_loading_text)).getText().toString());

        waitUntil("the schedule saved", () -> schedules(night).length() == 1);
        Calendar after = Calendar.getInstance();
        JSONObject saved = schedules(night).getJSONObject(0);
        // The stored hour plus the offset gives local time. In GMT+11 at 16 h the row holds hour
        // 5, and 5 + 11 gives "16:m", unpadded like hourMinute.
        String time = (saved.getInt("hour") + offset) + ":" + saved.getInt("minute");
        assertTrue(time, Arrays.asList(hourMinute(before), hourMinute(after)).contains(time));
        // Plain concatenation writes a positive offset with no plus sign, as in "GMT11", unlike
        // the "GMT+11" zone id set above.
        assertEquals("GMT" + offset, saved.getString("timeZone"));
        assertFalse(saved.getBoolean("active"));
        // A new schedule is saved inactive and with no daysOfTheWeek key at all, not an empty
        // array.
        assertFalse(saved.has("daysOfTheWeek"));
        assertEquals(PeripheralStructure.getInstance().placeId, saved.getJSONObject("place").getString("objectId"));

        // The list is read only after the loading overlay hides, so the row reflects the saved
        // schedule.
        waitUntil("the overlay gone", () -> !view(home, R.id.progress_bar_layout).isShown());
        View row = item(view(home, R.id.scheduled_scenes), "Noite");
        // The row pads both fields to two digits, unlike the unpadded time compared above.
        assertEquals(String.format("%02d:%02d", saved.getInt("hour") + offset, saved.getInt("minute")),
                ((TextView) row.findViewById(R.id.scene_hour)).getText().toString());
        assertFalse(((Switch) row.findViewById(R.id.active)).isChecked());
    }

    @Test
    public void scheduleIsTurnedOnWithItsDaysAndTimeAndShowsTheChosenHour() throws Exception {
        // With GMT-3, a stored hour of 10 shows as 10 - 3 = 7, and a picked 19 h is stored as 19 +
        // 3 = 22.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-3"));
        loggedInUserWithPlace();
        roomWithLamps("Sala", "ABCDE12345", 1);
        ScheduledScene schedule = schedule(scene("Noite", "Night"), 10, 0);
        NavigationBaseActivity home = home();
        openMenu(home, R.id.menuScheduledScene);
        View row = item(view(home, R.id.scheduled_scenes), "Noite");
        assertEquals("07:00", ((TextView) row.findViewById(R.id.scene_hour)).getText().toString());
        // An inactive schedule with no days shows "Nenhum dia".
        assertEquals("Nenhum dia", ((TextView) row.findViewById(R.id.scene_days)).getText().toString());

        // Turning the switch on reveals the weekday picker. The last test shows that activation
        // alone yields every day, so the two taps below clear Sunday and Saturday.
        row.findViewById(R.id.active).performClick();
        View picker = row.findViewById(R.id.week_days_picker);
        assertEquals(View.VISIBLE, picker.getVisibility());
        picker.findViewById(R.id.sunday).performClick();
        picker.findViewById(R.id.saturday).performClick();
        // Monday to Friday are stored as "1" to "5", so Sunday is day "0".
        assertEquals("Seg-Ter-Qua-Qui-Sex", ((TextView) row.findViewById(R.id.scene_days)).getText().toString());
        pickTime(row, 19, 45);
        assertEquals("19:45", ((TextView) row.findViewById(R.id.scene_hour)).getText().toString());

        // Polls until the switch, the minute and the days have all reached the row. The days are
        // compared as the JSONArray's string form, so order and string-typed entries both matter.
        waitUntil("the schedule saved", () -> {
            JSONObject saved = SceneJobsTest.row("ScheduledScene", schedule.getObjectId());
            return saved.optBoolean("active") && saved.optInt("minute") == 45
                    && "[\"1\",\"2\",\"3\",\"4\",\"5\"]".equals(String.valueOf(saved.optJSONArray("daysOfTheWeek")));
        });
        JSONObject saved = SceneJobsTest.row("ScheduledScene", schedule.getObjectId());
        // The hour is checked only after the wait, since the minute and days may be written before
        // the converted hour.
        assertEquals(22, saved.getInt("hour"));
        assertEquals("GMT-3", saved.getString("timeZone"));

        // A fresh home screen reloads the schedule from the backend, proving the picked time,
        // switch and days persist rather than being held only in the old view.
        NavigationBaseActivity again = home();
        openMenu(again, R.id.menuScheduledScene);
        View shown = item(view(again, R.id.scheduled_scenes), "Noite");
        assertEquals("19:45", ((TextView) shown.findViewById(R.id.scene_hour)).getText().toString());
        assertTrue(((Switch) shown.findViewById(R.id.active)).isChecked());
        assertEquals("Seg-Ter-Qua-Qui-Sex", ((TextView) shown.findViewById(R.id.scene_days)).getText().toString());
    }

    @Test
    public void scheduleSavedInADaylightSavingZoneShowsTheHourThatWasSet() throws Exception {
        // Berlin has summer time, so its offset now may be +2 while the row stores "GMT1". The
        // test expects 10 + 1 = 11:00, the stored zone's offset, not the device zone's current
        // one.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        loggedInUserWithPlace();
        roomWithLamps("Sala", "ABCDE12345", 1);
        ScheduledScene schedule = schedule(scene("Noite", "Night"), 10, 0);
        schedule.put("timeZone", "GMT1"); // 11:00 set with the zone's raw offset, as a new schedule stores it
        schedule.save();
        NavigationBaseActivity home = home();
        openMenu(home, R.id.menuScheduledScene);
        assertEquals("11:00", ((TextView) item(view(home, R.id.scheduled_scenes), "Noite").findViewById(R.id.scene_hour)).getText().toString());
    }

    @Test
    public void scheduleIsDeletedAfterConfirming() throws Exception {
        loggedInUserWithPlace();
        roomWithLamps("Sala", "ABCDE12345", 1);
        Scene night = scene("Noite", "Night");
        schedule(night, 10, 0);
        NavigationBaseActivity home = home();
        openMenu(home, R.id.menuScheduledScene);

        // A long press on the row opens the delete confirmation; the positive button starts
        // deletion and shows the loading text.
        item(view(home, R.id.scheduled_scenes), "Noite").performLongClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.confirm_delete_scheduled_scene_message),
                dialog.getContentView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(home.getString(R.string.deleting_schedule),
                ((TextView) view(home, R.id.nav_base_loading_text)).getText().toString());

        // The overlay hiding marks the end of the delete; then both the list and the backend must
        // hold no schedule for the scene.
        waitUntil("the schedule deleted", () -> !view(home, R.id.progress_bar_layout).isShown());
        assertEquals(0, ((RecyclerView) view(home, R.id.scheduled_scenes)).getAdapter().getItemCount());
        assertEquals(0, schedules(night).length());
    }

    @Test
    public void scheduleTurnedOnWithNoDaysKeepsAllDaysAndTheZoneOffsetInEffect() throws Exception {
        // a zone with summer time, at a date when it keeps standard time
        TimeZone newYork = TimeZone.getTimeZone("America/New_York");
        // If New York is in summer time now, the northern hemisphere is in summer, so Sydney keeps
        // standard time (+10); otherwise New York keeps standard time (-5). Either way the
        // expected zone string is known.
        boolean northernSummer = newYork.inDaylightTime(new Date());
        TimeZone.setDefault(northernSummer ? TimeZone.getTimeZone("Australia/Sydney") : newYork);
        loggedInUserWithPlace();
        roomWithLamps("Sala", "ABCDE12345", 1);
        ScheduledScene schedule = schedule(scene("Noite", "Night"), 10, 0);
        NavigationBaseActivity home = home();
        openMenu(home, R.id.menuScheduledScene);
        View row = item(view(home, R.id.scheduled_scenes), "Noite");

        row.findViewById(R.id.active).performClick();
        assertEquals("Todos os dias", ((TextView) row.findViewById(R.id.scene_days)).getText().toString());
        pickTime(row, 7, 30);

        waitUntil("the schedule saved", () -> {
            JSONObject saved = SceneJobsTest.row("ScheduledScene", schedule.getObjectId());
            return saved.optBoolean("active") && saved.optInt("minute") == 30
                    && "[\"0\",\"1\",\"2\",\"3\",\"4\",\"5\",\"6\"]".equals(String.valueOf(saved.optJSONArray("daysOfTheWeek")));
        });
        // The stored zone string uses the offset of the chosen zone at the current date, "GMT10"
        // or "GMT-5", written without a plus sign.
        assertEquals(northernSummer ? "GMT10" : "GMT-5",
                SceneJobsTest.row("ScheduledScene", schedule.getObjectId()).getString("timeZone"));
    }

    /** A schedule of the scene as the app saves one, inactive, with no days. */
    static ScheduledScene schedule(Scene scene, int storedHour, int minute) throws Exception {
        // Built directly against the backend with the fields the app writes. storedHour is the raw
        // stored value, which the screen shifts by the GMT-3 zone, so 10 shows as 07:00.
        ScheduledScene schedule = new ScheduledScene();
        schedule.setScene(scene);
        schedule.put("place", PeripheralStructure.getCurrentPlace());
        schedule.put("hour", storedHour);
        schedule.put("minute", minute);
        schedule.put("timeZone", "GMT-3");
        schedule.put("active", false);
        schedule.save();
        return schedule;
    }

    /**
     * Finds every ScheduledScene row whose scene pointer is this scene; an empty array means none
     * are left.
     */
    static JSONArray schedules(Scene scene) {
        try {
            return rows("ScheduledScene", "{\"scene\":" + pointer("Scene", scene.getObjectId()) + "}");
        } catch (Exception e) {
            // Checked exceptions become AssertionError, so the method can be called inside
            // waitUntil lambdas.
            throw new AssertionError(e);
        }
    }

    /**
     * Unpadded "H:M" in 24-hour form, matching the string built from the saved row in the first
     * test.
     */
    static String hourMinute(Calendar calendar) {
        return calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE);
    }

    /** The next activity that the home screen started, skipping the tutorials it opens on the way. */
    static ShadowActivity.IntentForResult started(NavigationBaseActivity home, Class<?> activity) {
        // Each call consumes entries from the started-for-result queue, so activities skipped
        // here, such as tutorials, cannot be read again. An empty queue before a match fails the
        // test.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(home).getNextStartedActivityForResult()) != null; ) {
            if (next.intent.getComponent().getClassName().equals(activity.getName())) return next;
        }
        throw new AssertionError(activity.getSimpleName() + " was not started");
    }

    /** The list's row that shows this text. */
    static View item(View list, String text) {
        // One-element array, because the waitUntil lambda can only change state it captures
        // through an effectively final reference.
        View[] found = {null};
        waitUntil("the row " + text, () -> {
            // Lays the list out on every poll so rows bound since the last poll become children.
            // Only children are searched, so rows outside the laid-out area are not found; if
            // several match, the last one wins.
            layout(list);
            RecyclerView recycler = (RecyclerView) list;
            for (int i = 0; i < recycler.getChildCount(); i++) {
                if (textParent(recycler.getChildAt(i), text) != null) found[0] = recycler.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Taps the row's hour and sets this time in the time picker it opens. */
    static void pickTime(View row, int hour, int minute) {
        // Tapping the hour opens a TimePickerDialog, which is read as the latest dialog after the
        // row is laid out.
        row.findViewById(R.id.scene_hour).performClick();
        layout(row);
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Sets the time on the dialog, then confirms with its positive button so the app's
        // time-set listener fires, as a user's pick would.
        timePicker.updateTime(hour, minute);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
