/*
 * Binds one curtain entry of a scene to its view holder: the header shows name, room, room-type
 * colour and icon, and three buttons send OPEN, CLOSE or PAUSE through the peripheral. Each press
 * vibrates for 50 ms and shows an active image, which a Timer swaps back to the inactive one 500
 * ms later on the main thread. An observer on the shared edit-mode LiveData collapses the button
 * panel when editing ends. Only if the previous value was true does it copy the peripheral's
 * curtain state into the ScenePeripheral and save it.
 */
package dm.beyond.beyondapp.custom.items;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.res.Resources;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.view.View;

import com.amazon.identity.auth.device.thread.ThreadUtils;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.models.Peripheral;
import dm.beyond.beyondapp.models.ScenePeripheral;
import dm.beyond.beyondapp.utils.Helper;
import dm.beyond.beyondapp.utils.Types;

import java.util.Timer;
import java.util.TimerTask;

public class SceneItemCurtain extends SceneItem {

    private LiveData<Boolean> editMode;
    /** The observer of the latest bind; each bind replaces the one before. */
    private Observer<Boolean> editModeObserver;
    /** Edit mode as last seen, so that only leaving it saves, not a bind outside it. */
    private boolean editing;
    private ScenePeripheral config;
    private Peripheral peripheral;

    public SceneItemCurtain(ScenePeripheral peripheral, LiveData<Boolean> editMode) {
        this.type = TYPE_CURTAIN;
        this.config = peripheral;
        this.editMode = editMode;
        this.peripheral = peripheral.getPeripheral();
    }

    @Override
    public void onBind(ScenePeripheralsAdapter.ViewHolder h) {

        // The adapter must supply a SceneCurtainViewHolder; any other holder throws
        // ClassCastException.
        SceneCurtainViewHolder holder = (SceneCurtainViewHolder) h;

        bindHeader(holder);
        bindLayout(holder);

    }

    private void bindHeader(final SceneCurtainViewHolder holder) {

        String place = this.peripheral.getRoom().getName();

        holder.title.setText(peripheral.getName());
        holder.subtitle.setText(place);

        holder.headerView.setBackgroundColor(getBackgroundColor());

        int imageResource = getImageResource(holder.itemView.getContext());

        holder.leftIcon.setImageResource(imageResource);

    }

    /**
     * A room type with no matching upper-cased Types constant falls back to GENERIC.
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
     * Helper resolves the icon type name to a drawable id.
     */
    private int getImageResource(Context ctx) {
        Resources resources = ctx.getResources();

        String iconName = peripheral.getIconType();

        return Helper.getPeripheralsLeftIconResourceId(resources, iconName, ctx);
    }

    private void bindLayout(final SceneCurtainViewHolder holder) {
        // The context must be a LifecycleOwner. Each bind replaces the observer of the bind before.
        if (editModeObserver != null) editMode.removeObserver(editModeObserver);
        editModeObserver = new Observer<Boolean>() {

            @Override
            public void onChanged(@Nullable Boolean value) {
                // A null value is ignored and leaves editing unchanged.
                if(value == null) {
                    return;
                }

                if(!value) {
                    holder.curtainView.setVisibility(View.GONE);

                    // editing still holds the previous value here, so this check must come before
                    // the update below. For example, true then false saves once, while false at
                    // bind time saves nothing.
                    if (editing) saveSceneConfig();

                }
                editing = value;

                // The row accepts clicks only while editing.
                holder.itemView.setClickable(value);
            }
        };
        editMode.observe((LifecycleOwner) holder.itemView.getContext(), editModeObserver);

        holder.headerView.setOnClickListener(new View.OnClickListener() {

            // These name the two visibility states the header toggles between.
            private static final int on = View.VISIBLE;
            private static final int off = View.GONE;

            @Override
            public void onClick(View view) {

                int newViewState;

                // Outside edit mode a tap keeps the panel collapsed; inside it each tap flips
                // between VISIBLE and GONE.
                if (editMode == null) {
                    holder.curtainView.setVisibility(View.GONE);
                    return;
                }

                if (!editMode.getValue()) {
                    holder.curtainView.setVisibility(View.GONE);
                    return;
                }

                if (holder.curtainView.getVisibility() == on) {
                    newViewState = off;
                } else {
                    newViewState = on;
                }

                holder.curtainView.setVisibility(newViewState);
            }
        });


        holder.stopButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The vibrator gives 50 ms of touch feedback before the state is sent.
                Vibrator vibrator = (Vibrator) v.getContext().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(50);

                holder.stopButton.setImageResource(R.drawable.pause_ativo);

                peripheral.changeCurtainStatus(Peripheral.CurtainState.PAUSE, v.getContext());

                // Timer runs its task on a background thread, so the image reset is posted to the
                // main thread, where Android views must be changed.
                new Timer().schedule(
                        new TimerTask() {

                            @Override

                            public void run() {

                                ThreadUtils.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        holder.stopButton.setImageResource(R.drawable.pause_inativo);
                                    }
                                });
                            }

                        },
                        500
                );


            }

        });

        holder.closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Vibrator vibrator = (Vibrator) v.getContext().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(50);

                // The close image stays active for 500 ms and is then reset like the pause image.
                holder.closeButton.setImageResource(R.drawable.curtain_down_active);

                peripheral.changeCurtainStatus(Peripheral.CurtainState.CLOSE,v.getContext());

                new Timer().schedule(
                        new TimerTask() {

                            @Override

                            public void run() {

                                ThreadUtils.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        holder.closeButton.setImageResource(R.drawable.curtain_down_inactive);
                                    }
                                });
                            }
                        },
                        500
                );

            }

        });

        holder.openButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                Vibrator vibrator = (Vibrator) v.getContext().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(50);

                // The open image stays active for 500 ms and is then reset the same way.
                holder.openButton.setImageResource(R.drawable.curtain_up_active);

                peripheral.changeCurtainStatus(Peripheral.CurtainState.OPEN, v.getContext());

                new Timer().schedule(
                        new TimerTask() {
                            @Override
                            public void run() {

                                ThreadUtils.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        holder.openButton.setImageResource(R.drawable.curtain_up_inactive);
                                    }
                                });

                            }
                        },
                        500
                );
            }
        });

    }

    /**
     * Stores the value from getCurtainState as peripheralValue, then saves config in the
     * background. Only the edit-mode observer calls it.
     */
    private void saveSceneConfig() {

        this.config.setPeripheral(this.peripheral);

        int curtainState = this.peripheral.getCurtainState();

        this.config.setPeripheralValue(curtainState);

        this.config.saveInBackground();
    }
}
