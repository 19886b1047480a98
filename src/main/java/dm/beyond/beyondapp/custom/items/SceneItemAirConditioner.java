/*
 * Binds one air conditioner entry of a scene to its view holder and lets the user set power, mode
 * and temperature, sending each change as an IR code through the peripheral. onBind first fills
 * the header (name, room, room-type colour, icon), then wires the panel. Mode and temperature taps
 * change the Peripheral object itself and look up codes by string key in its air conditioner
 * command map. An observer on the shared edit-mode LiveData collapses the panel when editing ends
 * and calls saveSceneConfig, which copies that mutated state into the ScenePeripheral and saves
 * it.
 */
package dm.beyond.beyondapp.custom.items;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.models.IRCommand;
import dm.beyond.beyondapp.models.Peripheral;
import dm.beyond.beyondapp.models.ScenePeripheral;
import dm.beyond.beyondapp.utils.Helper;
import dm.beyond.beyondapp.utils.Types;

public class SceneItemAirConditioner extends SceneItem {

    private LiveData<Boolean> editMode;
    /** The observer of the latest bind; each bind replaces the one before. */
    private Observer<Boolean> editModeObserver;
    /**
     * The scene's stored record for this peripheral. Only saveSceneConfig writes to it.
     */
    private ScenePeripheral config;
    /**
     * Taken from config at construction. Taps change mode and temperature on this object, and
     * saveSceneConfig writes it back into config.
     */
    private Peripheral peripheral;

    public SceneItemAirConditioner(ScenePeripheral peripheral, LiveData<Boolean> editMode) {
        this.type = TYPE_AIR_CONDITIONER;
        this.config = peripheral;
        this.peripheral = peripheral.getPeripheral();
        this.editMode = editMode;
    }

    @Override
    public void onBind(ScenePeripheralsAdapter.ViewHolder h) {

        // The adapter must have created a SceneAirConditionerViewHolder for this item; otherwise
        // the cast throws.
        SceneAirConditionerViewHolder holder = (SceneAirConditionerViewHolder) h;

        bindHeader(holder);
        bindLayout(holder);
    }

    /**
     * The room type is upper-cased and looked up with Types.valueOf. Any name without a matching
     * constant falls back to GENERIC instead of throwing.
     */
    private int getBackgroundColor() {
        String placeType = this.peripheral.getRoom().getType();

        Types type;

        try {
            type = Types.valueOf(placeType.toUpperCase());

        } catch (IllegalArgumentException e) {

            type = Types.GENERIC;
        }

        return type.getColor();
    }

    /**
     * Helper resolves the peripheral's icon type name to a drawable id against the context's
     * resources.
     */
    private int getImageResource(Context ctx) {
        Resources resources = ctx.getResources();

        String iconName = peripheral.getIconType();

        return Helper.getPeripheralsLeftIconResourceId(resources, iconName, ctx);
    }


    private void bindHeader(final SceneAirConditionerViewHolder holder) {

        String place = this.peripheral.getRoom().getName();

        holder.title.setText(this.peripheral.getName());
        holder.subtitle.setText(place);

        holder.headerView.setBackgroundColor(getBackgroundColor());

        int imageResource = getImageResource(holder.itemView.getContext());

        holder.leftIcon.setImageResource(imageResource);

    }

    private void bindLayout(final SceneAirConditionerViewHolder holder) {

        // The item view's context must be a LifecycleOwner, otherwise the cast fails. The observer
        // is removed when that owner is destroyed, or by the next bind, which adds its own.
        if (editModeObserver != null) editMode.removeObserver(editModeObserver);
        editModeObserver = new Observer<Boolean>() {

            @Override
            public void onChanged(@Nullable Boolean value) {

                // A null value is ignored, so nothing is hidden or saved until edit mode holds a
                // real value.
                if(value == null) {
                    return;
                }
                // Every false value collapses the panel and saves. That includes the current value
                // LiveData delivers when this observer is registered while its owner is active.
                if(!value) {
                    holder.airConditionerView.setVisibility(View.GONE);
                    saveSceneConfig();
                }

                // The row accepts clicks only while editing.
                holder.itemView.setClickable(value);
            }

        };
        editMode.observe((LifecycleOwner) holder.itemView.getContext(), editModeObserver);


        // Marks the on button active and the off button inactive, then sends the ON code and the
        // command of the current mode if the peripheral defines them.
        holder.onButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {

                // The on and off images switch before any code is sent, even when the map has no
                // ON entry.
                holder.onButton.setImageResource(R.drawable.ac_on_ativo);
                holder.offButton.setImageResource(R.drawable.ac_off_inativo);

                HashMap<String, IRCommand> commands = peripheral.getAirConditionerCommands();

                IRCommand onCommand = commands.get("ON");

                if (onCommand != null) {
                    peripheral.publishOnIrPeripheral(onCommand.getCode(), view.getContext());
                }


                // mode 1 is fan, mode 3 is dry
                String key = peripheral.getMode().equals(Peripheral.FAN_2) ? "FAN" : "DRY";
                // FAN_2 gives "FAN" and DRY keeps "DRY". Any other mode replaces the key with
                // temperature and mode name, e.g. 24 with mode name M gives "24_M", the same
                // format that changeTemperature and onModeListener use.
                if (!peripheral.getMode().equals(Peripheral.FAN_2) && !peripheral.getMode().equals(Peripheral.DRY)) {

                    key = peripheral.getTemperature().toString() + "_" + peripheral.getModeAsString();

                }

                // Then the command of the current mode and temperature.
                IRCommand modeCommand = commands.get(key);
                // If the key is missing, nothing more is sent; only the ON code, if any, has gone
                // out.
                if (modeCommand != null) {
                    String code = modeCommand.getCode();

                    peripheral.publishOnIrPeripheral(code, view.getContext());
                }
            }
        });


        // Off marks the off image active and sends only the OFF code; the peripheral's mode and
        // temperature stay unchanged.
        holder.offButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                holder.onButton.setImageResource(R.drawable.ac_on_inativo);
                holder.offButton.setImageResource(R.drawable.ac_off_ativo);



                HashMap<String, IRCommand> commands = peripheral.getAirConditionerCommands();

                IRCommand offCommand = commands.get("OFF");

                if (offCommand != null) {
                    String code = offCommand.getCode();

                    peripheral.publishOnIrPeripheral(code, view.getContext());
                }


            }
        });



        holder.headerView.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View view) {

                int visibility;

                // Outside edit mode a tap keeps the panel collapsed. Inside edit mode each tap
                // toggles it, e.g. GONE becomes VISIBLE and VISIBLE becomes GONE.
                if (editMode == null) {
                    holder.airConditionerView.setVisibility(View.GONE);
                    return;
                }

                if (!editMode.getValue()) {
                    holder.airConditionerView.setVisibility(View.GONE);
                    return;
                }

                if (holder.airConditionerView.getVisibility() == View.VISIBLE) {
                    visibility = View.GONE;
                } else {
                    visibility = View.VISIBLE;
                }
                holder.airConditionerView.setVisibility(visibility);
            }
        });

        // Up passes sub as false, so the temperature rises by one; down passes true.
        holder.upButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                changeTemperature(holder.temperature, false);
            }
        });


        holder.downButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                changeTemperature(holder.temperature, true);
            }
        });

        // Right steps the mode forward and left steps it back.
        holder.rightMode.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                onModeListener(holder, true);
            }
        });


        holder.leftMode.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                onModeListener(holder, false);
            }
        });

        // The labels come from the peripheral's current state, so a rebind shows values changed by
        // earlier taps. Here the mode label is the raw mode name, while onModeListener sets a
        // string resource.
        String temperature = peripheral.getTemperature() + "°C";
        holder.temperature.setText(temperature);

        holder.mode.setText(peripheral.getModeAsString());
    }


    /**
     * Steps the mode forward (right) or back (left), updates the label and sends the matching IR
     * code.
     */
    private void onModeListener(final SceneAirConditionerViewHolder holder, boolean right){

        // setNextMode and setPreviousMode change the peripheral in place, and the rest of the
        // method reads the new mode back from it.
        if(right){
            peripheral.setNextMode();
        } else {
            peripheral.setPreviousMode();
        }

        Context context = holder.itemView.getContext();

        Number acPeripheralMode = peripheral.getMode();
        Number temperature = peripheral.getTemperature();
        String peripheralMode = peripheral.getModeAsString();
        String newModeString = peripheralMode.toLowerCase();

        Resources resources = context.getResources();
        // The label is the string resource found by the lower-cased mode name.
        int stringId = Helper.getAcPeripheralModeStringId(resources, newModeString, context);
        holder.mode.setText(stringId);

        // mode 1 is fan, mode 3 is dry: no temperature control
        if (acPeripheralMode.intValue() == Peripheral.FAN_2 || acPeripheralMode.intValue() == Peripheral.DRY) {

            // FAN_2 and DRY disable the temperature buttons and dim the buttons and label to half
            // opacity. Any other mode restores them, so switching back re-enables temperature
            // control.
            holder.upButton.setClickable(false);
            holder.downButton.setClickable(false);
            holder.downButton.setAlpha(0.5f);
            holder.upButton.setAlpha(0.5f);
            holder.temperature.setAlpha(0.5f);


        } else {

            holder.upButton.setClickable(true);
            holder.downButton.setClickable(true);
            holder.downButton.setAlpha(1f);
            holder.upButton.setAlpha(1f);
            holder.temperature.setAlpha(1f);
        }


        String commandKey;

        // This uses the same key scheme as the on button, e.g. mode name M at 22 degrees looks up
        // "22_M".
        if (acPeripheralMode.intValue() == Peripheral.FAN_2){
            commandKey = "FAN";
        } else if (acPeripheralMode.intValue() == Peripheral.DRY){
            commandKey = "DRY";
        } else {
            commandKey = temperature.toString() + "_" +  peripheralMode ;
        }
        IRCommand command = peripheral.getAirConditionerCommands().get(commandKey);

        if(command == null){
            Log.i("AC2.0", "Command is null");
        } else {
            Log.i("AC2.0", "Command: " + command.getCode());
            // Clearing the off flag before sending makes saveSceneConfig record peripheralValue 1.
            peripheral.setIsOffCommand(false);

            peripheral.publishOnIrPeripheral(command.getCode(), context);
        }
    }



    /**
     * Moves the peripheral's temperature one step within 16 to 30 and sends the code for the new
     * temperature in the current mode. sub true lowers it.
     */
    private void changeTemperature(final TextView temperature, boolean sub) {

        Number acPeripheralTemperature = peripheral.getTemperature();

        // At a limit the tap does nothing: 16 with sub, or 30 without sub, returns before any
        // change, so 30 plus one stays 30.
        if ((acPeripheralTemperature.intValue() == 16 && sub) ||
                (acPeripheralTemperature.intValue() == 30 && !sub)) {
            return;
        }

        Integer newTemp;

        if (sub) {
            newTemp = acPeripheralTemperature.intValue() - 1;

        } else {
            newTemp = acPeripheralTemperature.intValue() + 1;
        }

        String newTempString = newTemp + "°C";

        // The peripheral and the label are updated even when no command exists for the new key.
        peripheral.setTemperature(newTemp);
        temperature.setText(newTempString);

        // For example, lowering 22 with mode name M gives 21 and key "21_M".
        String key = newTemp + "_" + peripheral.getModeAsString();

        IRCommand command = peripheral.getAirConditionerCommands().get(key);


        if (command == null) {
            Log.i("AC2.0", "Command is null");
        } else {
            Log.i("AC2.0", "Command: " + command.getCode());
            peripheral.setIsOffCommand(false);
            peripheral.publishOnIrPeripheral(command.getCode(), temperature.getContext());
        }
    }

    /**
     * Copies the peripheral's power, mode, temperature and command into config, then saves it in
     * the background. Only the edit-mode observer calls it; the button handlers do not.
     */
    private void saveSceneConfig(){

        this.config.setPeripheral(this.peripheral);
        this.config.setCommand(this.peripheral.getAcCommand());

        this.config.setTemperature(peripheral.getTemperature());
        this.config.setMode(peripheral.getMode());
        this.config.setAcPower(peripheral.getAcPowerOn());
        this.config.setAcStatus(peripheral.getAcCommand());
        // The scene loader reads peripheralValue 0 as "power off" (PeripheralStructurePopulator).
        this.config.setPeripheralValue(peripheral.isOffCommand() ? 0 : 1);


        this.config.saveInBackground();

    }
}
