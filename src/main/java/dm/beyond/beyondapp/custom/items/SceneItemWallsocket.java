/*
 * Binds an on/off socket row for one scene peripheral. It has the same header as the dimmer row
 * and a collapsible panel with consumption text and an on/off icon. Header taps open or close the
 * panel only in edit mode. Icon taps flip the peripheral state locally and record 1 or 0 as the
 * scene value; nothing is sent to the device from here. When edit mode turns false, the panel
 * closes and the scene entry is saved with its value recomputed from the state.
 */
package dm.beyond.beyondapp.custom.items;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.support.annotation.Nullable;
import android.view.View;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.models.Peripheral;
import dm.beyond.beyondapp.models.ScenePeripheral;
import dm.beyond.beyondapp.utils.Helper;
import dm.beyond.beyondapp.utils.Types;

public class SceneItemWallsocket extends SceneItem {

    private ScenePeripheral scenePeripheral;
    private  Peripheral peripheral;
    private LiveData<Boolean> editMode;
    /** The observer of the latest bind; each bind replaces the one before. */
    private Observer<Boolean> editModeObserver;

    /**
     * getPeripheral() is read at once, so a null argument throws NullPointerException.
     */
    public SceneItemWallsocket(ScenePeripheral peripheral, LiveData<Boolean> editMode) {
        this.editMode = editMode;
        this.scenePeripheral = peripheral;
        this.peripheral = peripheral.getPeripheral();
        this.type = TYPE_WALLSOCKET;
    }

    @Override
    public void onBind(ScenePeripheralsAdapter.ViewHolder holder) {
        SceneWallsocketViewHolder viewHolder = ((SceneWallsocketViewHolder) holder);
        configureHeader(viewHolder);
        configureWallsocket(viewHolder);

    }

    private void configureHeader(final SceneWallsocketViewHolder holder){

        String roomName = peripheral.getRoom().getName();

        holder.title.setText(peripheral.getName());
        holder.subtitle.setText(roomName);
        holder.headerView.setBackgroundColor(getBackgroundColor());

        int res = getImageResource(holder.itemView.getContext());
        holder.leftIcon.setImageResource(res);

    }

    /**
     * Room type is upper-cased to match a Types constant; unmatched names fall back to GENERIC and
     * a null type throws.
     */
    private int getBackgroundColor(){

        String roomType = peripheral.getRoom().getType();

        Types type;

        try {
            type = Types.valueOf(roomType.toUpperCase());
        } catch (IllegalArgumentException e) {
            type = Types.GENERIC;
        }

        return type.getColor();

    }

    private int getImageResource(Context context){

        return Helper.getPeripheralsLeftIconResourceId(
                context.getResources(),
                peripheral.getIconType(),
                context
        );
    }

    private void configureWallsocket(final SceneWallsocketViewHolder holder){

        final LifecycleOwner context = ((LifecycleOwner) holder.itemView.getContext());

        if (editModeObserver != null) editMode.removeObserver(editModeObserver);
        editModeObserver = new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean value) {

                if(value == null) return;

                // Leaving edit mode hides the panel and saves.
                if(!value){
                    // Close the view when leaving edit mode
                    holder.wallsocketView.setVisibility(View.GONE);
                    // Because LiveData delivers its current value on observe, binding while edit
                    // mode is false also triggers a save.
                    saveSceneConfig();
                }

                // The row view accepts clicks only in edit mode; the header listener is set
                // regardless.
                holder.itemView.setClickable(value);
            }
        };
        editMode.observe(context, editModeObserver);

        holder.headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null edit-mode value throws NullPointerException when unboxed.
                boolean editMode = SceneItemWallsocket.this.editMode.getValue();

                if(!editMode){
                    holder.wallsocketView.setVisibility(View.GONE);
                    return;
                }

                int visibility = holder.wallsocketView.getVisibility();
                holder.wallsocketView.setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });

        // Same power text as the dimmer row: prefix plus consumption to two decimals in the
        // default locale, or the fixed "00,00".
        StringBuilder percentage = new StringBuilder("R$ ");

        if(peripheral.getConsumption() != null) {
            percentage.append(String.format("%.2f", peripheral.getConsumption()));
        } else {
            percentage.append("00,00");
        }

        // Only the exact string "day" picks the daily label.
        String label = peripheral.getPriceType().equals("day") ?
                holder.itemView.getContext().getString(R.string.day_consumption_peripheral) :
                holder.itemView.getContext().getString(R.string.month_consumption_peripheral);

        holder.consumption.setText(label);
        holder.power.setText(percentage.toString());

        // When off, the aura is GONE and takes no space, unlike the dimmer row's INVISIBLE.
        holder.aura.setVisibility(peripheral.getState() ? View.VISIBLE : View.GONE);

        holder.leftIcon.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){

                // The state must be non-null, since it is unboxed below.
                Boolean currentValue = peripheral.getState();

                peripheral.setState(!currentValue);

                // 1 stands for on and 0 for off, e.g. a socket that was off is set on and records
                // 1.
                scenePeripheral.setPeripheralValue(!currentValue ? 1 : 0);

                holder.aura.setVisibility(peripheral.getState() ? View.VISIBLE : View.GONE);

            }
        });

    }

    /**
     * The value is recomputed from the state before saving, so the saved value matches the state
     * at that moment.
     */
    private void saveSceneConfig(){

        scenePeripheral.setPeripheral(peripheral);
        scenePeripheral.setPeripheralValue(peripheral.getState() ? 1 : 0);

        scenePeripheral.saveInBackground();

    }
}
