/*
 * Scene is a Parse-backed model whose rows hold a name, type and place. Its ScenePeripheral
 * entries and the Peripheral list derived from them live only in memory, and the caller must set
 * them. apply ignores repeated calls made close together, then walks the entries: an entry with a
 * peripheral has its stored value or AC settings published, and an entry with only a macro sends
 * that macro. updatePeripherals rebuilds the peripheral list from the entries, and
 * subscribePeripherals subscribes to each of those peripherals over MQTT, so it needs that list
 * set first.
 */
package dm.beyond.beyondapp.models;

import android.content.Context;
import android.util.Log;

import com.parse.ParseClassName;
import com.parse.ParseObject;

import dm.beyond.beyondapp.models.InterfaceModels.SceneInterface;
import dm.beyond.beyondapp.services.mqtt.MqttClientConfigurator;
import dm.beyond.beyondapp.services.mqtt.MqttInterface;
import dm.beyond.beyondapp.utils.Helper;
import dm.beyond.beyondapp.utils.IrDeviceType;
import dm.beyond.beyondapp.utils.mqtt.MqttTopicHandler;

import java.util.ArrayList;
import java.util.List;

@ParseClassName("Scene")
public class Scene extends ParseObject {


    private static final String TAG = "Scene";
    public static final String OBJECT_ID_EXTRA = "scene-object-id-extra";
    /**
     * Held in memory only and not saved to Parse; null until setPeripheralList or
     * updatePeripherals assigns it.
     */
    private List<Peripheral> peripheralList;
    /**
     * Also held in memory only; each entry points to a peripheral or a macro. While it is null,
     * the methods that read it return early or return an empty result.
     */
    private List<ScenePeripheral> scenePeripheralList;

    //debounce logic
    private long lastTimeApplied = 0;
    /**
     * Created lazily by getInterface and reused for the life of this object.
     */
    private SceneInterface sceneInterface;

    public String getName(){ return getString("name");}

    public void setName(String name) { put("name", name);}

    public Place getPlace() { return (Place) getParseObject("place");}

    public void setPlace(Place place) { put("place", place);}


    public String getType() { return getString("type"); }

    public void setType(String type) { put("type", type);}

    public void setPeripheralList(List<Peripheral> list) { peripheralList = list; }

    public List<Peripheral> getPeripheralList() { return peripheralList; }

    public void setScenePeripheralList(List<ScenePeripheral> list) {
        scenePeripheralList = list;
    }

    /**
     * When scenePeripheralList is null, the old peripheralList is kept. Otherwise it is replaced
     * with a new list of the entries' peripherals, and macro-only entries are dropped. Example:
     * entries [lamp, macro, curtain] give [lamp, curtain].
     */
    public void updatePeripherals() {
        if(scenePeripheralList==null) { return; }

        List<Peripheral> temp = new ArrayList<>();

        for(ScenePeripheral scenePeripheral: scenePeripheralList) {
            if(scenePeripheral.getPeripheral()==null) { continue; }
            temp.add(scenePeripheral.getPeripheral());
        }

        peripheralList = temp;
    }

    public List<ScenePeripheral> getScenePeripheralList() { return scenePeripheralList; }

    public List<Macro> getMacros() {
        List<Macro> res = new ArrayList<>();

        // Returns a fresh empty list rather than null, so callers can iterate without a null
        // check.
        if(scenePeripheralList == null) { return res; }

        Macro macro;
        for(ScenePeripheral scenePeripheral: scenePeripheralList) {
            macro = scenePeripheral.getMacro();
            if(macro!=null) {
                res.add(macro);
            }
        }
        return res;
    }

    /**
     * Applies the scene configuration to its peripherals and macros
     */
    public void apply(Context context) {

        long now = System.currentTimeMillis();

        // Ignore repeated selections of the same scene within a short interval
        if(now - lastTimeApplied < 2000 ){
            Log.i("beyond","This scene was selected less than 5 seconds ago");
            return;
        }

        // Only calls that are applied move the timestamp, so ignored calls do not extend the
        // window. Example: after an apply at 10000 ms, a call at 11500 is ignored (1500 < 2000)
        // and a call at 12000 runs. The window belongs to this Scene object, not to the stored
        // row.
        lastTimeApplied = now;
        applySceneConfig(context);
    }

    private void applySceneConfig(Context context) {
        if(scenePeripheralList == null) {
            return;
        }

        for(ScenePeripheral scenePeripheral: scenePeripheralList) {

            // An entry with a peripheral is handled as a peripheral even if it also holds a macro.
            if(scenePeripheral.getPeripheral() != null) {
                applyPeripheralConfig(scenePeripheral, context);
            } else if(scenePeripheral.getMacro()!=null) {
                applyMacroConfig(scenePeripheral);
            } else {
                Log.d(TAG, "Unable to apply config, both peripheral and macro are null");
            }
        }
    }

    /**
     * applyPeripheralConfig changes the state of the peripheral
     * based on the value saved in scenePeripheral config
     */
    private void applyPeripheralConfig(ScenePeripheral scenePeripheral, final Context context) {

        Peripheral peripheral = scenePeripheral.getPeripheral();
        Number io = peripheral.getIo();
        Number peripheralValue;

        // io 6: curtain
        if(io.equals(Peripheral.CURTAIN)) {
            peripheralValue = scenePeripheral.getPeripheralValue();

            // For RF curtains, the stored dry value is converted by convertDryToRf before it is
            // set. The state is then published from the peripheral.
            if(peripheral.getRf()) {
                peripheral.setCurtainState(peripheral.convertDryToRf((Integer)peripheralValue));
            } else {
                peripheral.setCurtainState((Integer)peripheralValue);
            }

            peripheral.publishCurrentState(true,context);

            return;
        }
        // io 2: dimmer
        else if(io.equals(Peripheral.LAMP)) {
            peripheralValue = scenePeripheral.getPeripheralValue();
            if(peripheralValue==null) {
                peripheralValue = 0;
            }

            // The dimmer level is published as text first and then cached on the peripheral; a
            // missing stored value is sent as 0.
            peripheral.publishOnPeripheral(peripheralValue.toString(), context);

            peripheral.setDimmer((Integer) peripheralValue);
            return;
        }
        // Note that Air conditioners will have configs specific to them
        else if(io.equals(Peripheral.IR) &&
                peripheral.getIrDeviceType().equals(IrDeviceType.ac.deviceNumber())) {

            // AC entries skip publishCurrentState and send their own power and status codes
            // instead.
            scenePeripheral.sendAcConfig(context);
            return;
        }

        // Any other io type republishes the peripheral's current state, which this scene has not
        // changed.
        peripheral.publishCurrentState(true, context);
    }

    private void applyMacroConfig(ScenePeripheral scenePeripheral) {

        Macro macro = scenePeripheral.getMacro();
        macro.sendMacro(false);
    }

    public Scene(){}

    /**
     * Needs peripheralList to be set, for example through updatePeripherals. Each peripheral is
     * subscribed on a notify topic built from its place id, socket address, io and index in the
     * socket.
     */
    public void subscribePeripherals(Context context) {
        MqttClientConfigurator mclient = MqttClientConfigurator.getInstance(context);
        MqttInterface mqtt = new MqttInterface(mclient.getClient());
        for (Peripheral p :
                peripheralList) {
            mqtt.subscribe(MqttTopicHandler.notify(
                    p.getPlace().getObjectId(),
                    p.getSocketAddress(),
                    p.getIo().toString(),
                    p.getIndexInSocket().toString()
            ));
        }
    }

    /**
     * Looks up the header image for this scene's type, passing the status text "on" or "off".
     */
    public int getHeaderResource(final Context context, boolean on) {

        String status = on? "on" : "off";

        int headerId = Helper.getHeaderResourceId(context.getResources(),
                this.getType(), context, status);

        return headerId;
    }

    public boolean containsPeripheral(Peripheral peripheral) {
        if(scenePeripheralList==null || scenePeripheralList.isEmpty()) {
            return false;
        }

        // Matches by Parse objectId, so a different instance of the same row still counts as a
        // match.
        String peripheralId = peripheral.getObjectId();
        for(ScenePeripheral sp: scenePeripheralList) {
            // macro entries have no peripheral
            if(sp.getPeripheral()==null) { continue; }
            if(sp.getPeripheral().getObjectId().equals(peripheralId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only the first call's context is passed to the SceneInterface; later calls return the cached
     * instance.
     */
    public SceneInterface getInterface(Context context) {
        if(sceneInterface==null) {
            sceneInterface = new SceneInterface(this, context);
        }
        return sceneInterface;
    }

}
