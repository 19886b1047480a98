/*
 * Binds a dimmer row for one scene peripheral. The row has a header with name, room, room-type
 * colour and icon, and a collapsible panel with consumption text, a seek bar and an on/off icon.
 * Header taps open or close the panel only while the shared edit-mode LiveData is true. When that
 * value turns false, the observer closes the panel and saves the ScenePeripheral in the
 * background. Seek bar and icon actions go to the device through the Peripheral and are also
 * recorded as the scene value, so the later save stores the last setting.
 */
package dm.beyond.beyondapp.custom.items;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.SeekBar;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.models.Peripheral;
import dm.beyond.beyondapp.models.ScenePeripheral;
import dm.beyond.beyondapp.utils.Helper;
import dm.beyond.beyondapp.utils.Types;

public class SceneItemLamp extends SceneItem {

    /**
     * Holds the value saved for this scene; peripheral below is the device it wraps, and
     * saveSceneConfig writes it back before saving.
     */
    private ScenePeripheral scenePeripheral;
    private Peripheral peripheral;
    private LiveData<Boolean> editMode;
    /** The observer of the latest bind; each bind replaces the one before. */
    private Observer<Boolean> editModeObserver;

    /**
     * getPeripheral() is read at once, so a null argument throws NullPointerException here.
     */
    public SceneItemLamp(ScenePeripheral peripheral, LiveData<Boolean> editMode) {
        this.scenePeripheral = peripheral;
        this.editMode = editMode;
        this.peripheral = peripheral.getPeripheral();
        this.type = TYPE_DIMMER;
    }

    @Override
    public void onBind(ScenePeripheralsAdapter.ViewHolder holder) {
        SceneLampViewHolder viewHolder = ((SceneLampViewHolder) holder);
        configureHeader(viewHolder);
        configureLamp(viewHolder);

    }

    private void configureHeader(final SceneLampViewHolder holder){

        String roomName = peripheral.getRoom().getName();

        holder.title.setText(peripheral.getName());
        holder.subtitle.setText(roomName);
        holder.headerView.setBackgroundColor(getBackgroundColor());

        int res = getImageResource(holder.itemView.getContext());
        holder.leftIcon.setImageResource(res);

    }

    /**
     * Upper-cases the room's type string to match a Types constant, e.g. "generic" gives GENERIC.
     * A name with no matching constant also falls back to GENERIC, while a null type string throws
     * from toUpperCase, which is not caught.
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

    /**
     * The icon id comes from Helper, based on the peripheral's icon type.
     */
    private int getImageResource(Context context){

        return Helper.getPeripheralsLeftIconResourceId(
                context.getResources(),
                peripheral.getIconType(),
                context
        );
    }

    private void configureLamp(final SceneLampViewHolder holder){

        final LifecycleOwner context = ((LifecycleOwner) holder.itemView.getContext());

        if (editModeObserver != null) editMode.removeObserver(editModeObserver);
        editModeObserver = new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean value) {

                if(value == null) return;

                // Leaving edit mode collapses the dimmer panel and persists the scene.
                if(!value){
                    // Close the view when leaving edit mode
                    holder.lampView.setVisibility(View.GONE);
                    // LiveData hands its current value to a new observer, so binding this row
                    // while edit mode is already false also saves once.
                    saveSceneConfig();
                }

                // The whole row view is clickable only in edit mode; the header keeps its own
                // listener either way.
                holder.itemView.setClickable(value);
            }
        };
        editMode.observe(context, editModeObserver);

        holder.headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unboxing needs edit mode to hold a value; a null value throws
                // NullPointerException.
                boolean editMode = SceneItemLamp.this.editMode.getValue();

                // Outside edit mode a header tap only makes sure the panel is closed.
                if(!editMode) {
                    holder.lampView.setVisibility(View.GONE);
                    return;
                }

                int visibility = holder.lampView.getVisibility();

                // VISIBLE becomes GONE; GONE or INVISIBLE becomes VISIBLE.
                holder.lampView.setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);

            }
        });

        // Power text is the prefix followed by the consumption with two decimals in the default
        // locale, e.g. 3.456 gives "3.46" or "3,46". With no consumption the fixed text "00,00" is
        // appended instead.
        StringBuilder percentage = new StringBuilder("R$ ");

        if(peripheral.getConsumption() != null) {
            percentage.append(String.format("%.2f", peripheral.getConsumption()));
        } else {
            percentage.append("00,00");
        }

        // Only the exact string "day" selects the daily label; any other value selects the monthly
        // one.
        String label = peripheral.getPriceType().equals("day") ?
                holder.itemView.getContext().getString(R.string.day_consumption_peripheral) :
                holder.itemView.getContext().getString(R.string.month_consumption_peripheral);

        holder.consumption.setText(label);
        holder.power.setText(percentage.toString());

        // A non-null stored value must be an Integer, because of the cast below; any other Number
        // type throws ClassCastException.
        Number lastValue = scenePeripheral.getPeripheralValue();

        // A recycled holder's bar still has the listener of the row it showed before.
        holder.dimmer.setOnSeekBarChangeListener(null);
        if(lastValue != null){
            holder.dimmer.setProgress(((Integer) lastValue).intValue());
        }

        holder.dimmer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
                // This publishes on every progress change, programmatic ones included. The
                // setProgress above runs before it is set, so binding a row sends nothing.
                peripheral.publishOnPeripheral(String.valueOf(progress), seekBar.getContext());
                peripheral.setDimmer(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar){ }

            // On release the final progress is published again and stored both on the peripheral
            // and as the scene value. Then 0 switches the device off and 100 switches it on
            // through changeState. A value in between, e.g. 40, only marks the state true locally.
            // The aura then follows the state.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar){
                peripheral.publishOnPeripheral(String.valueOf(seekBar.getProgress()), seekBar.getContext());
                peripheral.setDimmer(seekBar.getProgress());
                scenePeripheral.setPeripheralValue(seekBar.getProgress());
                if(seekBar.getProgress() == 0){
                    peripheral.changeState(false, seekBar.getContext());
                } else if (seekBar.getProgress() == 100){
                    peripheral.changeState(true, seekBar.getContext());
                } else{
                    peripheral.setState(true);
                }
                holder.aura.setVisibility(peripheral.getState() ? View.VISIBLE : View.INVISIBLE);
            }
        });

        holder.aura.setVisibility(peripheral.getState() ? View.VISIBLE : View.INVISIBLE);

        holder.leftIcon.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){

                // The state is unboxed by the negations below, so it must not be null.
                Boolean currentValue = peripheral.getState();

                peripheral.setState(!currentValue);
                peripheral.changeState(!currentValue, view.getContext());
                // Example: a lamp that was on becomes off, records 0 and hides the aura; one that
                // was off becomes on and records 100.
                scenePeripheral.setPeripheralValue(!currentValue ? 100 : 0);
                holder.aura.setVisibility(currentValue ? View.INVISIBLE : View.VISIBLE);

            }
        });

    }

    /**
     * Copies the current peripheral into the scene entry and saves it in the background; the value
     * saved is the last one recorded by the seek bar or icon.
     */
    private void saveSceneConfig(){

        scenePeripheral.setPeripheral(peripheral);

        scenePeripheral.saveInBackground();

    }
}
