/*
 * ScheduledScene is a Parse row that runs a scene at a stored hour and minute on chosen weekdays,
 * with an active flag. The hour is saved shifted by the phone's raw UTC offset, and the offset
 * string is kept in timeZone so getHour can shift it back; hours must therefore be written through
 * updateHour. Weekdays are saved as ordinal strings and read back through a fixed number-to-name
 * map. The static create and delete methods change the shared PeripheralStructure list of
 * scheduled scenes before the background save or delete finishes.
 */
package dm.beyond.beyondapp.models;

import android.util.Log;

import com.parse.DeleteCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import dm.beyond.beyondapp.fragments.WeekDaysLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

@ParseClassName("ScheduledScene")
public class ScheduledScene extends ParseObject {

    private static final String TAG = "ScheduledScene";
    public static final String OBJECT_ID_EXTRA = "scheduled-scene-id-extra4";

    public Number getMinute() { return getNumber("minute"); }
    private void setMinute(int m) { put("minute", m); }

    public Boolean getActive() { return getBoolean("active"); }
    private void setActive(boolean a) { put("active", a); }

    public Scene getScene() { return (Scene) getParseObject("scene");
    }

    public void setScene(Scene scene) { put("scene", scene); }

    private void setPlace(Place place ) { put("place", place);}

    // timezones needed to compute the changes in hour due to different timezones

    private String getTimeZone() { return  getString("timeZone"); }

    private void setTimeZone(String tz) { put("timeZone", tz); }

    /**
     * Stored day numbers, from 0 for Sunday to 6 for Saturday, as mapped by days.
     */
    private JSONArray getDaysOfTheWeek() { return  getJSONArray("daysOfTheWeek"); }

    private void setDaysOfTheWeek(JSONArray arr) {
        put("daysOfTheWeek", arr);
    }

    /**
     * The value returned by this method will need to take into consideration
     * the delta between timezones
     */
    public Number getHour() {

        // Stored hour minus the offset applied in setHour; that offset, kept in timeZone, is added
        // back.
        Number hour = getNumber("hour");

        // we assume that the time saved in the db is correct
        try {
            String timeZoneFormat = getTimeZone();

            if(timeZoneFormat==null) {
                return hour;
            }
            // Strips the three-character prefix, so "GMT-3" yields -3 and "GMT2" yields 2.
            // Example: a stored 12 with "GMT-3" returns 9.
            int offset = Integer.parseInt(timeZoneFormat.substring(3));
            return hour.intValue() + offset ;
        } catch (Exception e) {
        }

        // Reached when the offset cannot be parsed or the stored hour is null; the raw stored
        // value, which may be null, is returned.
        return hour;
    }

    /**
     * Takes tz in the same "GMT<hours>" form and subtracts its offset, so 9 at "GMT-3" is stored
     * as 12. No wrap into 0–23 is applied: 23 at "GMT-3" is stored as 26, and getHour still turns
     * it back into 23.
     */
    private void setHour(int h, String tz) {

        int newOffset = Integer.parseInt(tz.substring(3));
        h -= newOffset;

        put("hour", h);
    }

    public List<WeekDaysLayout.Weekday> getDays() {
        List<WeekDaysLayout.Weekday> list = new ArrayList<>();

        JSONArray daysArray = getDaysOfTheWeek();
        if(daysArray==null) {
            Log.d(TAG, "No days to Scheduled Scene");
            return list;
        }

        for(int i=0; i<daysArray.length(); i++) {
            try {
                int dayNumber = daysArray.getInt(i);
                // Each number goes through the days map to a name and then to Weekday.valueOf, so
                // this depends on Weekday having constants named SUNDAY through SATURDAY. An
                // unreadable entry is logged and skipped.
                list.add(WeekDaysLayout.Weekday.valueOf(days.get(dayNumber)));
            } catch (JSONException jsexception) {

                jsexception.printStackTrace();
            }
        }
        return list;
    }

    public void updateDays(List<WeekDaysLayout.Weekday> days) {
        List<String> list = new ArrayList<>();

        for(WeekDaysLayout.Weekday day: days) {
            // Saves each day's ordinal as a string. getDays reads it back with getInt, so the
            // round trip depends on Weekday's ordinals matching the keys of the days map.
            list.add(String.valueOf(day.ordinal()));
        }

        setDaysOfTheWeek(new JSONArray(list));
        saveInBackground();
    }

    /**
     * Sets hour, minute and timeZone from the same tz string so getHour can later undo the shift,
     * then saves in the background.
     */
    public void updateHour(int hour, int min, String timeZone) {
        setHour(hour,timeZone);
        setMinute(min);
        setTimeZone(timeZone);
        saveInBackground();
    }

    public void updateActive(boolean active) {
        setActive(active);
        saveInBackground();
    }

    public ScheduledScene() { }

    /**
     * Maps each stored day number to the name of its Weekday constant.
     */
    private static final Map<Integer, String> days = createMap();

    private static Map<Integer, String> createMap() {
        Map<Integer, String> res = new HashMap<>();
        res.put(0, "SUNDAY");
        res.put(1, "MONDAY");
        res.put(2, "TUESDAY");
        res.put(3, "WEDNESDAY");
        res.put(4, "THURSDAY");
        res.put(5, "FRIDAY");
        res.put(6, "SATURDAY");
        return res;
    }

    public void updateScene(Scene scene, final ScheduledSceneListener listener) {
        setScene(scene);
        saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // Called whether or not the save failed; e is ignored.
                listener.onParseOperationComplete();
            }
        });
    }

    //==================================
    //  CREATE AND DELETE METHODS
    //==================================

    public static void createNewScheduledScene(Scene scene, final ScheduledSceneListener listener) {
        ScheduledScene scheduledScene = createDefaultScheduledScene(scene);
        // Added to the shared list before the save finishes and left there if the save fails; the
        // listener runs only when the save succeeds.
        PeripheralStructure.getInstance().scheduledScenes.add(scheduledScene);
        scheduledScene.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if(e!=null) {
                    Log.d(TAG, "Error creating ScheduledScene: "+e.getMessage());
                    return;
                }
                listener.onParseOperationComplete();
            }
        });
    }

    private static String getPhoneTimeZone(){
        GregorianCalendar calendarDate = new GregorianCalendar();
        java.util.TimeZone tz = calendarDate.getTimeZone();
        // Raw offset only, without DST; getHour reads the hour back with this same string.
        int millSecToHour = (int) TimeUnit.HOURS.convert(tz.getRawOffset(), TimeUnit.MILLISECONDS);
        String tzString = "GMT"+millSecToHour;

        return tzString;
    }

    /**
     * Builds an unsaved, inactive schedule for the current local time. Example: 14:30 at GMT-3
     * stores hour 17 and minute 30.
     */
    private static ScheduledScene createDefaultScheduledScene(Scene scene) {
        ScheduledScene scheduledScene= new ScheduledScene();

        scheduledScene.setScene(scene);

        Calendar currentDateTime = new GregorianCalendar();

        int hour = currentDateTime.get(Calendar.HOUR_OF_DAY);
        int min = currentDateTime.get(Calendar.MINUTE);

        TimeZone tz = currentDateTime.getTimeZone();
        int millSecToHour = (int) TimeUnit.HOURS.convert(tz.getRawOffset(), TimeUnit.MILLISECONDS);
        String tzString = "GMT"+millSecToHour;

        tzString = getPhoneTimeZone();
        scheduledScene.setMinute(min);
        scheduledScene.setHour(hour, tzString);
        scheduledScene.setActive(false);
        scheduledScene.setTimeZone(tzString);

        // Links the place through a pointer made from the current placeId, without fetching the
        // place.
        scheduledScene.setPlace((Place) ParseObject.createWithoutData("Place", PeripheralStructure.getInstance().placeId));
        return scheduledScene;
    }

    public interface ScheduledSceneListener{
        void onParseOperationComplete();
    }

    public static void deleteScene(String objectID, final ScheduledSceneListener listener) {

        ScheduledScene scheduledScene = PeripheralStructure.findScheduledSceneByObjectId(objectID);

        if(scheduledScene==null) {
            Log.d(TAG, "No scheduled scene found to objectId: "+objectID);
            // An id that is not found still calls the listener.
            listener.onParseOperationComplete();
        } else {
            // Removed from the shared list before the delete runs. If the delete fails, the entry
            // is not put back and the listener is not called.
            PeripheralStructure.getInstance().scheduledScenes.remove(scheduledScene);
            scheduledScene.deleteInBackground(new DeleteCallback() {
                @Override
                public void done(ParseException e) {
                    if(e!=null) {
                        Log.d(TAG, "Unable to delete ScheduledScene");
                        return;
                    }
                    listener.onParseOperationComplete();
                }
            });

        }
    }
}
