/*
 * Shows a settings list in a RecyclerView made of header rows and option rows. Each Item carries
 * its own type code and binding logic. getItemViewType reads the code, onCreateViewHolder picks a
 * layout and holder for it, and onBindViewHolder hands that holder back to the item to fill in.
 */
package dm.beyond.beyondapp.custom;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.custom.settings.HeaderViewHolder;
import dm.beyond.beyondapp.custom.settings.OptionViewHolder;

import java.util.ArrayList;
import java.util.List;

public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.ViewHolder> {

    /**
     * Starts empty so that a null list passed to the constructor yields zero rows instead of
     * failing.
     */
    private List<Item> items = new ArrayList<>();

    public abstract static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public abstract static class Item {
        public static final int HEADER = 0;
        public static final int SECTION = 1;
        /**
         * Read by getItemViewType; if left unset it is 0, which is HEADER.
         */
        public int type;

        public abstract void onBind(ViewHolder viewHolder);
    }

    public SettingsAdapter(Context context, List<Item> items) {
        if (items == null) return;
        this.items = items;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        ViewHolder viewHolder;

        switch (viewType) {
            case Item.HEADER:
                View headerView = inflater.inflate(R.layout.header_text_layout, parent, false);
                viewHolder = new HeaderViewHolder(headerView);
                break;
            case Item.SECTION:
                View optionView = inflater.inflate(R.layout.item_list_configuration, parent, false);
                viewHolder = new OptionViewHolder(optionView);
                break;
            // Any type code other than HEADER or SECTION falls back to a plain text layout, still
            // wrapped in a HeaderViewHolder.
            default:
                View textView = inflater.inflate(R.layout.simple_text_layout, parent, false);
                viewHolder = new HeaderViewHolder(textView);
                break;
        }

        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The item at this position receives the holder that onCreateViewHolder made for that
        // item's type code.
        items.get(position).onBind(holder);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
