/*
 * Models one device of a place as a Parse object: persisted settings such as name, io type, socket
 * address, code set and AC mode are read and written through Parse keys, while on/off state,
 * dimmer, curtain value, power, consumption and the loaded IR command collections live only in
 * plain fields. Commands leave through MQTT set topics built from the place id, socket address, io
 * and an index, and changeState picks the payload by io type. State coming back from the device
 * arrives as local broadcasts, which are ignored for 3 seconds after each local changeState so the
 * device's reply does not overwrite the state just set. IR command sets are fetched asynchronously
 * by code set into a favorites list, an all-commands list and an AC command map. loadAllCommands
 * excludes whatever favoriteCommands holds at that moment, and AC equipment commands depend on
 * loadAcCommands having filled the AC map.
 */
package dm.beyond.beyondapp.models;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import dm.beyond.beyondapp.services.mqtt.MqttClientConfigurator;
import dm.beyond.beyondapp.services.mqtt.MqttInterface;
import dm.beyond.beyondapp.utils.mqtt.MqttTopicHandler;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@ParseClassName("Peripheral")
public class Peripheral extends ParseObject implements Comparable<Peripheral>, Cloneable {

    /**
     * Values of priceType, set by calculateConstumption to say whether the consumption figure
     * covers a day or a month.
     */
    public final static String PRICE_DAY = "day";
    public final static String PRICE_MONTH = "month";
    private static final String TAG = "Peripheral";

    /**
     * Type codes compared against getIo() and getIrDeviceType() to choose topics, payloads and
     * query filters.
     */
    public static final int SOCKET = 0;
    public static final int EQUIPMENT = 1;
    public static final int LAMP = 2;
    public static final int OUTLET = 3;
    public static final int UI = 4;
    public static final int IR = 5;
    public static final int CURTAIN = 6;
    public static final int RF = 7;
    public static final int DOTMANAGER = 255;

    /**
     * AC mode numbers stored under "mode"; setNextMode and setPreviousMode step through them
     * numerically, so the cycle order is COOL, FAN_2, HEAT, DRY.
     */
    public static final int COOL = 0; //raffrescamento
    public static final int HEAT = 2; //riscaldamento
    public static final int FAN_2 = 1; //ventilazione
    public static final int DRY = 3;

    /**
     * Unlike the Parse-backed getters, these fields are never put() into the object, so they exist
     * only in memory.
     */
    private boolean state;
    /**
     * When true, getAcCommand returns the "OFF" command and changeState sends only that one code.
     */
    private boolean isOffCommand = false;

    private String priceType = PRICE_DAY;
    private int dimmer;
    private IRCommand irCommandState;
    /**
     * Filled by loadAcCommands with keys "ON", "OFF", "FAN", "DRY" or "<temperature>_<mode>", e.g.
     * "24_COOL".
     */
    private HashMap<String, IRCommand> airConditionerCommands = new HashMap<>();
    private HashMap<String, IRCommand> ac123Commands = new HashMap<>();
    /**
     * Raw numeric curtain value: 0, 1 or 255 for non-RF curtains, 1, 2, 4 or 8 for RF ones.
     */
    private int curtainState;
    private Number power;
    private Double consumption;

    public enum CurtainState {PAUSE, CLOSE, OPEN, PROG}

    /**
     * Each entry is notified with an empty event after every power update, so listeners must
     * re-read the getters.
     */
    public List<PropertyChangeListener> listenerList = new ArrayList<>();

    /**
     * Up to 11 slots. Outside custom code sets, a slot's index matches the function's position in
     * getDefaultFunctions; slots without a command hold a placeholder with an empty code.
     */
    public List<IRCommand> favoriteCommands = new ArrayList<>(11);
    public List<IRCommand> allIrCommands = new ArrayList<>();
    public static final String UPDATE_PERIPHERAL_CELL_FILTER = "update-peripheral-cell-filter";
    public static final String PERIPHERAL_EXTRA = "peripheral-extra";

    /**
     * Topics are only collected here; the list grows with every call and is never cleared in this
     * class.
     */
    private List<String> topicsToSubscribe = new ArrayList<>();

    public Peripheral() {
        super();
    }


    public List<IRCommand> getAllIrCommands() {
        return allIrCommands;
    }

    public void setAllIrCommands(List<IRCommand> allIrCommands) {
        this.allIrCommands = allIrCommands;
    }

    public List<IRCommand> getFavoriteCommands() {
        return favoriteCommands;
    }

    public void setFavoriteCommands(List<IRCommand> favoriteCommands) {
        this.favoriteCommands = favoriteCommands;
    }

    /**
     * Replaces the favorites list with the given list itself, not a copy. It also stores the list
     * as favoriteFunctions keyed "0", "1", …, the same key format that loadFavoriteFunctions
     * writes and setFavoriteCommands reads.
     */
    public void setAc123Commands(List<IRCommand> favoriteCommands){
        this.favoriteCommands = favoriteCommands;

        HashMap<String, IRCommand> map = new HashMap<>();
        for(int i = 0; i < favoriteCommands.size(); i++){
            map.put(String.valueOf(i), favoriteCommands.get(i));
        }
        setFavoriteFunctions(map);
    }

    /**
     * Handles state notifies: the "value" extra is parsed as an int and applied only when no local
     * change happened in the last 3 seconds.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //TODO gestire il switch sulla tipologia del dispositivo
            try {
                // A missing extra also ends up in the catch, because Integer.valueOf(null) throws
                // NumberFormatException.
                int value = Integer.valueOf(intent.getStringExtra("value"));
                if (updateFromNotifyMinTimeElapsed) {
                    // Read before setStateOnPeripheral overwrites it, so the room and cell
                    // broadcasts below fire only when on/off actually changes.
                    boolean previousValue = getState();
                    setStateOnPeripheral(value);
                    sendBroadcastToRoom(value > 0, previousValue, context);
                    sendBroadcastToCell(value > 0, previousValue, context);
                }
            } catch (NumberFormatException e) {
                Log.d("Peripheral", "Number format exception when trying to cast value received by notify: " + intent.getStringExtra("value"));
            }
        }
    };

    /**
     * Handles power notifies: the value is stored as power, consumption is recomputed from it, and
     * listeners are told to refresh.
     */
    private BroadcastReceiver consumptionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //TODO gestire il switch sulla tipologia del dispositivo
            try {
                setPower(Integer.valueOf(intent.getStringExtra("value")));
                calculateConstumption();

                if (listenerList != null) {
                    for (PropertyChangeListener listener : listenerList) {
                        listener.propertyChange(new PropertyChangeEvent(new Object(), "", "", ""));
                    }
                }
            } catch (NumberFormatException e) {
                Log.d("Peripheral", "Number format exception when trying to cast value received by power notify: " + intent.getStringExtra("value"));
            }
        }
    };

    /**
     * Only lamps report on/off changes to their room; value is true for any notified value above
     * 0.
     */
    private void sendBroadcastToRoom(boolean value, boolean previousValue, Context context) {
        if (value != previousValue && getIo().equals(LAMP)) {
            this.getRoom().onChildPeripheralNotifyArrived(value, context);
        }
    }

    /**
     * Sends this peripheral to whoever listens on UPDATE_PERIPHERAL_CELL_FILTER, again only for
     * lamps whose state changed.
     */
    private void sendBroadcastToCell(boolean value, boolean previousValue, Context context) {
        if (value != previousValue && getIo().equals(LAMP)) {
            Intent intent = new Intent(UPDATE_PERIPHERAL_CELL_FILTER);
            intent.putExtra(PERIPHERAL_EXTRA, this);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

    }

    /**
     * Together these block notify-driven updates for LOCK_NOTIFY_TIME_MILLISECONDS after each
     * changeState(boolean, Context).
     */
    private Timer updateAdapterTimer = new Timer();
    private boolean updateFromNotifyMinTimeElapsed = true;
    private final int LOCK_NOTIFY_TIME_MILLISECONDS = 3000;

    /**
     * Each call cancels the pending task and starts a new 3000 ms window, so rapid repeated
     * changes keep the lock until 3 s after the last one. A fresh Timer is needed because a
     * cancelled Timer cannot schedule again.
     */
    private void lockUpdatesByNotify() {
        updateAdapterTimer.cancel();
        updateAdapterTimer = new Timer();
        updateFromNotifyMinTimeElapsed = false;
        TimerTask updateAdapterTask = new TimerTask() {
            @Override
            public void run() {
                updateFromNotifyMinTimeElapsed = true;
            }
        };
        updateAdapterTimer.schedule(updateAdapterTask, LOCK_NOTIFY_TIME_MILLISECONDS);
    }

    /**
     * Starts state notifies for this instance; pair it with unregisterBroadcast.
     */
    public void registerBroadcast(String filter, Activity activity) {
        LocalBroadcastManager.getInstance(activity).registerReceiver(mReceiver, new IntentFilter(filter));
    }

    public void unregisterBroadcast(Activity activity) {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mReceiver);
    }

    /**
     * Starts power notifies through consumptionReceiver, which unregisterBroadcast does not
     * remove.
     */
    public void registerConsumptionBroadcast(String filter, Activity activity) {
        LocalBroadcastManager.getInstance(activity).registerReceiver(consumptionReceiver, new IntentFilter(filter));
    }

    public List<String> getTopicsToSubscribe() {
        return topicsToSubscribe;
    }

    public void addTopicToSubscribe(String topic) {
        this.topicsToSubscribe.add(topic);
    }

    public String getName() {
        return this.getString("name");
    }

    public void setName(String name) {
        put("name", name);
    }

    /**
     * Parse's getBoolean yields false when the key is absent.
     */
    public Boolean getHidden() {
        return this.getBoolean("hidden");
    }

    /**
     * Hiding a lamp also publishes "0" so it is switched off; other types only get the flag.
     * Nothing is saved here.
     */
    public void setHiddenState(Boolean hidden, Context context) {
        setHidden(hidden);
        if (hidden && getIo().intValue() == LAMP) {
            publishOnPeripheral("0", context);
        }
    }

    private void setHidden(Boolean hidden) {
        put("hidden", hidden);
    }

    public String getIconType() {
        return this.getString("iconType");
    }

    public void setIconType(String iconType) {
        put("iconType", iconType);
    }

    /**
     * Null when the key is absent; loadFavoriteFunctions and the IR branches of changeState call
     * intValue() on the result.
     */
    public Integer getIrDeviceType() {
        return this.getNumber("irDeviceType") == null ? null : this.getNumber("irDeviceType").intValue();
    }

    public void setIrDeviceType(Number irDeviceType) {
        put("irDeviceType", irDeviceType);
    }

    public Number getIndexInSocket() {
        return this.getNumber("indexInSocket");
    }

    public void setIndexInSocket(Number indexInSocket) {
        put("indexInSocket", indexInSocket);
    }

    /**
     * Null when "io" is absent; most methods below unbox this value directly.
     */
    public Integer getIo() {
        return this.getNumber("io") == null ? null : this.getNumber("io").intValue();
    }

    public void setIo(Number io) {
        put("io", io);
    }


    public Place getPlace() {
        return (Place) this.getParseObject("place");
    }

    public void setCodeSet(String codeSet) {
        put("codeSet", codeSet);
    }

    public String getCodeSet() {
        return this.getString("codeSet");
    }

    public void setPlace(Place place) {
        put("place", place);
    }

    public String getIrBrand() {
        return this.getString("irbrand");
    }

    public void setIrBrand(String irBrand) {
        put("irbrand", irBrand);
    }

    public Room getRoom() {
        return (Room) this.getParseObject("room");
    }

    public void setRoom(String roomId) {
        put("room", roomId);
    }

    public void setRoom(Room room) {
        put("room", room);
    }

    public String getSocketAddress() {
        return this.getString("socketAddress");
    }

    public void setSocketAddress(String socketAddress) {
        put("socketAddress", socketAddress);
    }

    public void setPowerToggleFunction(IRCommand powerToggleFunction) {
        put("powerToggleFunction", powerToggleFunction);
    }

    public IRCommand getPowerToggleFunction() {
        return (IRCommand) this.getParseObject("powerToggleFunction");
    }

    public boolean getState() {
        return this.state;
    }

    public void setState(boolean state) {
        this.state = state;
    }

    public void setCurtainState(int curtainState) {
        this.curtainState = curtainState;
    }

    public int getCurtainState() {
        return this.curtainState;
    }

    /**
     * Maps the mode to a "MODE_*" key, and falls back to "MODE_AUTO" when the mode is unknown or
     * its key is absent from the map.
     */
    public IRCommand getAcStatus() {
        IRCommand result;
        switch ((Integer) getMode()) {
            case Peripheral.COOL:
                result = airConditionerCommands.get("MODE_COOL");
                break;
            case Peripheral.FAN_2:
                result = airConditionerCommands.get("MODE_FAN");
                break;
            case Peripheral.HEAT:
                result = airConditionerCommands.get("MODE_HEAT");
                break;
            case Peripheral.DRY:
                result = airConditionerCommands.get("MODE_DRY");
                break;
            default:
                result = null;
                break;
        }
        if (result == null)
            result = airConditionerCommands.get("MODE_AUTO");
        return result;
    }

    public IRCommand getAcPowerOn() {
        return airConditionerCommands.get("ON");
    }

    public void setIrCommandState(IRCommand irCommandState) {
        this.irCommandState = irCommandState;
    }

    /**
     * Returns the cached command if there is one. Otherwise it caches and returns the first
     * favorite with a non-empty code. If none has a code, it returns a new empty-code command
     * without caching it, so a later favorites load can still supply one.
     */
    public IRCommand getIrCommandState() {
        if (irCommandState != null) {
            return irCommandState;
        }

        List <IRCommand> favorites = getFavoriteCommands();
        if (!favorites.isEmpty()) {
            for (IRCommand favorite : favorites) {
                if (favorite.getCode().isEmpty()) {
                    continue;
                }
                irCommandState = favorite;
                return irCommandState;
            }
        }

        IRCommand fallback = new IRCommand();
        fallback.setCode("");
        return fallback;
    }

    public Number getIrLib() {
        return this.getNumber("irlib");
    }

    public void setIrLib(Number irLib) {
        put("irlib", irLib);
    }

    public int getDimmer() {
        return this.dimmer;
    }

    public void setDimmer(int dimmer) {
        this.dimmer = dimmer;
    }

    public Number getMode() {
        return this.getNumber("mode");
    }

    public void setMode(Number mode) {
        put("mode", mode);
    }

    public Number getTemperature() {
        return this.getNumber("temperature");
    }

    public void setTemperature(Number temperature) {
        put("temperature", temperature);
    }

    public HashMap getFavoriteFunctions() {
        return (HashMap) get("favoriteFunctions");
    }

    public void setFavoriteFunctions(HashMap commandIds) {
        put("favoriteFunctions", commandIds);
    }

    public Number getPower() {
        return this.power;
    }

    public void setPower(Number power) {
        this.power = power;
    }

    public Double getConsumption() {
        return consumption;
    }

    public void setConsumption(Double consumption) {
        this.consumption = consumption;
    }

    public interface LoadFavoriteFunctionsCallback {
        void onLoadFinished(boolean completedSuccessfully);
    }

    public void setIrPeripheral(IRPeripheral irPeripheral) {
        put("irPeripheral", irPeripheral);
    }

    public IRPeripheral getIrPeripheral() {
        return (IRPeripheral) get("irPeripheral");
    }

    public void setRf(Boolean rf) {
        put("rf", rf);
    }

    public Boolean getRf() {
        return this.getBoolean("rf");
    }

    public boolean isOffCommand() {
        return isOffCommand;
    }

    public void setIsOffCommand(boolean isOffCommand) {
        this.isOffCommand = isOffCommand;
    }

    /**
     * Turns power into a cost figure. Example: 100 W and multiplier 0.25 give 0.1 × 0.25 = 0.025,
     * which is below 0.2, so it becomes 0.6 per day. At 10 W, 0.0025 × 24 = 0.06 is still below
     * 0.2, so it becomes 1.8 per month.
     */
    public void calculateConstumption() {
        double consumptionAux;

        // Power is divided by 1000 to get kilowatts.
        double PowerInKilowatt = getPower().doubleValue() / 1000;
        double price_kwh = PeripheralStructure.getInstance().priceMultiplier.floatValue(); // kilowatt hours
        consumptionAux = PowerInKilowatt * price_kwh;

        // The two checks run in sequence: the second sees the value already multiplied by 24, so a
        // very small figure ends up multiplied by 720 and labelled as monthly.
        if (consumptionAux < 0.2) {
            consumptionAux *= 24;
            priceType = PRICE_DAY;
        }
        if (consumptionAux < 0.2) {
            consumptionAux *= 30;
            priceType = PRICE_MONTH;
        }
        setConsumption(consumptionAux);
    }

    public interface DeletePeripheralCallback {
        View onDeleteFinished(boolean completedSuccessfully);
    }

    /**
     * Reports only whether the background delete succeeded; the View the callback returns is
     * ignored.
     */
    public void deletePeripheral(final DeletePeripheralCallback deletePeripheralCallback) {
        this.deleteInBackground(new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    deletePeripheralCallback.onDeleteFinished(true);
                } else {
                    deletePeripheralCallback.onDeleteFinished(false);
                }
            }
        });
    }

    /**
     * The list order defines favorite slot indices, e.g. "INPUT" is 0, "POWER ON" is 8 and "POWER
     * OFF" is 10.
     */
    private List<String> getDefaultFunctions() {
        List<String> defaultFunctions = new ArrayList<>();
        defaultFunctions.add("INPUT");
        defaultFunctions.add("UP");
        defaultFunctions.add("RETURN");
        defaultFunctions.add("LEFT");
        defaultFunctions.add("ENTER");
        defaultFunctions.add("RIGHT");
        defaultFunctions.add("VOLUME UP");
        defaultFunctions.add("DOWN");
        defaultFunctions.add("POWER ON");
        defaultFunctions.add("VOLUME DOWN");
        defaultFunctions.add("POWER OFF");
        return defaultFunctions;
    }

    /**
     * Builds the favorites for this code set in the background, then rebuilds favoriteCommands and
     * reports success or failure to the callback.
     */
    public void loadFavoriteFunctions(final LoadFavoriteFunctionsCallback peripheralCallback) {
        final List<String> favoriteFunctionsList = getDefaultFunctions();
        ParseQuery<IRCommand> irCommandQuery = ParseQuery.getQuery(IRCommand.class);
        irCommandQuery.setLimit(40000);
        irCommandQuery.whereEqualTo("codeSet", getCodeSet());
        // Device types other than EQUIPMENT, RF and IR are limited to the 11 default functions;
        // those three fetch every command in the code set.
        if (getIrDeviceType().intValue() != EQUIPMENT && getIrDeviceType().intValue() != RF && getIrDeviceType().intValue() != IR) {
            irCommandQuery.whereContainedIn("function", favoriteFunctionsList);
        }

        irCommandQuery.findInBackground(new FindCallback<IRCommand>() {
            @Override
            public void done(List<IRCommand> irCommands, ParseException e) {
                if (e == null) {
                    HashMap<String, IRCommand> favoriteFunctionsHashMap = new HashMap<String, IRCommand>();

                    if (irCommands.isEmpty()) {
                        Log.i("Peripheral", "loadFavoriteFunctions found no results");
                    } else {
                        // For "custom_" code sets, each command is keyed by its position in the
                        // result list, so slot numbers follow the query order.
                        if (getCodeSet().startsWith("custom_")) {
                            for (IRCommand command : irCommands) {
                                favoriteFunctionsHashMap.put(String.valueOf(irCommands.indexOf(command)), command);
                            }
                        } else {
                            // Otherwise each command is keyed by its function's index in the
                            // default list. If several commands share a function, the last one in
                            // the results overwrites the earlier ones.
                            for (String functionName : favoriteFunctionsList) {
                                for (IRCommand irCommand : irCommands) {
                                    if (irCommand.getFunction().equals(functionName)) {
                                        favoriteFunctionsHashMap.put(String.valueOf(favoriteFunctionsList.indexOf(functionName)), irCommand);
                                    }
                                }
                            }
                        }
                    }
                    // The map is stored even when empty, so a successful query with no results
                    // leaves every favorite slot as a placeholder.
                    setFavoriteFunctions(favoriteFunctionsHashMap);
                    setFavoriteCommands();
                    peripheralCallback.onLoadFinished(true);
                } else {
                    Log.i("Peripheral", "Error retrieving favorite functions.");
                    peripheralCallback.onLoadFinished(false);
                }
            }
        });
    }

    /**
     * Rebuilds favoriteCommands from keys "0" to "10" of favoriteFunctions, filling gaps with
     * empty-code placeholders. It does this only when io is IR or RF; other io types end up with
     * an empty list. Entries keyed 11 and above are not copied.
     */
    private void setFavoriteCommands() {
        favoriteCommands.clear();
        if (getFavoriteFunctions() != null) {
            if (getIo().equals(IR) || getIo().equals(RF)) {
                for (int i = 0; i < 11; i++) {
                    IRCommand irCommand = (IRCommand) getFavoriteFunctions().get(String.valueOf(i));
                    if (irCommand == null) {
                        irCommand = new IRCommand();
                        irCommand.setCode("");
                    }
                    getFavoriteCommands().add(i, irCommand);
                }
            }
        }
    }

    public interface LoadAllCommandsCallback {
        void onLoadFinished(boolean completedSuccessfully);
    }

    /**
     * Fetches up to 300 commands of the code set, sorted by function, and keeps those not already
     * among the favorites.
     */
    public void loadAllCommands(final LoadAllCommandsCallback loadAllCommandsCallback) {
        ParseQuery<IRCommand> irCommandQuery = ParseQuery.getQuery(IRCommand.class);
        irCommandQuery.whereEqualTo("codeSet", getCodeSet());
        irCommandQuery.orderByAscending("function");
        irCommandQuery.setLimit(300);
        irCommandQuery.findInBackground(new FindCallback<IRCommand>() {
            @Override
            public void done(List<IRCommand> irCommands, ParseException e) {
                // The list is cleared before the error check, so a failed query leaves it empty.
                allIrCommands.clear();
                if (e == null) {
                    Log.i("IR2.0", "Loaded: " + irCommands.size());
                    for (IRCommand result : irCommands) {
                        if (!containedIn(result, getFavoriteCommands())) {
                            getAllIrCommands().add(result);
                        }
                    }
                    loadAllCommandsCallback.onLoadFinished(true);
                } else {
                    Log.i("Peripheral", "Error retrieving all commands.");
                    loadAllCommandsCallback.onLoadFinished(false);
                }
            }
        });
    }

    public interface LoadAcCommandsCallback {
        void onLoadFinished(boolean completedSuccessfully);
    }

    //Load or reload the setting on the peripheral object
    public void loadAcCommands(final LoadAcCommandsCallback loadAcCommandsCallback) {
        // Key derivation, e.g. function "POWER ON" → "ON", mode "FAN" → "FAN", temperature 24 with
        // mode "COOL" → "24_COOL".
        ParseQuery<IRCommand> irCommandQuery = ParseQuery.getQuery(IRCommand.class);
        irCommandQuery.whereEqualTo("codeSet", getCodeSet());
        irCommandQuery.setLimit(300);
        irCommandQuery.findInBackground(new FindCallback<IRCommand>() {
            @Override
            public void done(List<IRCommand> irCommands, ParseException e) {
                if (e == null) {
                    // The map is cleared only on success; after a failure the previous commands
                    // stay in use.
                    airConditionerCommands.clear();
                    for (IRCommand command : irCommands) {
                        String key;
                        if (command.getFunction().equals("POWER ON")) {
                            key = "ON";
                        } else if (command.getFunction().equals("POWER OFF")) {
                            key = "OFF";
                        } else if (command.getMode().equals("FAN") || command.getMode().equals("DRY")) {
                            key = command.getMode();
                        } else {
                            key = command.getTemperature() + "_" + command.getMode();
                        }

                        // For a duplicate key, the incoming command replaces the stored one when
                        // its fan value comes earlier in IRCommand.FAN's declaration order. Enum
                        // compareTo compares ordinals, so the earliest-declared fan value is kept.
                        if (getAirConditionerCommands().get(key) != null) {
                            if (IRCommand.FAN.valueOf(airConditionerCommands.get(key).getFan()).compareTo(IRCommand.FAN.valueOf(command.getFan())) > 0) {
                                getAirConditionerCommands().put(key, command);
                            }
                        } else {
                            getAirConditionerCommands().put(key, command);
                        }
                    }

                    loadAcCommandsCallback.onLoadFinished(true);
                } else {
                    Log.i("Peripheral", "Load AC commands failed.");
                    loadAcCommandsCallback.onLoadFinished(false);
                }
            }
        });
    }

    /**
     * Matches by Parse objectId, so equal commands fetched by different queries count as the same
     * command.
     */
    private static boolean containedIn(IRCommand result, List<IRCommand> favoriteCommands) {
        for (IRCommand favoriteCommand : favoriteCommands) {
            if (result.getObjectId().equals(favoriteCommand.getObjectId())) {
                return true;
            }
        }
        return false;
    }

    public interface LoadPowerToggleFunctionCallback {
        void onLoadPowerToggleFinished(boolean completedSuccessfully);
    }

    /**
     * Loads the power toggle function object, if there is one available in the code set, into the
     * power toggle function field.
     *
     * @param peripheralCallback The callback that should be invoked after the query completes.
     */
    public void loadPowerToggleFunction(final LoadPowerToggleFunctionCallback peripheralCallback) {
        // Looks for the first command named "POWER" in the code set. When the query fails, the
        // callback gets false and powerToggleFunction stays as it was.
        ParseQuery<IRCommand> irCommandQuery = ParseQuery.getQuery(IRCommand.class);
        irCommandQuery.whereEqualTo("codeSet", getCodeSet());
        irCommandQuery.whereEqualTo("function", "POWER");
        irCommandQuery.getFirstInBackground(new GetCallback<IRCommand>() {
            @Override
            public void done(IRCommand irCommand, ParseException e) {
                if (e == null) {
                    setPowerToggleFunction(irCommand);
                    peripheralCallback.onLoadPowerToggleFinished(true);
                } else {
                    peripheralCallback.onLoadPowerToggleFinished(false);
                }
            }
        });
    }

    /**
     * AC123-16 curtains send the stored favorite code named after the state and leave curtainState
     * unchanged. Other curtains send the prefix plus the state code and record the state number,
     * when the state has a code (a non-RF curtain has none for PROG).
     */
    public void changeCurtainStatus(Peripheral.CurtainState status, Context context) {
        if (getIrBrand() != null && getIrBrand().equals("AC123-16")) {
            Log.d(TAG, "Changing status of a AC123-16 curtain " + status.name());
            publishOnPeripheral(sendAc123Curtain(status), context);
        } else {
            String curtainCommand = getCurtainCommandForState(status);
            publishOnPeripheral(curtainCommand, context);
            // The empty check avoids Integer.parseInt(""), which would throw for a non-RF PROG.
            // For RF curtains the stored value is the RF code, e.g. OPEN "02" becomes 2; for
            // non-RF, CLOSE "255" becomes 255.
            if (!curtainCommand.isEmpty()) curtainState = Integer.parseInt(convertCurtainStateToCommand(status));
        }
    }

    /**
     * Returns the code of the first favorite whose function equals the state's name, e.g. "OPEN".
     * When none matches, the empty string is published as it is.
     */
    private String sendAc123Curtain(CurtainState status) {
        if(favoriteCommands == null)
            return "";
        for(IRCommand command : favoriteCommands)
            if(command.getFunction().equals(status.name()))
                return command.getCode();

        Log.d(TAG, "No command found");
        return "";
    }

    /**
     * Gets a curtain command that should be sent over mqtt for a specific state.
     *
     * @param status The state to send the command for.
     * @return The command required to reach the specified status. If no command is mapped for the
     * given curtain state, the returned string will be empty.
     */
    public String getCurtainCommandForState(Peripheral.CurtainState status) {
        // Example: an RF Somfy curtain and OPEN give "01 " + "02" = "01 02"; a non-RF curtain and
        // CLOSE give "255".
        return convertCurtainCodesetToCommand() + convertCurtainStateToCommand(status);
    }

    /**
     * Codes differ by curtain kind: RF uses two-digit codes, while non-RF uses 1, 255 and 0, with
     * no code for PROG.
     */
    private String convertCurtainStateToCommand(CurtainState status) {
        switch (status) {
            case OPEN:
                return getRf() ? "02" : "1";
            case CLOSE:
                return getRf() ? "04" : "255";
            case PAUSE:
                return getRf() ? "01" : "0";
            case PROG:
                return getRf() ? "08" : "";
        }
        return "";
    }

    /**
     * Turns the stored numeric curtain state back into a command. A value outside the known codes
     * (such as the initial 0 or PROG's 8 of an RF curtain) yields no state and an empty command.
     */
    private String convertCurtainValueToCurtainCommand(int value) {
        CurtainState state;
        // Decodes with the scheme that matches the curtain's kind, the reverse of
        // convertCurtainStateToCommand for PAUSE, OPEN and CLOSE.
        if (getRf()) {
            state = getRfCurtainState(value);
        } else {
            state = getDryCurtainState(value);
        }
        if (state == null) return "";

        return convertCurtainCodesetToCommand() + convertCurtainStateToCommand(state);
    }

    private CurtainState getRfCurtainState(int value) {
        CurtainState state = null;
        switch (value) {
            case 1:
                state = CurtainState.PAUSE;
                break;
            case 2:
                state = CurtainState.OPEN;
                break;
            case 4:
                state = CurtainState.CLOSE;
                break;
        }
        return state;
    }

    private CurtainState getDryCurtainState(int value) {
        CurtainState state = null;
        switch (value) {
            case 0:
                state = CurtainState.PAUSE;
                break;
            case 1:
                state = CurtainState.OPEN;
                break;
            case 255:
                state = CurtainState.CLOSE;
                break;
        }
        return state;
    }

    /**
     * Only RF curtains get a brand prefix with a trailing space; non-RF curtains and unknown
     * brands get none.
     */
    private String convertCurtainCodesetToCommand() {
        if (!getRf() || getIrBrand() == null) {
            return "";
        }

        String irBrand = getIrBrand();
        if (irBrand.equals("Somfy")) {
            return "01 ";
        } else if (irBrand.equals("Dooya")) {
            return "02 ";
        } else if (irBrand.equals("Tube")) {
            return "03 ";
        } else if (irBrand.equals("AC123-16")) {
            return "04 ";
        } else if (irBrand.equals("YR2116")) {
            return "05 ";
        }
        return "";
    }

    /**
     * Notify topic for this peripheral, built from the place id, socket address, io and its own
     * index in the socket.
     */
    public String getTopic() {
        return MqttTopicHandler.notify(PeripheralStructure.getInstance().placeId, getSocketAddress(), getIo().toString(), getIndexInSocket().toString());
    }

    /**
     * IR and RF peripherals publish with the fixed index 2 instead of their own indexInSocket.
     * Each call wraps the configurator's client in a new MqttInterface.
     */
    public void publishOnPeripheral(String command, Context context) {
        String topic;
        if (getIo().intValue() == IR || getIo().intValue() == RF) {
            topic = MqttTopicHandler.set(PeripheralStructure.getInstance().placeId, getSocketAddress(), getIo().toString(), String.valueOf(2));
        } else {
            topic = MqttTopicHandler.set(PeripheralStructure.getInstance().placeId, getSocketAddress(), getIo().toString(), getIndexInSocket().toString());
        }
        Log.i("Peripheral", "Publish on peripheral " + topic + " " + command);
        new MqttInterface(MqttClientConfigurator.getInstance(context).getClient()).publish(topic, command);
    }

    /**
     * Always uses index 2, whatever the io type.
     */
    public void publishOnIrPeripheral(String payload, Context context) {
        String topic = MqttTopicHandler.set(PeripheralStructure.getInstance().placeId, getSocketAddress(),
                getIo().toString(), String.valueOf(2));

        Log.i("beyond", "Publish on peripheral " + topic + " " + payload);
        new MqttInterface(MqttClientConfigurator.getInstance(context).getClient()).publish(topic, payload);
    }

    /**
     * The lock starts first, so notifies arriving in the next 3 s cannot undo the state set here.
     * Io values without a case below, such as RF, publish nothing.
     */
    public void changeState(boolean currentState, Context context) {
        lockUpdatesByNotify();

        int io = getIo();
        switch (io) {
            case LAMP:
                Log.d(TAG, "changeState, LAMP!");
                String inverted;
                // true sends full level "100", false sends "0". Local state and dimmer are updated
                // before publishing, so the room counter changes immediately.
                if (currentState) {
                    inverted = "100";
                } else {
                    inverted = "0";
                }
                setStateOnPeripheral(Integer.valueOf(inverted));
                setDimmer(Integer.valueOf(inverted));
                changeState(inverted, context);
                break;
            case OUTLET:
                String outletInverted;
                if (currentState) {
                    outletInverted = "1";
                } else {
                    outletInverted = "0";
                }

                changeState(outletInverted, context);
                // Outlets, like lamps, update state and the room counter immediately; a notify of
                // the same state then leaves the counter alone.
                setStateOnPeripheral(Integer.valueOf(outletInverted));
                break;
            case UI:
                break;
            case CURTAIN:
                // Re-sends the command for the stored curtain value; e.g. an RF Dooya curtain at 2
                // sends "02 02". A value with no known state, like the initial 0 of an RF curtain,
                // publishes an empty string.
                String curtainCommand = convertCurtainValueToCurtainCommand(getCurtainState());
                Log.d(TAG, "changeState, CURTAIN: " + curtainCommand);
                publishOnPeripheral(curtainCommand, context);
                break;
            case IR:
                if (getIrDeviceType().intValue() == EQUIPMENT) {
                    // getAcCommand returns null only when the off flag is set and no "OFF" command
                    // is loaded; in that case nothing is sent.
                    if (getAcCommand() == null) {
                        return;
                    }

                    if (this.isOffCommand) {
                        publishOnPeripheral(getAcCommand().getCode(), context);
                    } else {

                        // When switching on, the "ON" code goes out first (if loaded), followed by
                        // the command for the current mode and temperature.
                        if (getAcPower() != null && getAcPower().getCode() != null) {
                            publishOnPeripheral(getAcPower().getCode(), context);
                        }
                        publishOnPeripheral(getAcCommand().getCode(), context);
                    }
                } else {
                    // Other IR device types send their current command, which may be an empty-code
                    // placeholder.
                    if (getIrCommandState() != null) {
                        publishOnPeripheral(getIrCommandState().getCode(), context);
                    }
                }
                break;
        }
    }

    private IRCommand getAcPower(){
        return airConditionerCommands.get("ON");
    }

    /**
     * Looks up the exact "<temperature>_<mode>" key first, then temperature + 1, then temperature
     * − 1, and otherwise returns an empty-code command. Example: HEAT at 22 tries "22_HEAT",
     * "23_HEAT", "21_HEAT". FAN and DRY use their fixed keys.
     */
    public IRCommand getAcCommand() {
        if (this.isOffCommand) {
            return airConditionerCommands.get("OFF");
        }

        String key;
        switch (getMode().intValue()) {
            case FAN_2:
                key = "FAN";
                break;
            case Peripheral.DRY:
                key = "DRY";
                break;
            default:
                key = getTemperature().toString() + "_" + getModeAsString();
                break;
        }

        // This local refers to the same map as the field.
        HashMap<String, IRCommand> airConditionerCommands = getAirConditionerCommands();
        IRCommand result = airConditionerCommands.get(key);
        if (result != null) {
            return result;
        }

        int currentTemperature = (Integer) getTemperature();

        result = airConditionerCommands.get(String.valueOf(currentTemperature + 1) + "_" + getModeAsString());
        if (result != null) {
            return result;
        }

        result = airConditionerCommands.get(String.valueOf(currentTemperature - 1) + "_" + getModeAsString());
        if (result != null) {
            return result;
        }

        IRCommand fallback = new IRCommand();
        fallback.setCode("");
        return fallback;
    }

    /**
     * true re-sends the current state and false sends its opposite; both go through changeState,
     * so the notify lock applies.
     */
    public void publishCurrentState(boolean currentState, Context context) {
        Log.d(TAG, "publishCurrentState, currentState: " + currentState);
        if (currentState) {
            changeState(getState(), context);
        } else {
            changeState(!getState(), context);
        }
    }

    /**
     * Publishes the raw payload without starting the notify lock or touching local state.
     */
    public void changeState(String newState, Context context) {
        Log.d(TAG, "changeState, value: " + newState);
        publishOnPeripheral(newState, context);
    }

    /**
     * Any positive value counts as on; the room counter changes only when the state changes.
     * Curtains store the raw value instead.
     */
    public void setStateOnPeripheral(int value) {
        if (getIo().intValue() != CURTAIN) {
            boolean previousState = getState();
            if (value > 0) {
                setState(true);
                // The room counter moves only on off→on or on→off transitions, so repeated
                // notifies of the same state do not count twice.
                if (!previousState) getRoom().incrementCounterOn();
            } else {
                setState(false);
                if (previousState) getRoom().decrementCounterOn();
            }
        } else {
            setCurtainState(value);
        }
    }

    /**
     * AC equipment does not cache a command here, because its payload comes from mode and
     * temperature through getAcCommand.
     */
    public void setIrStateOnPeripheral(IRCommand irCommandState) {
        if (getIrDeviceType().intValue() != EQUIPMENT) {
            setIrCommandState(irCommandState);
        }
    }

    /**
     * An unknown mode yields "", which getAcCommand then puts into keys such as "22_".
     */
    public String getModeAsString() {
        String modeAsString = "";

        switch ((Integer) getMode()) {
            case Peripheral.COOL:
                modeAsString = "COOL";
                break;
            case Peripheral.FAN_2:
                modeAsString = "FAN";
                break;
            case Peripheral.HEAT:
                modeAsString = "HEAT";
                break;
            case Peripheral.DRY:
                modeAsString = "DRY";
                break;
        }

        return modeAsString;
    }

    /**
     * Wraps from DRY (3) back to COOL (0); any stored value above 3 also resets to 0.
     */
    public void setNextMode() {
        if (getMode().intValue() >= 3) {
            setMode(0);
        } else {
            setMode(getMode().intValue() + 1);
        }
    }

    /**
     * Wraps from COOL (0) to DRY (3).
     */
    public void setPreviousMode() {
        if (getMode().intValue() == 0) {
            setMode(3);
        } else {
            setMode(getMode().intValue() - 1);
        }
    }

    /**
     * Reflects the last calculateConstumption run; PRICE_DAY until the first one.
     */
    public String getPriceType() {
        return priceType;
    }

    public HashMap<String, IRCommand> getAirConditionerCommands() {
        return airConditionerCommands;
    }

    /**
     * Orders peripherals alphabetically by name, with case counting as String.compareTo does.
     */
    @Override
    public int compareTo(Peripheral another) {
        return this.getName().compareTo(another.getName());
    }

    /**
     * Narrows the return type so callers get a Peripheral without casting.
     */
    @Override
    public Peripheral clone() throws CloneNotSupportedException {
        return (Peripheral) super.clone();
    }

    /**
     * Maps a non-RF curtain value to its RF equivalent: 0→1 (PAUSE), 1→2 (OPEN), 255→4 (CLOSE).
     * Any other value is returned unchanged.
     */
    public int convertDryToRf(int dryValue) {
        switch (dryValue) {
            case 0:
                dryValue = 1;
                break;
            case 1:
                dryValue = 2;
                break;
            case 255:
                dryValue = 4;
                break;
            default:
                break;
        }
        return dryValue;
    }
}
