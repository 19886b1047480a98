/*
 * Shows scenes as a RecyclerView grid. Each Item carries its own color, icon, name and click
 * listener. onBindViewHolder passes the row's Item to the holder, which hands control back to
 * Item.onBind, so all per-row drawing lives in Item. A tap reports the item's objectId to that
 * item's SceneAdapterListener.
 */
package dm.beyond.beyondapp.custom.scheduledScene;

import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import dm.beyond.beyondapp.R;

import java.util.ArrayList;
import java.util.List;

public class ScenesAdapter extends RecyclerView.Adapter<ScenesAdapter.ViewHolder> {

    List<Item> dataset;

    public ScenesAdapter(List<Item> dataset) {
        // A null dataset becomes an empty list, so getItemCount and binding never dereference
        // null.
        if (dataset == null)
            this.dataset = new ArrayList<>();
        else
            this.dataset = dataset;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_grid_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Item item = dataset.get(position);
        holder.onBind(item);
    }

    @Override
    public int getItemCount() {
        return dataset.size();
    }

    public static class Item {
        String objectId;
        /**
         * background is a color int for setBackgroundColor, and button is a drawable resource id
         * for setImageResource.
         */
        int background;
        int button;
        String name;
        SceneAdapterListener listener;

        public Item(String objectId, int background, int button, String name, SceneAdapterListener listener) {
            this.objectId = objectId;
            this.background = background;
            this.button = button;
            this.name = name;
            this.listener = listener;
        }

        /**
         * Writes every view and replaces the click listener on each bind, so a recycled holder
         * never keeps the previous item's listener.
         */
        public void onBind(ViewHolder holder) {
            holder.background.setBackgroundColor(background);
            holder.name.setText(name);
            holder.header.setImageResource(button);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onSceneChoosed(objectId);
                }
            });
        }
    }

    /**
     * Non-static inner class, so each holder keeps a reference to its adapter.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ConstraintLayout background;
        public TextView name;
        public ImageView header;

        public ViewHolder(View view) {
            super(view);

            background = view.findViewById(R.id.backgroundGridItem);
            name = view.findViewById(R.id.textGrid);
            header = view.findViewById(R.id.header_icon);
        }

        public void onBind(Item item) {
            item.onBind(this);
        }
    }

    public interface SceneAdapterListener {
        void onSceneChoosed(String sceneId);
    }
}
