package dm.beyond.beyondapp.fragments;

import android.widget.ImageView;

/**
 * Base of the room and scene grids, in the form CustomAnimatedGridView calls: a tap also says
 * whether the item's state should change, the all-on/off action takes only the position, and each
 * screen fills its grid in populateGridItems. The older CustomGridViewFragment calls are passed on
 * to these.
 */
public abstract class BaseGridFragment extends CustomGridViewFragment {

    public abstract void clickedGridItem(int position, ImageView topLeftUserIcon, ImageView topRightUserIcon, boolean modify);
    public abstract void setAllPeripheralsState(int gridPosition);
    public abstract void populateGridItems();

    /**
     * A tap in the older form always changes the item's state.
     */
    @Override
    public void clickedGridItem(int position, ImageView topLeftUserIcon, ImageView topRightUserIcon) {
        clickedGridItem(position, topLeftUserIcon, topRightUserIcon, true);
    }

    /**
     * The screens decide the target themselves (a room flips its state, a scene is applied), so
     * allPeripheralsOn is not used.
     */
    @Override
    public void setAllPeripheralsState(boolean allPeripheralsOn, int gridPosition) {
        setAllPeripheralsState(gridPosition);
    }
}
