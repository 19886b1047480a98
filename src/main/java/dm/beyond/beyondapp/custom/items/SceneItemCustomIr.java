/*
 * Binds a custom IR entry of a scene. The header shows the peripheral name, its room and the asset
 * name of its current IR command state. A grid lists the peripheral's favourite IR commands
 * followed by a final "all" tile. Tapping the header in edit mode toggles the grid. Leaving edit
 * mode collapses it and saves the peripheral and its IR command state into the ScenePeripheral.
 */
package dm.beyond.beyondapp.custom.items;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import dm.beyond.beyondapp.custom.CustomIRGridViewAdapter;
import dm.beyond.beyondapp.custom.GridViewIRItem;
import dm.beyond.beyondapp.models.IRCommand;
import dm.beyond.beyondapp.models.Peripheral;
import dm.beyond.beyondapp.models.ScenePeripheral;
import dm.beyond.beyondapp.utils.Helper;
import dm.beyond.beyondapp.utils.Types;

import java.util.ArrayList;
import java.util.List;

public class SceneItemCustomIr extends SceneItem {

    private LiveData<Boolean> editMode;
    /** The observer of the latest bind; each bind replaces the one before. */
    private Observer<Boolean> editModeObserver;
    private Peripheral peripheral;
    private ScenePeripheral config;

    public SceneItemCustomIr(ScenePeripheral peripheral, LiveData<Boolean> editMode){
        this.type = TYPE_CUSTOM;
        this.editMode = editMode;
        this.config = peripheral;
        this.peripheral = peripheral.getPeripheral();
    }

    @Override
    public void onBind(ScenePeripheralsAdapter.ViewHolder h) {

        // The adapter must supply a SceneCustomIrViewHolder; any other holder throws.
        SceneCustomIrViewHolder holder = (SceneCustomIrViewHolder) h;

        configureHeader(holder);
        configureLayout(holder);

    }

    private void configureHeader(SceneCustomIrViewHolder holder){

        // The subtitle is room name, comma, asset name, e.g. room R and asset A give "R, A".
        String place = this.peripheral.getRoom().getName() + ", " + this.peripheral.getIrCommandState().getAssetName();

        holder.title.setText(this.peripheral.getName());
        holder.subtitle.setText(place);

        holder.headerView.setBackgroundColor(getBackgroundColor());

        int imageResource = getImageResource(holder.itemView.getContext());

        holder.leftIcon.setImageResource(imageResource);

    }


    /**
     * An unmatched room type falls back to GENERIC.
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
    private int getImageResource(Context ctx) {
        Resources resources = ctx.getResources();

        String iconName = peripheral.getIconType();

        return Helper.getPeripheralsLeftIconResourceId(resources, iconName, ctx);
    }

    private void configureLayout(final SceneCustomIrViewHolder holder) {

        // This one context is cast to LifecycleOwner for the observer and to AppCompatActivity for
        // the adapter, so it must be an AppCompatActivity.
        Context context = holder.itemView.getContext();

        // The context must be a LifecycleOwner. Each bind replaces the observer of the bind before.
        if (editModeObserver != null) editMode.removeObserver(editModeObserver);
        editModeObserver = new Observer<Boolean>() {

            @Override
            public void onChanged(@Nullable Boolean value) {

                // A null value is ignored.
                if(value == null) {
                    return;
                }

                // Every false value collapses the grid and saves, including the value delivered
                // when the observer is first registered.
                if(!value) {
                    holder.customView.setVisibility(View.GONE);
                    saveSceneConfig();
                }

                holder.itemView.setClickable(value);
            }
        };
        editMode.observe((LifecycleOwner) context, editModeObserver);


        holder.headerView.setOnClickListener(new View.OnClickListener() {

            private static final int on = View.VISIBLE;
            private static final int off = View.GONE;

            @Override
            public void onClick(View v) {

                int newViewState;

                // Outside edit mode the grid stays collapsed; inside it each tap toggles between
                // VISIBLE and GONE.
                if (editMode == null) {
                    holder.customView.setVisibility(View.GONE);
                    return;
                }

                if (!editMode.getValue()) {
                    holder.customView.setVisibility(View.GONE);
                    return;
                }

                if (holder.customView.getVisibility() == on) {
                    newViewState = off;

                } else {
                    newViewState = on;
                }

                holder.customView.setVisibility(newViewState);
            }
        });


        // There is one tile per favourite command, in the order getFavoriteCommands returns them.
        // An empty list leaves only the "all" tile.
        List<GridViewIRItem> dataItems = new ArrayList<>();

        for (IRCommand command : this.peripheral.getFavoriteCommands()) {

            String code;

            code = command.getCode();

            // A command without a code gets an empty string, so every tile holds a non-null code.
            if(code == null) {
                code = "";
            }

            // The icon is looked up by the lower-cased asset name, so each favourite command needs
            // a non-null asset name.
            int resId = Helper.getIRIconsResourceId(
                    context.getResources(),
                    command.getAssetName().toLowerCase(),
                    context
            );

            dataItems.add(
                    new GridViewIRItem(resId, code, command.getFunction(), command)
            );

        }

        // The last tile uses the "all" icon and code and carries a null command.
        dataItems.add(new GridViewIRItem(Helper.getIRIconsResourceId(context.getResources(), "all", context), "all", "TODOS", null));

        // The grid gets the peripheral and the hosting activity along with the tiles, and a new
        // adapter is built on every bind.
        CustomIRGridViewAdapter adapter = new CustomIRGridViewAdapter(
                context,
                dataItems,
                this.peripheral,
                (AppCompatActivity) context,
                null,
                false
        );

        holder.customView.setAdapter(adapter);
    }

    /**
     * Stores the peripheral and its current IR command state in config, then saves in the
     * background. Only the edit-mode observer calls it.
     */
    private void saveSceneConfig(){

        this.config.setPeripheral(this.peripheral);
        this.config.setCommand(this.peripheral.getIrCommandState());

        this.config.saveInBackground();
    }
}
