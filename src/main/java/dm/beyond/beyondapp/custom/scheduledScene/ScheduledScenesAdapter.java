/*
 * Adapts a mixed list of AbstractItem rows for a RecyclerView. getItemViewType returns each item's
 * type, and onCreateViewHolder inflates the matching layout. onBindViewHolder passes the item and
 * the shared listener to the holder, which calls item.onBind. Both row types share one ViewHolder
 * class.
 */
package dm.beyond.beyondapp.custom.scheduledScene;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dm.beyond.beyondapp.R;

import java.util.ArrayList;
import java.util.List;

public class ScheduledScenesAdapter extends RecyclerView.Adapter<ViewHolder> {

    private List<AbstractItem> dataset;
    public ScheduledScenesListener mListener;

    public ScheduledScenesAdapter(List<AbstractItem> dataset, ScheduledScenesListener mListener) {
        // A null dataset becomes an empty list, so item count and lookups never dereference null.
        if (dataset == null)
            this.dataset = new ArrayList<>();
        else {
            this.dataset = dataset;
            this.mListener = mListener;
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case AbstractItem.TYPE_ADD:
                view = inflater.inflate(R.layout.item_add_schedule, parent, false);
                break;
            case AbstractItem.TYPE_SCHEDULED:
            // Any type value other than TYPE_ADD falls through to the scheduled-scene layout.
            default:
                view = inflater.inflate(R.layout.item_scheduled_scene, parent, false);
        }

        return new ViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        AbstractItem item = dataset.get(position);
        // The type field is set in each subclass constructor, so it is known before the row is
        // created.
        return item.type;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        AbstractItem item = dataset.get(position);

        // The same adapter-wide listener is handed to every row on each bind.
        holder.onBind(item, mListener);
    }

    @Override
    public int getItemCount() {
        return dataset.size();
    }

    public interface ScheduledScenesListener {
        void onCreateScene();

        void onDeleteScene(String objectId);
    }
}
