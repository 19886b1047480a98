/*
 * Holds the views of one air conditioner row in a scene list. The constructor looks them up once,
 * so every later bind reuses the same references. The fields are package-private because
 * SceneItemAirConditioner reads them directly.
 */
package dm.beyond.beyondapp.custom.items;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import dm.beyond.beyondapp.R;

public class SceneAirConditionerViewHolder extends ScenePeripheralsAdapter.ViewHolder {

    /**
     * airConditionerView is the control panel that the item shows or hides. headerView is the row
     * above it, which takes the tap.
     */
    View airConditionerView;
    View headerView;

    ImageView downButton;
    ImageView upButton;
    ImageView rightMode;
    ImageView leftMode;
    ImageView onButton;
    ImageView offButton;


    TextView temperature;
    TextView mode;


    public SceneAirConditionerViewHolder(View itemView) {
        super(itemView);
        bindLayout();
    }

    /**
     * The title, subtitle and leftIcon views come from the base ViewHolder.
     */
    private void bindLayout() {
        this.headerView = itemView.findViewById(R.id.peripheral_cell_view);
        this.airConditionerView = itemView.findViewById(R.id.air_conditioner);
        this.upButton = itemView.findViewById(R.id.morebutton_acperipheral);
        this.downButton = itemView.findViewById(R.id.lessbutton_acperipheral);
        this.rightMode = itemView.findViewById(R.id.mode_right);
        this.leftMode = itemView.findViewById(R.id.mode_left);


        this.mode = itemView.findViewById(R.id.mode_acperipheral);
        this.temperature = itemView.findViewById(R.id.temperature_acperipheral);

        this.onButton = itemView.findViewById(R.id.on);
        this.offButton = itemView.findViewById(R.id.off);



    }



}
