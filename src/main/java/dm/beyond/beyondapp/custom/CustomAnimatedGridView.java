/*
 * BaseAdapter for a grid of GridViewItem cells, each with a colored background, a name and two
 * stacked header images. getView shows the on image when the item's header status is set and the
 * off image otherwise. Clicks and long clicks on the on image are forwarded to the parent
 * BaseGridFragment. getView also records the latest header views for each position in two lists
 * that run parallel to the items.
 */
package dm.beyond.beyondapp.custom;

import android.content.Context;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.fragments.BaseGridFragment;

import java.util.ArrayList;
import java.util.List;

public final class CustomAnimatedGridView extends BaseAdapter {
    private final LayoutInflater inflater;
    /**
     * The caller's list is stored as given, so later changes to that list change what the grid
     * shows.
     */
    private List<GridViewItem> gridViewItems = new ArrayList<GridViewItem>();
    /**
     * The constructor fills this with one null per item, and getView adds more when the caller's
     * list has grown, so set(position) never goes out of range. Each entry stays null until its
     * cell is first drawn.
     */
    private List<ImageView> headerOnList = new ArrayList<ImageView>();
    private List<ImageView> headerOffList = new ArrayList<ImageView>();
    private BaseGridFragment parentFragment;
    private Context context;

    public CustomAnimatedGridView(Context context, ArrayList<GridViewItem> list, BaseGridFragment parentFragment) {
        inflater = LayoutInflater.from(context);
        this.gridViewItems = list;
        this.parentFragment = parentFragment;
        this.context = context;
        for (GridViewItem gridViewItem : list) {
            headerOnList.add(null);
            headerOffList.add(null);
        }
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
    public long getItemId(int position) { return gridViewItems.get(position).getBackground();}

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        // Child views are cached as tags keyed by their ids, so recycled cells skip findViewById.
        // The imageBgGrid key holds the imageBgGridClean view.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_animated_gridview_item_, parent, false);
            view.setTag(R.id.imageBgGrid,      view.findViewById(R.id.imageBgGridClean));
            view.setTag(R.id.textGrid,      view.findViewById(R.id.textGrid));
            view.setTag(R.id.imageButtonGridOff,      view.findViewById(R.id.imageButtonGridOff));
            view.setTag(R.id.imageButtonGridOn,      view.findViewById(R.id.imageButtonGridOn));
            view.setTag(R.id.icon_shadow,      view.findViewById(R.id.icon_shadow));
        }

        // The shadow under the last cell is hidden.
        if (position == gridViewItems.size() - 1)
            ((ImageView) view.getTag(R.id.icon_shadow)).setVisibility(View.GONE);

        final ImageView pic = (ImageView) view.getTag(R.id.imageBgGrid);
        final TextView txt = (TextView) view.getTag(R.id.textGrid);

        final ImageView headerOff = (ImageView) view.getTag(R.id.imageButtonGridOff);
        final ImageView headerOn = (ImageView) view.getTag(R.id.imageButtonGridOn);

        GridViewItem item = getItem(position);

        // Listeners are set on every call because the cell may be recycled, and the final position
        // captured here must match the item the cell now shows.
        headerOn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Vibrates for 25 ms on both press and release. Returning false lets the click and
                // long-click handlers still fire.
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
                    ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(25);
                }
                return false;
            }
        });

        headerOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (headerOn.isClickable()) {
                    // Passes both header views and true, so the fragment can change either image
                    // for this position.
                    parentFragment.clickedGridItem(position, headerOn, headerOff, true) ;
                }
            }
        });
        headerOn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                parentFragment.longClickedGridItem(position);
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });

        while (headerOnList.size() <= position) {
            headerOnList.add(null);
            headerOffList.add(null);
        }
        headerOnList.set(position, headerOn);
        headerOffList.set(position, headerOff);
        pic.setBackgroundColor(item.getBackground());
        txt.setText(item.getName());
        txt.setVisibility(View.VISIBLE);

        // The unused header is set to the transparent color so that only one shows. For example, a
        // false status shows getHeaderOff and blanks the on image.
        if (item.isHeaderStatus()) {
            headerOn.setImageResource(item.getHeaderOn());
            headerOff.setImageResource(R.color.transparent);
        } else {
            headerOff.setImageResource(item.getHeaderOff());
            headerOn.setImageResource(R.color.transparent);
        }

        return view;
    }
}
