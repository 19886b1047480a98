/*
 * A RecyclerView adapter that hands all binding to its SceneItem list. Each item's type field
 * picks the view type, and onCreateViewHolder inflates the layout and holder class for that type.
 * onBindViewHolder then calls the item's onBind with the holder. Items cast the holder to the
 * subclass their type maps to, so an item's type and its onBind must agree. The list reference is
 * kept as given, not copied.
 */
package dm.beyond.beyondapp.custom.items;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import dm.beyond.beyondapp.R;

import java.util.ArrayList;
import java.util.List;

public class ScenePeripheralsAdapter extends RecyclerView.Adapter<ScenePeripheralsAdapter.ViewHolder> {

    private List<SceneItem> items;

    public ScenePeripheralsAdapter(List<SceneItem> items) {
        // A null list becomes an empty one, so the count is 0 and nothing is bound.
        this.items = items == null ? new ArrayList<SceneItem>() : items;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // DIMMER, WALLSOCKET, CURTAIN, CUSTOM and AIR_CONDITIONER each get their own layout and
        // holder; DELETE reuses the plain cell layout with SceneDeleteViewHolder.
        switch (viewType){
            case SceneItem.TYPE_DIMMER:
                View lampView = inflater.inflate(R.layout.item_peripheral_lamp, parent, false);
                return new SceneLampViewHolder(lampView);

            case SceneItem.TYPE_WALLSOCKET:
                View wallsocketView = inflater.inflate(R.layout.item_peripheral_wallsocket, parent, false);
                return new SceneWallsocketViewHolder(wallsocketView);

            case SceneItem.TYPE_CURTAIN:
                View curtainView = inflater.inflate(R.layout.item_peripheral_curtain, parent, false);
                return new SceneCurtainViewHolder(curtainView);

            case SceneItem.TYPE_CUSTOM:
                View customView = inflater.inflate(R.layout.item_peripheral_custom, parent, false);
                return new SceneCustomIrViewHolder(customView);

            case SceneItem.TYPE_AIR_CONDITIONER:
                View airConditionerView = inflater.inflate(R.layout.item_peripheral_air_conditioner, parent, false);
                return new SceneAirConditionerViewHolder(airConditionerView);

            case SceneItem.TYPE_DELETE:
                View deleteView = inflater.inflate(R.layout.list_itemcell_detail, parent, false);
                return new SceneDeleteViewHolder(deleteView);

            // Any other type, including PERIPHERAL and MACRO, gets the plain cell and base holder.
            default:
                View view = inflater.inflate(R.layout.list_itemcell_detail, parent, false);
                return new ViewHolder(view);

        }
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Holders are reused across positions, so each onBind must set every view property it
        // relies on.
        items.get(position).onBind(holder);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the four shared views by the plain cell's ids; in a layout without an id the field
     * stays null.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView leftIcon;
        ImageView rightIcon;

        TextView title;
        TextView subtitle;

        public ViewHolder(View itemView) {
            super(itemView);
            this.leftIcon = itemView.findViewById(R.id.iconLeft_listdetail);
            this.rightIcon = itemView.findViewById(R.id.iconRight_listdetail);
            this.title = itemView.findViewById(R.id.title_listdetail);
            this.subtitle = itemView.findViewById(R.id.subtitle_listdetail);
        }
    }

}
