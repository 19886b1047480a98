/*
 * Loads one place's rooms, peripherals, scenes, scene peripherals, schedules, macros and custom
 * remote controls from Parse into the shared PeripheralStructure singleton, then tells UI
 * listeners and list adapters that data changed. Every loader starts an asynchronous query whose
 * callback starts the next step. Rooms lead to peripherals, which register MQTT topics and then
 * fetch macros. Scenes lead to one ScenePeripheral query per scene, then one Peripheral query per
 * scene that copies the scene's stored values onto those peripherals, alongside a separate
 * schedule query. All state lives in the singleton's public fields, so placeId must be set before
 * any loader runs, and a listener gets a PropertyChangeEvent whose source is "RoomFragmentStart"
 * or "SceneFragmentStart" when its branch finishes or comes back empty.
 */
package dm.beyond.beyondapp.utils;

import android.app.Activity;
import android.util.Log;
import android.widget.BaseAdapter;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import dm.beyond.beyondapp.models.IRCommand;
import dm.beyond.beyondapp.models.IRPeripheral;
import dm.beyond.beyondapp.models.Macro;
import dm.beyond.beyondapp.models.Peripheral;
import dm.beyond.beyondapp.models.PeripheralStructure;
import dm.beyond.beyondapp.models.Place;
import dm.beyond.beyondapp.models.Room;
import dm.beyond.beyondapp.models.Scene;
import dm.beyond.beyondapp.models.ScenePeripheral;
import dm.beyond.beyondapp.models.ScheduledScene;
import dm.beyond.beyondapp.models.TimedCommand;
import dm.beyond.beyondapp.services.PeripheralSubscriber;
import dm.beyond.beyondapp.utils.mqtt.MqttTopicHandler;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Timer;

import static dm.beyond.beyondapp.models.PeripheralStructure.getInstance;

/**
 * Only static methods; every result is written into the PeripheralStructure instance rather than
 * returned.
 */
public class PeripheralStructurePopulator {

    /**
     * Sets loadingFlag, then hands the listener to just one branch: rooms for "RoomFragmentStart",
     * scenes for "SceneFragmentStart". Any other value loads both branches with no listener.
     * Custom controls load in every case. loadingFlag is reset only on paths that notify a
     * listener.
     */
    public static void loadDataForPlace(Activity activity, PropertyChangeListener listener, String callbackFragment){

        getInstance().loadingFlag = true;
        Log.i("beyond","loadDataForPlace with callbackFragment " + callbackFragment);
        // callbackFragment must not be null, since equals is called on it.
        if (callbackFragment.equals("RoomFragmentStart")){
            populateRooms(activity,listener);
            populateScenes(null);
        } else if (callbackFragment.equals("SceneFragmentStart")){
            populateRooms(activity,null);
            populateScenes(listener);
        } else{
            loadDataForPlace(activity);
        }
        loadIRCustomControl();
    }

    /**
     * Loads rooms and scenes with no listener; unlike the three-argument form it neither sets
     * loadingFlag nor loads custom controls.
     */
    public static void loadDataForPlace(Activity activity) {

        populateRooms(activity,null);
        populateScenes(null);
    }

    /**
     * Matches scenes by a place pointer built from placeId alone, so only the id is sent. The
     * callback replaces sceneList wholesale. Then it either notifies at once when there is nothing
     * to expand, or fans out per-scene loading and fetches schedules.
     */
    public static void populateScenes(final PropertyChangeListener sceneFragmentListener) {
        ParseObject place = ParseObject.createWithoutData("Place", getInstance().placeId);
        ParseQuery<Scene> query = ParseQuery.getQuery(Scene.class);
        query.whereEqualTo("place", place);
        query.include("Place");
        query.include("macro");
        query.findInBackground(new FindCallback<Scene>() {
            @Override
            public void done(List<Scene> sceneObjects, ParseException e) {
                if (e == null) {
                    Log.i("beyond","Scenes retrieved with size: " + sceneObjects.size());
                    getInstance().sceneList = sceneObjects;

                    // With zero scenes and no listener the else branch still runs:
                    // populateListItems loops zero times and schedules are fetched against the
                    // empty list.
                    if (sceneObjects.size() == 0 && sceneFragmentListener != null) {
                        sceneFragmentListener.propertyChange(new PropertyChangeEvent("SceneFragmentStart", "", "", ""));
                    }
                    else {
                        populateListItems(sceneFragmentListener);
                        getScheduledScenes();
                    }


                } else {
                    // On a query error sceneList keeps its previous value, and the listener is
                    // still notified so the scene screen is not left waiting.
                    if (sceneFragmentListener != null) {
                        sceneFragmentListener.propertyChange(new PropertyChangeEvent("SceneFragmentStart", "", "", ""));
                    }
                    Log.d("scene", "Error: " + e.getMessage());
                }
            }
        });

    }

    /**
     * Starts one ScenePeripheral query per scene and passes the scene's index, so each
     * asynchronous result is written back into the right scene. indexOf returns the first element
     * equal to the scene.
     */
    private static void populateListItems(PropertyChangeListener listener) {

        for (Scene scene : getInstance().sceneList) {
            Log.i("beyond","populateListItems");
            getScenePeripherals(scene, getInstance().sceneList.indexOf(scene), listener);
        }
    }

    /**
     * Fetches up to 1000 rows for the scene, sorted by name, with the scene, peripheral, command,
     * macro and AC pointers included so their getters return loaded objects. An empty result
     * notifies the listener; on a query error the callback does nothing.
     */
    private static void getScenePeripherals(Scene scene, final int position, final PropertyChangeListener listener) {

        ParseQuery<ScenePeripheral> query = ParseQuery.getQuery(ScenePeripheral.class);
        query.whereEqualTo("scene", ParseObject.createWithoutData("Scene", scene.getObjectId()));
        query.include("scene");
        query.include("peripheral");
        query.include("command");
        query.include("macro");
        query.include("acPower");
        query.include("acStatus");
        query.orderByAscending("name");
        // Raises the Parse default limit of 100 results per query.
        query.setLimit(1000);
        query.findInBackground(new FindCallback<ScenePeripheral>() {
            @Override
            public void done(List<ScenePeripheral> list, ParseException e) {

                if (e == null) {

                    if (list.size() > 0) {
                        populateListScenePeripheralItems(list, position, listener);
                    } else {

                        if (listener != null) {
                            listener.propertyChange(new PropertyChangeEvent("SceneFragmentStart", "", "", ""));
                        }
                    }
                }
            }
        });
    }

    /**
     * Filters the rows, stores them on the scene at position, relinks macros, then queries the
     * referenced peripherals. Any exception in these steps is logged and stops this scene's chain.
     */
    private static void populateListScenePeripheralItems(List<ScenePeripheral> list, int position, PropertyChangeListener listener) {

        try {
            //Ignore scenePeripherals that have neither a peripheral nor a macro
            List<ScenePeripheral> finalList = new ArrayList<>();

            for (ScenePeripheral scenePeripheral : list) {

                try{
                    // The empty branch drops rows that point at neither a peripheral nor a macro.
                    // A getter that throws IllegalStateException, which the Parse SDK raises for
                    // data that is not available, keeps the row instead of dropping it.
                    if (scenePeripheral.getPeripheral() == null && scenePeripheral.getMacro()== null){

                    }else{

                        finalList.add(scenePeripheral);
                    }
                }catch (IllegalStateException e){
                    finalList.add(scenePeripheral);
                }
            }

            // Writes into whatever sceneList holds when this callback runs, at the index captured
            // when the query started.
            getInstance().sceneList.get(position).setScenePeripheralList(finalList);
            // Runs here as well as after macros load, covering the case where macros arrived
            // before this scene's rows.
            updateSchedulesWithMacros();
            getPeripherals(getPeripheralList(finalList), position, listener);
        }catch (Exception e){

            Log.e("Scene",e.getMessage());
        }
    }

    /**
     * Runs once per scene load. Its results are matched against sceneList as it stands when the
     * callback fires; on failure the old scheduledScenes stay.
     */
    private static void getScheduledScenes() {

        ParseQuery<ScheduledScene> query = ParseQuery.getQuery(ScheduledScene.class);
        query.whereEqualTo("place", ParseObject.createWithoutData("Place", getInstance().placeId));
        query.include("scene");
        query.findInBackground(new FindCallback<ScheduledScene>() {
            @Override
            public void done(List<ScheduledScene> results, ParseException e) {
                if (e == null) {
                    getInstance().scheduledScenes = associateSchedules(results, getInstance().sceneList);
                } else {
                    Log.d("ScheduledScenes", "Error loading scheduledScenes: " + e.getMessage());
                }

            }
        });
    }
    /**
     * Keeps only schedules whose scene id matches a loaded scene and swaps in the loaded Scene
     * object, so schedules share instances with sceneList. Example: schedules for scenes A and X
     * with sceneList [A, B] returns just the A schedule, now pointing at the loaded A.
     */
    private static List<ScheduledScene> associateSchedules(List<ScheduledScene> results, List<Scene> sceneList) {
        List<ScheduledScene> scheduledScenes = new ArrayList<>();
        for (ScheduledScene scheduledScene : results) {

            // Drops schedules with no scene or an unknown one before the loop below calls
            // getScene().getObjectId().
            if (!containedIn(scheduledScene.getScene(),sceneList)){
                continue;
            }

            // The loop does not stop at a match, so two loaded scenes with the same id would add
            // the schedule twice.
            for (Scene scene : sceneList) {
                if (scene.getObjectId().equals(scheduledScene.getScene().getObjectId())) {
                    scheduledScene.setScene(scene);
                    scheduledScenes.add(scheduledScene);
                }
            }
        }

        return scheduledScenes;
    }

    /**
     * Fetches one scene's peripherals by id, sorted by name, with room, power toggle and favourite
     * slots included. A query error or a null list returns silently. An empty list notifies the
     * listener.
     */
    private static void getPeripherals(Collection<String> peripheralIds, final int scenePosition, final PropertyChangeListener listener) {

        ParseQuery<Peripheral> query = ParseQuery.getQuery(Peripheral.class);
        query.whereContainedIn("objectId", peripheralIds);
        query.orderByAscending("name");
        query.include("room");
        query.include("powerToggleFunction");
        // Each favourite slot is included on its own line, giving slots 0 to 10; this matches the
        // eleven-slot loop in loadIrFavoriteCommands.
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

            public void done(List<Peripheral> peripheralObjects, ParseException e) {
                if (e != null) {

                    return;
                }
                if (peripheralObjects == null) {

                    return;
                }
                if (peripheralObjects.size() > 0) {
                    // The fetched list replaces the scene's peripheral list, and the scene's
                    // stored values are applied to these objects next.
                    getInstance().sceneList.get(scenePosition).setPeripheralList(peripheralObjects);
                    populateScenePeripheralsValues(scenePosition, listener);
                } else {
                    if (listener != null) {
                        listener.propertyChange(new PropertyChangeEvent("SceneFragmentStart", "", "", ""));
                    }
                }
            }
        });
    }

    /**
     * Collects the ids of peripherals the rows point at. Macro-only rows are skipped, and a getter
     * exception is logged and skipped. Duplicates stay: two rows pointing at one peripheral give
     * its id twice.
     */
    private static Collection<String> getPeripheralList(List<ScenePeripheral> scenePeripheralList) {

        Collection<String> peripheralIds = new ArrayList<>();
        for (ScenePeripheral scenePeripheral : scenePeripheralList) {
            try {
                Peripheral peripheral = scenePeripheral.getPeripheral();
                if (peripheral == null) {
                    continue;
                }
                peripheralIds.add(peripheral.getObjectId());
            }catch (Exception e){
                Log.i("beyond",e.getLocalizedMessage());
            }
        }
        return peripheralIds;
    }

    /**
     * For each fetched peripheral and each row pointing at it by id, applies the scene's stored
     * state to the peripheral and then re-points the row at that fetched object. An exception in
     * one pair is logged and the loops continue.
     */
    private static void populateScenePeripheralsValues(int index, PropertyChangeListener listener) {

        List<Scene> sceneList = getInstance().sceneList;
        Log.i("beyond","Peripheral/ScenePeripheral with index: " + index + " and size: " + sceneList.size());
        if (listener == null){
            Log.i("beyond","Listener is null");
        }
        for (Peripheral peripheral : sceneList.get(index).getPeripheralList()) {
            for (ScenePeripheral scenePeripheral : sceneList.get(index).getScenePeripheralList()) {

                if (scenePeripheral.getPeripheral()==null){
                    continue;
                }
                if (peripheral.getObjectId().equals(scenePeripheral.getPeripheral().getObjectId())) {
                    try {
                        // Both indexes are looked up again with indexOf and used only to reach the
                        // same row and peripheral in their lists.
                        int scenePeripheralIndex = sceneList.get(index).getScenePeripheralList().indexOf(scenePeripheral);
                        int peripheralIndex = sceneList.get(index).getPeripheralList().indexOf(peripheral);
                        Number value = null;
                        try {
                            value = (sceneList.get(index).getScenePeripheralList().get(scenePeripheralIndex).getPeripheralValue());
                        } catch (Exception e) {
                            Log.e("beyond","Unable to get peripheral value for Scene: " + e.getLocalizedMessage());
                        }

                        // A row with no stored value counts as 0, so for example a lamp with no
                        // value is set to state 0.
                        if (value == null) {
                            value = 0;
                        }
                        // IR peripherals also get their favourite and code-set commands loaded.
                        // Equipment-type IR devices take power-off, mode and temperature from the
                        // row; other IR devices take the row's stored IRCommand. Non-IR devices
                        // take the numeric value as their state.
                        if (peripheral.getIo().intValue() == Peripheral.IR) {
                            loadIrFavoriteCommands(peripheral);
                            loadCodeSetCommands(peripheral);
                            if (peripheral.getIrDeviceType().intValue() == Peripheral.EQUIPMENT) {
                                //Ac
                                ScenePeripheral sp = sceneList.get(index).getScenePeripheralList().get(scenePeripheralIndex);
                                Number mode = sp.getMode();
                                Number temperature = sp.getTemperature();
                                if (sp.getPeripheralValue().intValue() == 0){
                                    // Command is power off
                                    peripheral.setIsOffCommand(true);
                                }else{
                                    peripheral.setIsOffCommand(false);
                                }
                                // A null mode or temperature leaves the peripheral's current
                                // setting in place.
                                if (mode != null){
                                    peripheral.setMode(mode);
                                }
                                if (temperature != null){
                                    peripheral.setTemperature(temperature);
                                }
                            }else{
                                IRCommand irCommand = sceneList.get(index).getScenePeripheralList().get(scenePeripheralIndex).getCommand();
                                sceneList.get(index).getPeripheralList().get(peripheralIndex).setIrStateOnPeripheral(irCommand);
                            }
                        } else {
                            sceneList.get(index).getPeripheralList().get(peripheralIndex).setStateOnPeripheral(value.intValue());
                        }
                        sceneList.get(index).getScenePeripheralList().get(scenePeripheralIndex).setPeripheral(sceneList.get(index).getPeripheralList().get(peripheralIndex));
                    }catch (Exception e){
                        Log.e("ScenePeirpheral",e.getMessage());
                    }
                }
            }
        }
        // Only the callback for the scene at the last index clears loadingFlag and notifies;
        // callbacks for other scenes only refresh adapters.
        if (index == getInstance().sceneList.size() - 1 && listener != null) {
            getInstance().loadingFlag= false;
            listener.propertyChange(new PropertyChangeEvent("SceneFragmentStart", "", "", ""));
        }
        updateAdapters();
    }

    /**
     * Replaces roomList with the place's rooms, then loads their peripherals. On error, and only
     * with a listener, it clears loadingFlag and sends "RoomFragmentStart"; roomList keeps its old
     * value.
     */
    public static void populateRooms(final Activity activity,final PropertyChangeListener listener) {

        ParseObject place = ParseObject.createWithoutData("Place", getInstance().placeId);
        ParseQuery<Room> query = ParseQuery.getQuery(Room.class);
        query.whereEqualTo("place", place);
        query.include("Place");
        query.findInBackground(new FindCallback<Room>() {
            public void done(List<Room> rooms, ParseException e) {
                if (e == null) {
                    getInstance().roomList = rooms;
                    populatePeripherals(activity,listener);
                } else {
                    if (listener != null) {
                        getInstance().loadingFlag = false;
                        listener.propertyChange(new PropertyChangeEvent("RoomFragmentStart", "", "", ""));
                    }
                    Log.d("room", "Error: " + e.getMessage());
                }
            }
        });

    }

    /**
     * Fetches up to 1000 peripherals in any loaded room, sorted by name, with the same includes as
     * the scene query plus irPeripheral. An empty result notifies the listener; a query error does
     * nothing.
     */
    private static void populatePeripherals(final Activity activity,final PropertyChangeListener listener) {

        ParseQuery<Peripheral> query = ParseQuery.getQuery(Peripheral.class);
        // Relies on roomList having just been set by populateRooms' callback.
        query.whereContainedIn("room", getInstance().roomList);
        query.include("room");
        query.include("powerToggleFunction");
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
        query.include("irPeripheral");
        query.orderByAscending("name");
        query.setLimit(1000);
        query.findInBackground(new FindCallback<Peripheral>() {
            public void done(List<Peripheral> peripheralObjects, ParseException e) {
                if (e == null) {

                    if (peripheralObjects.size() > 0) {

                        populateListPeripheralItems(peripheralObjects,activity,listener);
                    } else {

                        if (listener != null) {
                            getInstance().loadingFlag = false;
                            listener.propertyChange(new PropertyChangeEvent("RoomFragmentStart", "", "", ""));
                        }
                    }
                }
            }
        });
    }

    /**
     * Fills favoriteCommands with eleven entries, slot i coming from favoriteFunctions key "i", so
     * positions match the slot numbers.
     */
    private static void loadIrFavoriteCommands(Peripheral peripheral) {

        // A missing or empty favourites map leaves favoriteCommands untouched.
        if (peripheral.getFavoriteFunctions() == null || peripheral.getFavoriteFunctions().size() <= 0){
            return;
        }

        // Only io 5 or 7, and AC123-16 curtains (io 6), have favorite commands. equals(IR) is true
        // only when getIo returns an Integer, not some other Number type.
        if (!peripheral.getIo().equals(Peripheral.IR) && !peripheral.getIo().equals(Peripheral.RF) && !peripheral.getIo().equals(Peripheral.CURTAIN)){
            return;
        }

        // add(i, …) inserts at index i, so on an empty list each slot lands at its own index.
        // Example: keys "0" and "3" give [c0, blank, blank, c3, blank × 7], with blanks as empty
        // IRCommand objects.
        for (int i = 0; i < 11; i++) {
            IRCommand irc = (IRCommand) peripheral.getFavoriteFunctions().get(String.valueOf(i));

            if (irc == null){

                peripheral.getFavoriteCommands().add(i, new IRCommand());
            }
            else{
                peripheral.getFavoriteCommands().add(i, irc);
            }
        }
    }

    /**
     * Loads the current user's IRPeripherals of type "Custom" and splits them by getRf into RF and
     * IR lists. Both lists are replaced only on success, then adapters refresh.
     */
    public static void loadIRCustomControl(){

        ParseQuery<IRPeripheral> query = ParseQuery.getQuery(IRPeripheral.class);
        query.whereEqualTo("owner",ParseUser.getCurrentUser());
        query.whereEqualTo("type","Custom");
        query.findInBackground(new FindCallback<IRPeripheral>() {
            @Override
            public void done(List<IRPeripheral> list, ParseException e) {

                if (e == null)
                {
                    getInstance().customIRControls = new ArrayList<>();
                    getInstance().customRFControls = new ArrayList<>();
                    for (IRPeripheral controller: list){

                        if (controller.getRf()){

                            getInstance().customRFControls.add(controller);
                        }
                        else{

                            getInstance().customIRControls.add(controller);
                        }
                    }

                    updateAdapters();
                }
            }
        });
    }


    /**
     * Only IR or RF peripherals with a code set are loaded. Equipment devices fill the keyed AC
     * map; all others fill the flat command list.
     */
    public static void loadCodeSetCommands(final Peripheral peripheral) {

        if (!peripheral.getIo().equals(Peripheral.IR) && !peripheral.getIo().equals(Peripheral.RF)){
            return;
        }
        if (peripheral.getCodeSet() == null) {
            return;
        }

        if (peripheral.getIrDeviceType().equals(Peripheral.EQUIPMENT)){

            loadAcCodeSetCommands(peripheral);
        }else{

            loadIrCodeSetCommands(peripheral);
        }
    }

    /**
     * Fetches the code set's commands sorted by function, under the default query limit because
     * none is set. It appends only those whose objectId is not already among the favourites, so a
     * favourite is not listed twice.
     */
    private static void loadIrCodeSetCommands(final Peripheral peripheral) {

        ParseQuery<IRCommand> query = ParseQuery.getQuery(IRCommand.class);
        query.whereEqualTo("codeSet",peripheral.getCodeSet());
        query.orderByAscending("function");
        query.findInBackground(new FindCallback<IRCommand>() {
            @Override
            public void done(final List<IRCommand> list, final ParseException e) {

                if (e == null)
                {
                    Log.i("IR2.0","Loaded: " + list.size());
                    for (IRCommand command: list){

                        // Blank favourite placeholders have no objectId and never match.
                        if (!containedIn(command,peripheral.getFavoriteCommands())){

                            peripheral.getAllIrCommands().add(command);
                        }
                    }
                }
            }
        });
    }

    /**
     * Linear search by objectId. The command being tested must have an id, since equals is called
     * on it.
     */
    private static boolean containedIn(IRCommand command, List<IRCommand> commandList) {

        for (IRCommand val: commandList){

            if (command.getObjectId() .equals(val.getObjectId())){

                return true;
            }
        }

        return false;
    }

    /**
     * A null scene, or one with a null id, never matches.
     */
    private static boolean containedIn(Scene scene, List<Scene> sceneList) {

        if (scene == null) return false;

        for (Scene val: sceneList){

            String id = scene.getObjectId();
            if (id != null && id.equals(val.getObjectId())){

                return true;
            }
        }

        return false;
    }

    /**
     * Fetches up to 1000 commands and files each under a key built from function, mode and
     * temperature. Examples: "POWER ON" gives "ON"; a function starting "MODE" with mode COOL
     * gives "MODE_COOL"; mode FAN gives "FAN"; otherwise temperature 24 with mode COOL gives
     * "24_COOL". Commands are added to the existing map, never cleared first.
     */
    private static void loadAcCodeSetCommands(final Peripheral peripheral) {

        ParseQuery<IRCommand> query = ParseQuery.getQuery(IRCommand.class);
        query.whereEqualTo("codeSet",peripheral.getCodeSet());
        query.setLimit(1000);
        query.findInBackground(new FindCallback<IRCommand>() {
            @Override
            public void done(final List<IRCommand> list, final ParseException e) {

                if (e == null)
                {
                    for (IRCommand command : list) {

                        String key ;
                        if(command.getFunction().equals("POWER ON")){

                            key = "ON";
                        }else if(command.getFunction().equals("POWER OFF")){

                            key = "OFF";
                        }else if(command.getFunction().startsWith("MODE")){

                            key = "MODE" + "_" + command.getMode();
                        }else if (command.getMode().equals("FAN") || command.getMode().equals("DRY")){

                            key = command.getMode();
                        } else{

                            key = command.getTemperature() + "_" + command.getMode();
                        }

                        // Several commands share a key because they differ only in fan speed.
                        // Example: if the saved command's fan comes after the new one's in the
                        // enum, compareTo is positive and the new one replaces it.
                        if (peripheral.getAirConditionerCommands().get(key) != null){

                            //Keep one command per key, preferring the one whose fan comes earlier in IRCommand.FAN
                            IRCommand.FAN savedFan = IRCommand.FAN.valueOf(peripheral.getAirConditionerCommands().get(key).getFan());
                            IRCommand.FAN currentFan =  IRCommand.FAN.valueOf(command.getFan());

                            if (savedFan.compareTo(currentFan) > 0){

                                peripheral.getAirConditionerCommands().put(key,command);
                            }

                        }else{

                            peripheral.getAirConditionerCommands().put(key,command);
                        }

                    }
                }
            }
        });
    }

    /**
     * Keeps every peripheral except IR ones without a code set. For each kept one it loads
     * commands, resets power, computes consumption, registers its MQTT topics and links it to its
     * room. Then it stores the filtered list, starts a subscriber for the gathered topics, fetches
     * macros and notifies the listener, or refreshes adapters when there is none.
     */
    private static void populateListPeripheralItems(List<Peripheral> objectList, Activity activity, PropertyChangeListener listener) {
        // The raw list is stored first and stays in the structure until the filtered list replaces
        // it after the loop.
        getInstance().peripheralList = objectList;
        List<Peripheral> peripheralList = new ArrayList<>();
        for (Peripheral peripheral : getInstance().peripheralList) {

            if (peripheral.getIo().equals(Peripheral.IR) && peripheral.getCodeSet() == null){

                continue;
            }

            peripheralList.add(peripheral);

            loadIrFavoriteCommands(peripheral);
            loadCodeSetCommands(peripheral);
            // Power is reset to 0 before consumption is calculated.
            peripheral.setPower(0);
            peripheral.calculateConstumption();
            addPeripheralTopicToSubscribe(peripheral,activity);
            addConsummptionTopicToSubscribe(peripheral,activity);

            // Links room and peripheral both ways by objectId; set(index, room) writes back the
            // same object, so roomList still holds the same rooms.
            for (Room room : getInstance().roomList) {
                if (room.getObjectId().equals(peripheral.getRoom().getObjectId())) {
                    int index = getInstance().roomList.indexOf(room);
                    room.addPeripheral(peripheral);
                    peripheral.setRoom(room);
                    getInstance().roomList.set(index, room);
                }
            }
        }
        getInstance().peripheralList = peripheralList;

        (new PeripheralSubscriber(new Timer(),false, activity)).subscribeTopicsInBackground();

        // Macros are fetched after peripheralList holds the filtered list, so their timed commands
        // are relinked by id afterwards.
        findMacros();

        if (listener != null) {
            getInstance().loadingFlag = false;
            listener.propertyChange(new PropertyChangeEvent("RoomFragmentStart", "", "", ""));
        }
        else {
            updateAdapters();
        }
    }

    /**
     * Skips curtains with indexInSocket of 128 or more and peripherals whose io equals 8.
     * Otherwise it builds a notify topic from place id, socket address, io and index, registers
     * the broadcast, and queues the topic for the subscriber.
     */
    private static void addPeripheralTopicToSubscribe(Peripheral peripheral, Activity activity) {

        if ((peripheral.getIo().intValue() == Peripheral.CURTAIN && peripheral.getIndexInSocket().intValue()>=128) || (peripheral.getIo().equals(8))){

            return;
        }

        String topic = MqttTopicHandler.notify(peripheral.getPlace().getObjectId(),peripheral.getSocketAddress(),peripheral.getIo().toString(),peripheral.getIndexInSocket().toString());
        peripheral.registerBroadcast(topic,activity);

        peripheral.addTopicToSubscribe(topic);
    }

    /**
     * Fetches the place's macros with their commands and those commands' peripheral and command
     * pointers included. It replaces the macros list and rebuilds each macro's command list with
     * peripherals relinked by id, then relinks scene rows to the new macro objects. On error the
     * previous macros stay.
     */
    private static void findMacros(){

        ParseQuery<Macro> query = ParseQuery.getQuery(Macro.class);
        query.whereEqualTo("place",Place.createWithoutData(Place.class, getInstance().placeId));
        query.include("commands");
        query.include("commands.peripheral");
        query.include("commands.command");
        query.findInBackground(new FindCallback<Macro>() {
            @Override
            public void done(List<Macro> list, ParseException e) {

                if (e != null){
                    Log.d("Macros", "Unable to find macros");
                    return;
                }
                getInstance().macros = list;

                // Associate macros to the place peripherals
                for(Macro macro: getInstance().macros){
                    List<TimedCommand> timedCommands = new ArrayList<>();
                    for (TimedCommand timedCommand: macro.getOriginalTimedCommands()){
                        relatePeripheralToTimedCommand(timedCommand);
                        timedCommands.add(timedCommand);
                    }
                    macro.setCommands(timedCommands);
                }

                updateSchedulesWithMacros();
            }
        });
    }

    /**
     * This only updates scenes whose ScenePeripheral lists are already filled. It runs when the
     * macros load and when a scene's list loads, so either order ends on the loaded macros.
     */
    private static void updateSchedulesWithMacros() {

        // Rows whose macro id has no loaded match keep the macro object they already had.
        List<Scene> scenes = getInstance().sceneList;
        if (scenes == null)return;

        for(Scene scene: scenes){

            List<ScenePeripheral> peripherals = scene.getScenePeripheralList();
            if (peripherals == null)continue;

            for(ScenePeripheral peripheral: peripherals){
                Macro macro = peripheral.getMacro();
                if (macro == null)continue;
                Macro updatedMacro = PeripheralStructure.findMacroByObjectId(macro.getObjectId());
                if (updatedMacro == null) continue;
                peripheral.setMacro(updatedMacro);
            }
        }
    }

    /**
     * Commands with no peripheral are left as they are; otherwise the peripheral is replaced by
     * the structure's lookup result for its id.
     */
    private static void relatePeripheralToTimedCommand(TimedCommand timedCommand) {

        Peripheral p = timedCommand.getPeripheral();

        if (p == null)return;
        timedCommand.setPeripheral(PeripheralStructure.findPeripheralByObjectId(p.getObjectId()));
    }

    /**
     * Lamps and outlets get a second, consumption topic whose index is shifted from the socket
     * index. Example: a lamp at index 3 gets "35", and an outlet at index 3 gets "23".
     */
    private static void addConsummptionTopicToSubscribe(Peripheral peripheral, Activity activity) {

        if ((peripheral.getIo().equals(Peripheral.LAMP) || peripheral.getIo().equals(Peripheral.OUTLET))){

            int index = peripheral.getIndexInSocket().intValue();
            if (peripheral.getIo().equals(Peripheral.LAMP)){

                index += 32;
            } else{

                index += 20;
            }

            String topic = MqttTopicHandler.notify(peripheral.getPlace().getObjectId(),peripheral.getSocketAddress(),peripheral.getIo().toString(),Integer.valueOf(index).toString());
            peripheral.registerConsumptionBroadcast(topic,activity);
            peripheral.addTopicToSubscribe(topic);

        }
    }

    /**
     * Notifies every registered adapter; a null adapter list is ignored.
     */
    public static void updateAdapters() {

        if (getInstance().adapters != null){

            for (BaseAdapter adapter: getInstance().adapters){

                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Clears adapters, lists and placeId. Macros, scheduledScenes, custom controls and loadingFlag
     * are left as they are. placeId must be set again before the next load.
     */
    public static void cleanData(){

        getInstance().adapters = null;
        getInstance().peripheralList = null;
        getInstance().placeId = null;
        getInstance().roomList = null;
        getInstance().sceneList = null;
        getInstance().scenePeripheralList = null;
    }


}
