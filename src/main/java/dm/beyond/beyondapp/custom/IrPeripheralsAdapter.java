/*
 * Feeds a RecyclerView with a mixed list of IR rows. getItemViewType hands each Item's int type to
 * RecyclerView, and onCreateViewHolder turns that type into a holder for the matching layout.
 * onBindViewHolder then passes the item to the holder's own onBind, so the binding logic lives in
 * the holder subclasses.
 */
package dm.beyond.beyondapp.custom;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dm.beyond.beyondapp.R;

import java.util.ArrayList;
import java.util.List;

public class IrPeripheralsAdapter extends RecyclerView.Adapter<IrPeripheralsAdapter.ViewHolder> {

    private List<Item> items;

    public IrPeripheralsAdapter(List<Item> items) {
        // A null list becomes an empty one; otherwise the caller's list is kept by reference.
        this.items = items == null ? new ArrayList<Item>() : items;
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                         int viewType) {
        switch (viewType) {
            case Item.CUSTOM:
                View customView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.new_custom_item_layout, parent, false);
                return new TelevisionViewHolder(customView);
            // CURTAIN and any unknown type fall through to the curtain layout, including the
            // default 0 of an Item whose type was never assigned.
            case Item.CURTAIN:
            default:
                View curtainView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_peripheral_curtain, parent, false);
                return new CurtainViewHolder(curtainView);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder,
                                 int position) {
        final Item item = items.get(position);
        holder.onBind(item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    abstract static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }

        abstract void onBind(Item item);
    }

    public static abstract class Item {

        /**
         * These are the view types RecyclerView sees; each subclass assigns one in its
         * constructor.
         */
        static final int CUSTOM = 1;
        static final int CURTAIN = 2;

        int type;
    }
}
