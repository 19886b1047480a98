/*
 * Feeds a list view with places, each row showing the place name plus an icon and a background
 * chosen by the place's colour. The stored colour string is matched to a PlaceColors constant.
 * Helper then resolves that constant's colour name into resource ids.
 */
package dm.beyond.beyondapp.custom.customListview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.models.Place;
import dm.beyond.beyondapp.utils.Helper;
import dm.beyond.beyondapp.utils.PlaceColors;

import java.util.List;

public class CustomAdapterPlace extends BaseAdapter {

    Context context;
    List<Place> placesItems;

    public CustomAdapterPlace(Context context, List<Place> placesItems) {
        this.context = context;
        this.placesItems = placesItems;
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
        // Row ids are just positions, so they change when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is and only a missing one is inflated; every field below
        // is reset either way.
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.item_list_place, parent, false);
        }

        /**To choose the correct color of the icon and background from the enum PlaceColor*/
        PlaceColors mColor;
        try {
            mColor =
                    PlaceColors.valueOf(this.placesItems.get(position).getColor());
        } catch (IllegalArgumentException i) {
            mColor =
                    PlaceColors.valueOf("AzulClaro");
        }

        ImageView imgIcon = convertView.findViewById(R.id.icon_itemplace);

        imgIcon.setImageResource(Helper.getPlacesIconId(context.getResources(), mColor.colorName(), context));

        LinearLayout layout_background = convertView.findViewById(R.id.background_itemplace);

        layout_background.setBackgroundResource(Helper.getPlacesBackgroundId(context.getResources(), mColor.colorName(), context));

        TextView txtTitle = convertView.findViewById(R.id.title_itemplace);

        txtTitle.setText(this.placesItems.get(position).getName());

        return convertView;
    }

}
