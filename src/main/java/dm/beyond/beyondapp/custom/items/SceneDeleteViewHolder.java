/*
 * Holds the title view of the delete row in a scene list, found once in the constructor.
 */
package dm.beyond.beyondapp.custom.items;

import android.view.View;
import android.widget.TextView;

import dm.beyond.beyondapp.R;

public class SceneDeleteViewHolder extends ScenePeripheralsAdapter.ViewHolder {

    TextView deleteTitle;

    public SceneDeleteViewHolder(View itemView) {
        super(itemView);

        this.deleteTitle = itemView.findViewById(R.id.title_delete);

    }
}
