/*
 * Holds the extra views of a dimmer row, looked up once when the holder is created: power and
 * consumption texts, the seek bar, the collapsible panel, the header and the aura icon.
 * SceneItemLamp fills them at each bind.
 */
package dm.beyond.beyondapp.custom.items;

import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import dm.beyond.beyondapp.R;

public class SceneLampViewHolder extends ScenePeripheralsAdapter.ViewHolder {

    TextView power;
    TextView consumption;
    SeekBar dimmer;

    View lampView;
    View headerView;
    ImageView aura;

    public SceneLampViewHolder(View itemView) {
        super(itemView);
        bindLayout();
    }


    /**
     * Each lookup gives null if the inflated layout lacks that id; the adapter inflates
     * item_peripheral_lamp for this holder.
     */
    private void bindLayout() {
        this.power = itemView.findViewById(R.id.text_power_peripheral_lamp);
        this.consumption = itemView.findViewById(R.id.text_draw_peripheral_lamp);
        this.dimmer = itemView.findViewById(R.id.seekBar_peripheral_lamp);

        this.lampView = itemView.findViewById(R.id.lamp);
        this.headerView = itemView.findViewById(R.id.peripheral_cell_view);

        this.aura = itemView.findViewById(R.id.iconaura_listdetail);
    }
}
