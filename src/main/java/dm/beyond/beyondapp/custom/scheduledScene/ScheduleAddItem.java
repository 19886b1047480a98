/*
 * A row for creating a new schedule. It only installs a click listener that calls onCreateScene on
 * the adapter's listener. Its TYPE_ADD selects the item_add_schedule layout in
 * ScheduledScenesAdapter.
 */
package dm.beyond.beyondapp.custom.scheduledScene;

import android.view.View;

public class ScheduleAddItem extends AbstractItem {
    public ScheduleAddItem() {
        type = TYPE_ADD;
    }

    @Override
    void onBind(ViewHolder holder, ScheduledScenesAdapter.ScheduledScenesListener mListener) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onCreateScene();
            }
        });
    }
}
