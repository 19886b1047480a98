/*
 * Adapts a list of Place models for a ListView, one row per place. Each row gets a fixed icon, a
 * fixed background color and the place's name. The list is held by reference, so getCount and
 * getView read whatever it holds at call time, and a caller that changes it must call
 * notifyDataSetChanged. isPlaceSelection is stored but not read by the code here.
 */
package dm.beyond.beyondapp.custom.placeListview;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.models.Place;

import java.util.List;

public class CustomAdapterPlace extends BaseAdapter {

    private Context context;
    private List<Place> placesItems;
    private boolean isPlaceSelection = false;

    public CustomAdapterPlace(Context context, List<Place> placesItems, boolean isPlaceSelection) {
        this.context = context;
        this.placesItems = placesItems;
        this.isPlaceSelection = isPlaceSelection;
    }

    @Override
    public int getCount() {
        return placesItems.size();
    }

    @Override
    public Object getItem(int position) {
        return placesItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Inflates only when the ListView has no recycled row to offer. Icon, background and title
        // are written below on every call, so a recycled row never shows a previous place.
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.item_list_place, parent, false);
        }

        ImageView icon = convertView.findViewById(R.id.icon_itemplace);
        icon.setImageResource(R.drawable.icon_local);

        ConstraintLayout background = convertView.findViewById(R.id.background_itemplace);
        // Context.getColor(int) needs API level 23 or higher.
        background.setBackgroundColor(convertView.getContext().getColor(R.color.placeBackground));

        TextView title = convertView.findViewById(R.id.title_itemplace);
        // Reads the place at call time, so position must be below the list's current size.
        title.setText(placesItems.get(position).getName());

        return convertView;
    }
}
