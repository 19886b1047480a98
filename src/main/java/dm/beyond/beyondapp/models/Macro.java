/*
 * Represents a Parse "Macro": a named sequence of TimedCommand steps attached to the current
 * place. A local command list is kept alongside the "commands" column, and reads prefer it once it
 * has been set. sendMacro serialises the macro with MacroParser and publishes it over MQTT. The
 * topic is built from the place id, the first step's socket address, the macro's objectId and the
 * update flag. PeripheralStructure's placeId must be set before createDefault or sendMacro runs.
 */
package dm.beyond.beyondapp.models;

import com.parse.ParseClassName;
import com.parse.ParseObject;

import dm.beyond.beyondapp.services.mqtt.MqttClientConfigurator;
import dm.beyond.beyondapp.services.mqtt.MqttInterface;
import dm.beyond.beyondapp.utils.MacroParser;
import dm.beyond.beyondapp.utils.mqtt.MqttTopicGenerator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

@ParseClassName("Macro")
public class Macro extends ParseObject{
    private static final String TAG = "Macro";

    /**
     * A local cache set only through the list setter; until setCommands or addCommand runs,
     * getCommands reads the stored column instead.
     */
    private List<TimedCommand> commands;

    public Macro() {

    }

    /**
     * The save runs in the background and is not awaited. The returned macro may therefore have no
     * objectId yet, and the sendMacro topic needs that id.
     */
    public static Macro createDefault(String name) {
        Macro macro = new Macro();
        macro.setName(name);
        macro.setPlace(Place.createWithoutData(Place.class, PeripheralStructure.getInstance().placeId));
        // This calls the private JSONArray overload, which writes the column without filling the
        // local cache.
        macro.setCommands(new JSONArray());
        macro.saveInBackground();
        return macro;
    }

    public List<TimedCommand> getCommands() {
        return commands != null ? commands : this.<TimedCommand>getList("commands");
    }

    /**
     * Reads the raw column with an unchecked cast and ignores the local cache, so it reflects what
     * was last put or fetched.
     */
    public List<TimedCommand> getOriginalTimedCommands() {
        return (List<TimedCommand>) get("commands");
    }

    public void setCommands(List<TimedCommand> commands) {
        this.commands = commands;
        put("commands", commands);
    }

    private void setCommands(JSONArray commands) {
        put("commands", commands);
    }

    public String getName() {
        return getString("name");
    }

    public void setName(String name) {
        put("name", name);
    }

    private void setPlace(Place place) {
        put("place", place);
    }

    /**
     * When no cache exists yet, the stored list is copied into a new ArrayList so that the add
     * does not change the list returned by the column. For example, two stored steps become a new
     * list of three, which becomes the cache and is saved.
     */
    public void addCommand(TimedCommand command) {
        List<TimedCommand> commandList = commands;
        if (commandList == null && getCommands() != null) commandList = new ArrayList<>(getCommands());
        if (commandList == null) commandList = new ArrayList<>();
        commandList.add(command);
        setCommands(commandList);
        saveInBackground();
    }

    public void sendMacro(boolean updateMacro) {
        String macroJson = MacroParser.parseToString(this);

        // A new MqttInterface is built on each call around the shared client from
        // MqttClientConfigurator.
        MqttInterface interf = new MqttInterface(MqttClientConfigurator.getInstance().getClient());
        interf.publish(MqttTopicGenerator.macro(PeripheralStructure.getInstance().placeId, getFirstBuic(), getObjectId(), updateMacro), macroJson);
    }

    /**
     * The first command that has a peripheral supplies the socket address used in the topic. The
     * "INVALID BUIC" string marks a macro with no usable peripheral, or whose steps were not loaded.
     */
    private String getFirstBuic() {
        List<TimedCommand> commands = getCommands();
        if (commands == null || commands.isEmpty()) return "INVALID BUIC";
        for (TimedCommand command : commands) {
            // Steps whose data has not been fetched are skipped, so none of their fields are read.
            if (!command.isDataAvailable()) continue;
            Peripheral peripheral = command.getPeripheral();
            if (peripheral == null) continue;

            return peripheral.getSocketAddress();
        }
        return "INVALID BUIC";
    }
}
