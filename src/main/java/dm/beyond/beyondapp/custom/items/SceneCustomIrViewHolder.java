/*
 * Holds the header and the IR command grid of one custom IR row, which SceneItemCustomIr fills and
 * wires on bind.
 */
package dm.beyond.beyondapp.custom.items;

import android.view.View;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.custom.CustomGridViewIR;

public class SceneCustomIrViewHolder extends ScenePeripheralsAdapter.ViewHolder {

    CustomGridViewIR customView;
    View headerView;

    public SceneCustomIrViewHolder(View itemView) {
        super(itemView);
        bindLayout();
    }

    private void bindLayout() {
        this.customView = itemView.findViewById(R.id.custom);
        this.headerView = itemView.findViewById(R.id.peripheral_cell_view);
    }
}
