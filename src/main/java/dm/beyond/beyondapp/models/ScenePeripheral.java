/*
 * ScenePeripheral is a Parse row in the ScenePeripheralConfig class that ties one scene to either
 * a peripheral or a macro. It also stores the target values for that entry: a number used for
 * curtains and dimmers, plus IR commands, mode and temperature for air conditioners. sendAcConfig
 * publishes an entry's AC settings as two IR codes.
 */
package dm.beyond.beyondapp.models;

import android.content.Context;
import android.util.Log;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("ScenePeripheralConfig")
public class ScenePeripheral extends ParseObject {

    private final String TAG = "ScenePeripheral";

    public ScenePeripheral() {
    }

    public Peripheral getPeripheral() {
        return (Peripheral) getParseObject("peripheral");
    }

    public void setPeripheral(Peripheral peripheral) {
        put("peripheral", peripheral);
    }

    public Scene getScene() {
        return (Scene) getParseObject("scene");
    }

    public void setScene(Scene scene) {
        put("scene", scene);
    }

    /**
     * Can be used for curtain and Dimmer
     */
    public Number getPeripheralValue() {
        return getNumber("peripheralValue");
    }

    public void setPeripheralValue(Number peripheralValue) {
        put("peripheralValue", peripheralValue);
    }

    public void setMacro(Macro macro) {
        put("macro", macro);
    }

    public Macro getMacro()  {
        return (Macro) get("macro");
    }

    public void setCommand(IRCommand command) { put("command", command);}
    public IRCommand getCommand() { return (IRCommand) get("command"); }

    //========================
    // Ac attributes
    //========================

    public Number getMode() { return getNumber("mode"); }
    public void setMode(Number mode) { put("mode", mode); }

    public IRCommand getAcStatus() { return (IRCommand) get("acStatus"); }
    public void setAcStatus(IRCommand status) { put("acStatus", status); }

    public Number getTemperature() { return getNumber("temperature"); }
    public void setTemperature(Number temperature) { put("temperature", temperature); }

    //===============================================
    // delete
    //===============================================

    public void delete(Scene scene) {
        // Deletes the Scene passed in, in the background; this entry itself is not deleted.
        scene.deleteInBackground();
    }

    public static void deleteScenePeripheral(ScenePeripheral sp) {
        // Deletes the given entry in the background with no callback, so a failure is not reported
        // to the caller.
        sp.deleteInBackground();
    }

    public IRCommand getAcPower() { return (IRCommand) get("acPower"); }

    public void setAcPower(IRCommand acPowerConfig) { put("acPower", acPowerConfig); }

    /**
     * Publishes the peripheral's own power-on code first, not this entry's acPower, and then this
     * entry's acStatus code. Each missing piece ends the method, so a missing acStatus still
     * leaves the power-on code already sent.
     */
    public void sendAcConfig(Context ctx) {
        Peripheral peripheral = this.getPeripheral();

        if(peripheral==null) {
            Log.d(TAG, "Unable to retrieve peripheral");
            return;
        }

        IRCommand acPower = peripheral.getAcPowerOn();
        if(acPower==null) {
            Log.d(TAG, "Unable to retrieve acPower");
            return;
        }

        peripheral.publishOnIrPeripheral(acPower.getCode(), ctx);

        IRCommand acConfig = getAcStatus();
        if(acConfig==null) {
            Log.d(TAG, "Unable to retrieve acStatus");
            return;
        }

        peripheral.publishOnIrPeripheral(acConfig.getCode(), ctx);

    }
}
