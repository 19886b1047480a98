/*
 * Holds app-wide in-memory state for the selected place as a lazily created singleton. This state
 * includes lists of peripherals, rooms, scenes, scheduled scenes, macros and custom controls, plus
 * the place id and name. The fields are public and are filled by other code, so any list may be
 * null until it is loaded; the lookups treat a null list as empty. The static finders scan the
 * lists linearly by objectId. The filter methods build new lists and leave the stored ones
 * unchanged.
 */
package dm.beyond.beyondapp.models;

import android.support.annotation.Nullable;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class PeripheralStructure {
    private static PeripheralStructure instance = null;
    public List<Peripheral> peripheralList;
    public List<Room> roomList;
    public List<Scene> sceneList;
    public List<ScheduledScene> scheduledScenes;
    public List<Macro> macros;
    public List<ScenePeripheral> scenePeripheralList;
    public List<IRPeripheral> customIRControls;
    public List<IRPeripheral> customRFControls;
    public Float priceMultiplier;
    public List<BaseAdapter> adapters;
    public String placeId;
    public String placeName;
    public boolean loadingFlag;

    /**
     * Lists the IR peripheral types allowed in macros. RF peripherals pass regardless of type, as
     * long as the type is non-null.
     */
    private ArrayList<String> availableMacro = new ArrayList<String>() {{
        add("TV");
        add("Custom");
        add("AV Receiver");
        add("Disc Player");
        add("Media Streamer");
        add("Projector");
        add("Set Top Box");
    }};

    protected PeripheralStructure() {
    }

    public static PeripheralStructure getInstance() {
        // Creation has no locking, so a first call from two threads at once could create two
        // instances.
        if (instance == null) instance = new PeripheralStructure();
        return instance;
    }

    /**
     * Traced cases: an IR peripheral of type "TV" is kept. A non-RF type "Fan" is dropped, but an
     * RF "Fan" is kept. A null type is dropped even when the peripheral is RF, because that check
     * comes before the RF check.
     */
    public List<Peripheral> getMacroAvailablePeripherals() {
        List<Peripheral> peripheralList = getInstance().peripheralList;
        List<Peripheral> availableList = new ArrayList<>();
        if (peripheralList == null) return new ArrayList<>();
        for (Peripheral peripheral : peripheralList) {
            // getIo must be non-null for every listed peripheral, because intValue is called on
            // it.
            int io = peripheral.getIo().intValue();
            if (io != Peripheral.IR && io != Peripheral.CURTAIN)  continue;
            if (peripheral.getIrPeripheral() == null) continue;

            String peripheralType = peripheral.getIrPeripheral().getType();
            boolean isRf = peripheral.getIrPeripheral().getRf();
            if (peripheralType == null) continue;
            if (!availableMacro.contains(peripheralType) && !isRf) continue;
            availableList.add(peripheral);
        }
        return availableList;
    }

    @Nullable
    public static ScheduledScene findScheduledSceneByObjectId(String objectId) {
        List<ScheduledScene> scheduledScenes = getInstance().scheduledScenes;
        if (scheduledScenes == null) return null;
        for (ScheduledScene scheduledScene : scheduledScenes) {
            // Each listed object must have an objectId, because equals is called on it. A null
            // argument simply matches nothing.
            if (scheduledScene.getObjectId().equals(objectId)) return scheduledScene;
        }
        return null;
    }

    @Nullable
    public static Scene findSceneByObjectId(String objectId) {
        List<Scene> sceneList = getInstance().sceneList;
        if (sceneList == null) return null;
        for (Scene scene : sceneList) {
            if (scene.getObjectId().equals(objectId)) return scene;
        }
        return null;
    }

    @Nullable
    public static Peripheral findPeripheralByObjectId(String objectId) {
        List<Peripheral> peripheralList = getInstance().peripheralList;
        if (peripheralList == null) return null;
        for (Peripheral peripheral : peripheralList) {
            if (peripheral.getObjectId().equals(objectId)) return peripheral;
        }
        return null;
    }

    @Nullable
    public static Macro findMacroByObjectId(String objectId) {
        List<Macro> macros = getInstance().macros;
        if (macros == null) return null;
        for (Macro macro : macros) {
            if (macro.getObjectId().equals(objectId)) return macro;
        }
        return null;
    }

    /**
     * This finder is an instance method, unlike the others. indexOf scans the list a second time
     * and returns the first element equal to the match.
     */
    public int findSceneIndexByObjectId(String objectId) {
        if (sceneList == null) return -1;
        for (Scene scene : sceneList) {
            if (scene.getObjectId().equals(objectId)) return sceneList.indexOf(scene);
        }
        return -1;
    }

    public static Room findRoomByObjectId(String objectId) {
        List<Room> roomList = getInstance().roomList;
        if (roomList == null) return null;
        for (Room room : roomList) {
            if (room.getObjectId().equals(objectId)) return room;
        }
        return null;
    }

    public List<Peripheral> getVisiblePeripherals() {
        List<Peripheral> optimisedPeripheralList = new ArrayList<>();
        List<Peripheral> peripheralList = this.peripheralList;
        if (peripheralList == null) return optimisedPeripheralList;
        for (Peripheral peripheral : peripheralList) {
            if (peripheral.getHidden()) continue;
            optimisedPeripheralList.add(peripheral);
        }
        return optimisedPeripheralList;
    }

    /**
     * Builds a new list with the added scene first, so scenes run newest first. Holders of the old
     * list do not see the change. sceneList must already be non-null, because addAll on null
     * throws.
     */
    public static void onSceneAdded(Scene scene) {
        PeripheralStructure peripheralStructure = PeripheralStructure.getInstance();
        List<Scene> allScenes = peripheralStructure.sceneList;

        List<Scene> newSceneList = new ArrayList<>();
        newSceneList.add(scene);
        newSceneList.addAll(allScenes);
        peripheralStructure.sceneList = newSceneList;
    }

    public static Place getCurrentPlace() {
        return Place.createWithoutData(Place.class, PeripheralStructure.getInstance().placeId);
    }

    /**
     * Inserts or replaces a macro. Macros without an objectId are ignored. An existing entry with
     * the same id is replaced at its position, otherwise the macro is appended. The list is
     * created if it is still null.
     */
    public static void createOrUpdateMacro(Macro macro) {
        if (macro == null) return;
        String macroObjectId = macro.getObjectId();
        if (macroObjectId == null) return;

        List<Macro> macros = PeripheralStructure.getInstance().macros;
        if (macros == null) {
            macros = new ArrayList<>();
            PeripheralStructure.getInstance().macros = macros;
        }

        Macro oldMacro = PeripheralStructure.findMacroByObjectId(macroObjectId);
        if (oldMacro == null) {
            macros.add(macro);
        } else {
            // oldMacro came from this same list, so indexOf finds it and the replacement keeps the
            // position.
            macros.set(macros.indexOf(oldMacro), macro);
        }
    }
}
