/*
 * Maps a list of Item values onto RecyclerView rows. onCreateViewHolder inflates
 * simple_text_layout and caches its title view. onBindViewHolder writes the item's name into that
 * view and puts the item's listeners on the row. A non-null list is stored as given, so the
 * adapter must be notified when the caller changes it.
 */
package dm.beyond.beyondapp.custom;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dm.beyond.beyondapp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Recycler adapter for the list of macros: one text row per macro, with the item's tap and long
 * tap handlers on the whole row.
 */
public class MacroListAdapter extends RecyclerView.Adapter<MacroListAdapter.ViewHolder> {

    /**
     * Never null after construction, so getItemCount and onBindViewHolder can use it directly.
     */
    private List<Item> items;

    public MacroListAdapter(List<Item> items) {
        // A null list becomes an empty one, so the count methods never meet null.
        this.items = items == null ? new ArrayList<Item>() : items;
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.simple_text_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Item item = items.get(position);
        holder.title.setText(item.name);
        // Both listeners are set on every bind. A recycled row therefore drops the handlers of the
        // item it showed before.
        holder.itemView.setOnClickListener(item.onClick);
        holder.itemView.setOnLongClickListener(item.onLongClick);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The adapter reads these private fields directly, which works because Item is nested in it.
     */
    public static class Item {
        private final String name;
        private final View.OnClickListener onClick;
        private final View.OnLongClickListener onLongClick;

        public Item(String name, View.OnClickListener onClick, View.OnLongClickListener onLongClick) {
            this.name = name;
            this.onClick = onClick;
            this.onLongClick = onLongClick;
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            // Looked up once per holder, so binding does no view search.
            title = itemView.findViewById(R.id.title);
        }
    }
}
