/*
 * Represents a Parse "Room" and keeps client-only state alongside it: an on flag, an on-counter
 * and the room's peripheral list. Peripheral notifications move the flag, and each transition is
 * announced by a local broadcast with the room attached. A room counts as on when any visible lamp
 * in its list is on. reloadPeripherals replaces the list with the result of a query.
 */
package dm.beyond.beyondapp.models;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.parse.FindCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

@ParseClassName("Room")
public class Room extends ParseObject {
    private static final String TAG = "Room";
    public static final String ROOM_STATE_UPDATE_RECEIVER_FILTER = "room-state-update-receiver-filter";
    public static final String ROOM_EXTRA = "room-extra";
    public static final String ROOM_STATE_EXTRA = "room-state-extra";

    /**
     * These fields are not stored in Parse. counterOn changes only through incrementCounterOn and
     * decrementCounterOn, and it is compared with the list size.
     */
    private boolean isRoomOn = false;
    private int counterOn;
    private List<Peripheral> peripheralList = new ArrayList<>();

    private void sendUpdateBroadcast(Context context) {
        Intent intent = new Intent(ROOM_STATE_UPDATE_RECEIVER_FILTER);
        intent.putExtra(ROOM_EXTRA, this);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Worked transitions: an off room receiving true turns on and broadcasts. An on room receiving
     * false recomputes its state through roomStatus and broadcasts only if no visible lamp is
     * still on. Every other combination changes nothing.
     */
    public void onChildPeripheralNotifyArrived(boolean receivedState, Context context) {
        if (receivedState && !isRoomOn) {
            isRoomOn = true;
            sendUpdateBroadcast(context);
        } else if (!receivedState && isRoomOn) {
            isRoomOn = roomStatus();
            if (!isRoomOn) {
                sendUpdateBroadcast(context);
            }
        }
    }

    public Room() {
    }

    public String getName() {
        return getString("name");
    }

    public void setName(String name) {
        put("name", name);
    }

    public Place getPlace() {
        return (Place) getParseObject("place");
    }

    public void setPlace(Place place) {
        put("place", place);
    }

    public String getType() {
        return getString("type");
    }

    public void setType(String type) {
        put("type", type);
    }

    public boolean isRoomOn() {
        return isRoomOn;
    }

    public void setRoomOn(boolean roomOn) {
        isRoomOn = roomOn;
    }

    public void setPeripheralList(List<Peripheral> peripheralList) {
        this.peripheralList = peripheralList;
    }

    public List<Peripheral> getPeripheralList() {
        return peripheralList;
    }

    public void addPeripheral(Peripheral peripheral) {
        peripheralList.add(peripheral);
    }

    public void incrementCounterOn() {
        counterOn++;
    }

    public void decrementCounterOn() {
        counterOn--;
    }


    public void reloadPeripherals(final PeripheralsLoadedCallback callback) {
        ParseQuery query = ParseQuery.getQuery(Peripheral.class);
        query.whereEqualTo("room", ParseObject.createWithoutData("Room", getObjectId()));
        query.include("powerToggleFunction");
        // Favourite functions 0 through 10 are fetched with the peripherals; entries past index 10
        // stay as unfetched pointers.
        query.include("favoriteFunctions.0");
        query.include("favoriteFunctions.1");
        query.include("favoriteFunctions.2");
        query.include("favoriteFunctions.3");
        query.include("favoriteFunctions.4");
        query.include("favoriteFunctions.5");
        query.include("favoriteFunctions.6");
        query.include("favoriteFunctions.7");
        query.include("favoriteFunctions.8");
        query.include("favoriteFunctions.9");
        query.include("favoriteFunctions.10");

        query.findInBackground(new FindCallback<Peripheral>() {
            @Override
            public void done(List<Peripheral> peripheralList, ParseException e) {
                // On error the old list is kept and the callback is never called.
                if (e == null) {
                    Room.this.peripheralList = peripheralList;
                    callback.onPeripheralsLoaded(peripheralList);
                }
            }
        });
    }

    public void updateAllPeripherals(boolean isOn, Context context) {
        Log.d(TAG,"updateAllPeripherals");
        changeStateOfAllLamps(isOn, context);

        // Recomputes the flag from the lamps just switched, without sending a broadcast.
        setRoomOn(roomStatus());
    }

    // Peripherals with io 2 are lamps
    public void changeStateOfAllLamps(boolean on, Context context) {
        for (Peripheral lamp : peripheralList) {
            // equals(LAMP) matches only when getIo returns an Integer; a Long or Double equal to 2
            // does not match. roomStatus uses intValue instead.
            if (!lamp.getIo().equals(Peripheral.LAMP)) continue;
            // The local state is set first, so the published state matches the new value.
            lamp.setState(on);
            lamp.publishCurrentState(true, context);
        }
    }

    public void checkAllPeripheralsOn(Context context) {
        // Requires exact equality: a counter above the list size does not trigger the update.
        if (counterOn == peripheralList.size()) {
            updateAllPeripherals(true, context);
        }
    }

    /**
     * Counts hidden lamps too; roomStatus then skips them, so a room with only hidden lamps reads
     * as off.
     */
    public boolean hasLamp() {
        for (Peripheral lamp : peripheralList) {
            if (lamp.getIo().equals(Peripheral.LAMP)) return true;
        }
        return false;
    }

    public boolean roomStatus() {
        if (hasLamp()) {
            for (Peripheral lamp : getPeripheralList()) {
                if (lamp.getIo().intValue() != Peripheral.LAMP) continue;
                if (lamp.getHidden()) continue;
                if (lamp.getState()) return true;
            }
        }
        return false;
    }

    public interface PeripheralsLoadedCallback {
        void onPeripheralsLoaded(List<Peripheral> peripherals);
    }

}
