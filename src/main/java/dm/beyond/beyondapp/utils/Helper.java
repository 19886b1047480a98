/*
 * Gathers static lookups: weekday names from a day number, resource ids built from a name prefix
 * plus a lowercased type, and switching the fullscreen flag. Each id getter asks
 * Resources.getIdentifier for a resource in the app package. getIdentifier returns 0 when no
 * resource of that name and kind exists, so callers must check for 0.
 */
package dm.beyond.beyondapp.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.WindowManager;

import dm.beyond.beyondapp.R;

import java.util.HashMap;
import java.util.Map;

public class Helper {

    // Days of week, 0 = Sunday
    final private static Map<Integer, Integer> days = createMap();
    private static Map<Integer,Integer> createMap() {
        Map<Integer,Integer> locMap = new HashMap<Integer,Integer>();
        locMap.put(0,R.string.weekday_sunday);
        locMap.put(1,R.string.weekday_monday);
        locMap.put(2,R.string.weekday_tuesday);
        locMap.put(3,R.string.weekday_wednesday);
        locMap.put(4,R.string.weekday_thursday);
        locMap.put(5,R.string.weekday_friday);
        locMap.put(6,R.string.weekday_saturday);

        return locMap;
    }
    /**
     * Maps 0 to 6 onto localized names, with 0 as Sunday; any other number, such as 7 or -1, finds
     * no id and returns ERR.
     */
    public static String getWeekday(int number, Context context)  {
        Integer id = days.get(number);

        if (id == null || id == 0)
            return "ERR";
        else
            return context.getString(id);
    }

    // Resource name prefixes
    private static String placesIcon = "places_icon_";
    private static String placesBackground = "places_background_";
    private static String roomsBackgroundCell = "background_cell_room_";
    private static String scenesBackgroundTile = "background_tile_scene_";
    private static String headerIcon = "header_icon_";
    private static String peripheral = "peripheral_";
    private static String peripheralIcon = "peripheral_icon_";
    private static String addIcon = "icon_add";
    private static String irCommand = "ir_command_";
    private static String acModeString = "ac_mode_";



    /**
     * Example: the type Kitchen looks up the drawable places_icon_kitchen.
     */
    public static int getPlacesIconId(Resources r, String type, Context context)  {
        return r.getIdentifier(placesIcon + type.toLowerCase(), "drawable",context.getPackageName());
    }
    public static int getPlacesBackgroundId(Resources r, String type, Context context)  {
        return r.getIdentifier(placesBackground + type.toLowerCase(), "drawable",context.getPackageName());
    }
    public static int getRoomsBackgroundCellResourceId(Resources r, String type, Context context)  {
        // Unlike the other getters, this one passes the type through filter, so BedroomBoy
        // resolves to background_cell_room_bedroomboy1.
        return r.getIdentifier(roomsBackgroundCell + filter(type), "drawable",context.getPackageName());
    }
    public static int getScenesBackgroundTileResourceId(Resources r, String type, Context context)  {
        return r.getIdentifier(scenesBackgroundTile + type.toLowerCase(), "drawable",context.getPackageName());
    }
    public static int getHeaderResourceId(Resources r, String type, Context context, String event)  {
        // Only the type is lowercased and the event is appended as given, so type Home with event
        // on gives header_icon_home_on.
        return r.getIdentifier(headerIcon + type.toLowerCase()+"_"+event, "drawable",context.getPackageName());
    }
    public static int getPeripheralViewId(Resources r, String type, Context context)  {
        // Returns a layout id, not a drawable, for inflating the view of a peripheral type.
        return r.getIdentifier(peripheral + type.toLowerCase(), "layout",context.getPackageName());
    }
    public static int getPeripheralsLeftIconResourceId(Resources r, String type, Context context)  {
        return r.getIdentifier(peripheralIcon + type.toLowerCase(), "drawable",context.getPackageName());
    }

    public static int getIRIconsResourceId(Resources r, String name, Context context)  {
        // The name is not lowercased, so it must already match the resource name exactly, as the
        // IRCommandIcons values do.
        return r.getIdentifier(irCommand + name, "drawable",context.getPackageName());
    }

    public static int getAcPeripheralModeStringId(Resources r, String name, Context context)  {
        return r.getIdentifier(acModeString + name.toLowerCase(), "string",context.getPackageName());
    }

    public static void showStatusBar(Activity thisActivity, boolean showStatusBar) {
        // Clearing FLAG_FULLSCREEN shows the status bar; setting it with itself as the mask hides
        // the bar without touching other window flags.
        if (showStatusBar)
            thisActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else
            thisActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }


    /**
     * Lowercases the type and appends 1 to the two bedroom types, whose room backgrounds carry
     * that suffix; every other type passes through unchanged.
     */
    private static String filter(String type)   {
        type = type.toLowerCase();

        switch (type) {
            case "bedroomboy": return "bedroomboy1";
            case "bedroomgirl": return "bedroomgirl1";
            default:
                return type;
        }
    }
}
