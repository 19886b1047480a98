/*
 * Adapts a list of GridViewItem entries to grid cells that each show a colored background, a name
 * and a header image. getView inflates a cell once and caches its three child views as keyed tags,
 * so a recycled cell skips findViewById. Every call then rebinds all three views from the item at
 * that position. setNameVisible only affects cells bound after it is called, because getView reads
 * the flag on each bind.
 */
package dm.beyond.beyondapp.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dm.beyond.beyondapp.R;

import java.util.ArrayList;
import java.util.List;

public final class CustomGridView extends BaseAdapter {
    private final LayoutInflater inflater;
    /**
     * A null list passed to the constructor is replaced with an empty one, so getCount returns 0
     * instead of throwing.
     */
    private List<GridViewItem> gridViewItems = new ArrayList<>();
    private boolean isNameVisible = false;

    public CustomGridView(final Context context, final ArrayList<GridViewItem> items) {
        inflater = LayoutInflater.from(context);
        gridViewItems = items != null ? items : new ArrayList<GridViewItem>();
    }

    @Override
    public int getCount() {
        return gridViewItems.size();
    }

    @Override
    public GridViewItem getItem(int position) {
        return gridViewItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The background color doubles as the row id, so two items with the same color report the
        // same id.
        return gridViewItems.get(position).getBackground();
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = null;
        if (convertView == null) {
            view = inflater.inflate(R.layout.fragment_animated_gridview_item_, parent, false);

            view.setTag(R.id.imageBgGridClean, view.findViewById(R.id.imageBgGridClean));
            view.setTag(R.id.textGrid, view.findViewById(R.id.textGrid));
            view.setTag(R.id.imageButtonGridOn, view.findViewById(R.id.imageButtonGridOn));
        } else {
            view = convertView;
        }

        ImageView picture = (ImageView) view.getTag(R.id.imageBgGridClean);
        TextView name = (TextView) view.getTag(R.id.textGrid);
        ImageView header = (ImageView) view.getTag(R.id.imageButtonGridOn);
        final GridViewItem item = getItem(position);
        picture.setBackgroundColor(item.getBackground());
        name.setText(item.getName());
        header.setImageResource(item.getHeaderOn());
        // The name view is only ever switched to visible here; when the flag is false, its
        // visibility stays as the layout or an earlier bind left it.
        if (isNameVisible) name.setVisibility(View.VISIBLE);

        return view;
    }

    public void setNameVisible(final boolean name_visible) {
        isNameVisible = name_visible;
    }
}
