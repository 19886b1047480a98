/*
 * Wraps one Scene for the UI: it exposes the name, the type, and the background color and icon
 * derived from the type as LiveData, and builds the SceneItem rows for a scene screen. The
 * constructor fills the name and type LiveData from the scene and observes type. Every type value,
 * whether set by the constructor or by updateType, then recomputes color and icon through
 * typeObserver. updateType and deleteScene write back through Parse background calls.
 */
package dm.beyond.beyondapp.models.InterfaceModels;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Toast;

import com.parse.DeleteCallback;
import com.parse.ParseException;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.custom.items.SceneItem;
import dm.beyond.beyondapp.custom.items.SceneItemAirConditioner;
import dm.beyond.beyondapp.custom.items.SceneItemCurtain;
import dm.beyond.beyondapp.custom.items.SceneItemCustomIr;
import dm.beyond.beyondapp.custom.items.SceneItemDelete;
import dm.beyond.beyondapp.custom.items.SceneItemEdit;
import dm.beyond.beyondapp.custom.items.SceneItemLamp;
import dm.beyond.beyondapp.custom.items.SceneItemMacro;
import dm.beyond.beyondapp.custom.items.SceneItemPeripheral;
import dm.beyond.beyondapp.custom.items.SceneItemWallsocket;
import dm.beyond.beyondapp.models.Peripheral;
import dm.beyond.beyondapp.models.Scene;
import dm.beyond.beyondapp.models.ScenePeripheral;
import dm.beyond.beyondapp.utils.Helper;
import dm.beyond.beyondapp.utils.Types;

import java.util.ArrayList;
import java.util.List;

public class SceneInterface {
    private Scene scene;

    private Context context;

    private MutableLiveData<String> name;

    private MutableLiveData<String> type;

    private MutableLiveData<Integer> backgroundColor = new MutableLiveData<>();

    private MutableLiveData<Integer> iconResource = new MutableLiveData<>();

    /**
     * Holds false while a deletion runs and true once the scene delete callback has fired, even
     * after a failure; it stays null until deleteScene is first called.
     */
    private MutableLiveData<Boolean> deleteStatus = new MediatorLiveData<>();

    private View.OnClickListener managePeripheralsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };
    private View.OnClickListener manageMacrosListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };
    private View.OnClickListener deleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };

    /**
     * The context is cast to LifecycleOwner, so it must implement that interface or construction
     * throws ClassCastException. type already holds a value when it is observed, so the observer
     * receives that value once the owner starts, and color and icon get filled without any extra
     * call.
     */
    public SceneInterface(Scene scene, Context context) {
        this.scene = scene;
        this.context = context;

        name = new MutableLiveData<>();
        name.setValue(scene.getName());

        type = new MutableLiveData<>();
        type.setValue(scene.getType());

        type.observe((LifecycleOwner) context, typeObserver);
    }

    /**
     * Upper-cases the name and looks it up as a Types constant; a name with no matching constant
     * falls back to GENERIC instead of throwing. postValue lets this run off the main thread.
     * typeObserver drops null values, so typeName is never null here.
     */
    private void updateBackgroundColor(String typeName) {
        Types types;
        try {
            types = Types.valueOf(typeName.toUpperCase());
        } catch (IllegalArgumentException e) {
            types = Types.GENERIC;
        }

        int color = types.getColor();
        backgroundColor.postValue(color);
    }

    public void apply() {
        scene.apply(context);
    }

    /**
     * Resolves the Types constant the same way as updateBackgroundColor. It then asks Helper for
     * the header resource named after that constant, in its "off" state.
     */
    private void updateIconResource(String typeName) {
        Types types;
        try {
            types = Types.valueOf(typeName.toUpperCase());
        } catch (IllegalArgumentException e) {
            types = Types.GENERIC;
        }

        int headerResourceId = Helper.getHeaderResourceId(context.getResources(), types.name(), context, "off");
        iconResource.postValue(headerResourceId);
    }

    /**
     * Never returns null, so callers such as deleteScene can loop without a check. The empty list
     * is new and is not stored, so adding to it leaves the scene unchanged.
     */
    public List<ScenePeripheral> getScenePeripheralList() {
        List<ScenePeripheral> scenePeripheralList = scene.getScenePeripheralList();
        if (scenePeripheralList == null)
            scenePeripheralList = new ArrayList<>();
        return scenePeripheralList;
    }

    public List<Peripheral> getPeripheralList() {
        List<Peripheral> peripherals = new ArrayList<>();

        return peripherals;
    }

    public String getObjectId() {
        return scene.getObjectId();
    }

    public Scene getScene() {
        return scene;
    }

    public LiveData<String> getName() {
        return name;
    }

    /**
     * Prefers the LiveData value, which updateType keeps current, and falls back to the scene only
     * while that value is null.
     */
    public String getType() {
        String type = this.type.getValue();
        if (type != null)
            return type;
        return scene.getType();
    }

    /**
     * Null or empty types are ignored. The scene is updated before setValue, because setValue
     * notifies active observers at once. The single background save then stores the type and the
     * name together. setValue means this must run on the main thread.
     */
    public void updateType(String type) {
        if (type == null || type.isEmpty())
            return;
        this.scene.setType(type);
        // ChangeSceneDetailAssetFragment leaves the new name in the name LiveData; it is saved here.
        this.scene.setName(name.getValue());
        this.type.setValue(type);
        this.scene.saveInBackground();
    }

    public LiveData<Integer> getBackgroundColor() {
        return backgroundColor;
    }

    public LiveData<Integer> getIcon() {
        return iconResource;
    }

    private Observer<String> typeObserver = new Observer<String>() {
        @Override
        public void onChanged(@Nullable String s) {
            if (s == null)
                return;
            updateBackgroundColor(s);
            updateIconResource(s);
        }
    };

    /**
     * Setting false first lets observers show that a deletion is in progress. The peripheral
     * deletes start without waiting for their results, so their failures go unreported and the
     * scene delete may finish first. The callback sets true even after an error, once a toast has
     * shown it, so true means finished rather than succeeded.
     */
    public void deleteScene() {
        deleteStatus.setValue(false);
        for (ScenePeripheral peripheral : getScenePeripheralList()) {
            peripheral.deleteInBackground();
        }
        scene.deleteInBackground(new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    e.printStackTrace();
                    Toast.makeText(context, "Não foi possível deletar seu momento: "+e.toString(), Toast.LENGTH_SHORT).show();
                }
                deleteStatus.setValue(true);
            }
        });
    }

    public MutableLiveData<Boolean> getDeleteStatus() {
        return deleteStatus;
    }

    /**
     * Rows come in this order: peripherals, macros, then the two manage rows and the delete row,
     * and those last three are always present. The listener fields are read now, so calling a
     * setter after this does not reach items already built.
     */
    public List<SceneItem> getItems(LiveData<Boolean> changeViewEnabled) {
        List<SceneItem> items = new ArrayList<>();

        items.addAll(getPeripheralsItems(changeViewEnabled));
        items.addAll(getMacroItems(changeViewEnabled));

        items.add(new SceneItemEdit(R.string.manage_peripherals, managePeripheralsListener, changeViewEnabled));
        items.add(new SceneItemEdit(R.string.manage_macros, manageMacrosListener, changeViewEnabled));
        items.add(new SceneItemDelete(deleteListener, changeViewEnabled));

        return items;
    }

    /**
     * Adds one macro row for each scene peripheral that has a macro. An entry that has both a
     * peripheral and a macro therefore shows up in both lists.
     */
    private List<SceneItem> getMacroItems(LiveData<Boolean> changeViewEnabled) {
        List<SceneItem> items = new ArrayList<>();
        List<ScenePeripheral> scenePeripherals = scene.getScenePeripheralList();
        if (scenePeripherals == null)
            return items;
        for (ScenePeripheral scenePeripheral : scenePeripherals) {
            if (scenePeripheral.getMacro() == null)
                continue;
            items.add(new SceneItemMacro(scenePeripheral.getMacro(), changeViewEnabled));
        }
        return items;
    }

    /**
     * Entries with no peripheral are skipped; the rest are chosen by io code. Any io code not
     * matched falls back to a plain SceneItemPeripheral, which gets no changeViewEnabled.
     */
    private List<SceneItem> getPeripheralsItems(LiveData<Boolean> changeViewEnabled) {
        List<SceneItem> items = new ArrayList<>();

        List<ScenePeripheral> scenePeripheralList = scene.getScenePeripheralList();
        if (scenePeripheralList == null) {
            return items;
        }
        for (ScenePeripheral scenePeripheral : scenePeripheralList) {
            if (scenePeripheral.getPeripheral() == null)
                continue;
            Peripheral peripheral = scenePeripheral.getPeripheral();
            // io codes: 2 lamp, 3 wall socket, 5 IR emitter, 6 curtain
            if (peripheral.getIo() == Peripheral.LAMP) {
                items.add(new SceneItemLamp(scenePeripheral, changeViewEnabled));
            } else if (peripheral.getIo() == Peripheral.OUTLET)
                items.add(new SceneItemWallsocket(scenePeripheral, changeViewEnabled));
            else if (peripheral.getIo() == Peripheral.IR) {
                // IR device type 1 is an air conditioner
                if (peripheral.getIrDeviceType() == Peripheral.EQUIPMENT) {
                    items.add(new SceneItemAirConditioner(scenePeripheral, changeViewEnabled));
                } else {
                    items.add(new SceneItemCustomIr(scenePeripheral, changeViewEnabled));
                }
            } else if (peripheral.getIo() == Peripheral.CURTAIN)
                items.add(new SceneItemCurtain(scenePeripheral, changeViewEnabled));
            else
                items.add(new SceneItemPeripheral(peripheral));
        }

        return items;
    }

    public void setManageMacrosListener(View.OnClickListener manageMacrosListener) {
        this.manageMacrosListener = manageMacrosListener;
    }

    public void setManagePeripheralsListener(View.OnClickListener managePeripheralsListener) {
        this.managePeripheralsListener = managePeripheralsListener;
    }

    public void setDeleteSceneListener(View.OnClickListener deleteSceneListener) {
        this.deleteListener = deleteSceneListener;
    }
}
