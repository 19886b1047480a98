/*
 * Holds the views of one scheduled-list row, looked up once when the holder is created. Binding
 * hands control straight to the item, so the holder holds no row logic. Any id missing from the
 * inflated layout leaves its field null; ScheduleAddItem only uses itemView.
 */
package dm.beyond.beyondapp.custom.scheduledScene;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.fragments.WeekDaysLayout;

public class ViewHolder extends RecyclerView.ViewHolder {
    /**
     * Typed as View, so any view with this id works for setBackgroundColor.
     */
    public View background;
    ImageView sceneIcon;
    TextView sceneTitle;
    TextView hour;
    TextView weekDays;
    WeekDaysLayout days;
    Switch active;

    ViewHolder(View item) {
        super(item);

        background = item.findViewById(R.id.background);
        sceneIcon = item.findViewById(R.id.icon_scene);
        sceneTitle = item.findViewById(R.id.scene_title);
        hour = item.findViewById(R.id.scene_hour);
        weekDays = item.findViewById(R.id.scene_days);
        days = item.findViewById(R.id.week_days_picker);
        active = item.findViewById(R.id.active);
    }

    /**
     * Called by the adapter on every bind with its listener, letting the item decide how to fill
     * this holder.
     */
    void onBind(AbstractItem item, ScheduledScenesAdapter.ScheduledScenesListener mListener) {
        item.onBind(this, mListener);
    }
}
