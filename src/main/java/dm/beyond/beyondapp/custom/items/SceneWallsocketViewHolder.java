/*
 * Holds the extra views of a socket row, looked up once at creation: the power and consumption
 * texts, the header, the collapsible panel and the aura icon. SceneItemWallsocket fills them when
 * bound.
 */
package dm.beyond.beyondapp.custom.items;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import dm.beyond.beyondapp.R;

public class SceneWallsocketViewHolder extends ScenePeripheralsAdapter.ViewHolder {

    TextView power;
    TextView consumption;

    View wallsocketView;
    View headerView;
    ImageView aura;

    public SceneWallsocketViewHolder(View itemView) {
        super(itemView);
        bindLayout();
    }

    private void bindLayout(){
        // These ids match the dimmer holder's, so both layouts must declare the texts under the
        // same ids.
        this.power = itemView.findViewById(R.id.text_power_peripheral_lamp);
        this.consumption = itemView.findViewById(R.id.text_draw_peripheral_lamp);

        this.headerView = itemView.findViewById(R.id.peripheral_cell_view);
        this.wallsocketView = itemView.findViewById(R.id.wallsocket);

        this.aura = itemView.findViewById(R.id.iconaura_listdetail);
    }
}
