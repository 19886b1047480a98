/*
 * Holds the views of one curtain row in a scene list: the header, the collapsible curtain panel
 * and its open, stop and close buttons. SceneItemCurtain reads these fields directly.
 */
package dm.beyond.beyondapp.custom.items;

import android.view.View;
import android.widget.ImageButton;

import dm.beyond.beyondapp.R;

public class SceneCurtainViewHolder extends ScenePeripheralsAdapter.ViewHolder {


    ImageButton openButton;
    ImageButton stopButton;
    ImageButton closeButton;
    View curtainView;
    View headerView;

    public SceneCurtainViewHolder(View itemView)  {
        super(itemView);
        bindLayout();
    }



    /**
     * These lookups run once, from the constructor.
     */
    private void bindLayout() {
        this.stopButton = itemView.findViewById(R.id.pause_curtain_peripheral);
        this.openButton = itemView.findViewById(R.id.open_curtain_peripheral);
        this.closeButton = itemView.findViewById(R.id.close_curtain_peripheral);
        this.curtainView = itemView.findViewById(R.id.curtain);
        this.headerView = itemView.findViewById(R.id.peripheral_cell_view);
    }


}
