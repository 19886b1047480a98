/*
 * Declares what a grid-backed fragment must handle: a tap on a grid item with its two corner user
 * icons, a long press, and an all-peripherals on/off state per grid position.
 */
package dm.beyond.beyondapp.fragments;

import android.support.v4.app.Fragment;
import android.widget.ImageView;

public abstract class CustomGridViewFragment extends Fragment {

    public abstract void clickedGridItem(int position, final ImageView topLeftUserIcon, final ImageView topRightUserIcon);
    public abstract void longClickedGridItem(int position);
    public abstract void setAllPeripheralsState(boolean allPeripheralsOn, int gridPosition);

}
