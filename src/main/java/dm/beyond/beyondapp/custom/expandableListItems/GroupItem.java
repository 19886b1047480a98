package dm.beyond.beyondapp.custom.expandableListItems;

import dm.beyond.beyondapp.custom.customListview.GroupItemPeripheral;

import java.util.ArrayList;
import java.util.List;

/**
 * Group row of the expandable peripheral list: the peripheral row's title, type and icon, plus
 * whether it is hidden, its state, its child rows and its background. The background is kept in
 * the row's color resource; callers use it both as a color and as a resource id.
 */
public class GroupItem extends GroupItemPeripheral {

    private boolean hidden;
    private int status;
    /**
     * Rows without controls (edit mode, the delete row) keep this empty list, so they do not
     * expand.
     */
    private List<ChildItem> childItems = new ArrayList<>();

    public GroupItem() {
        super(null, 0, 0);
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(Boolean hidden) {
        this.hidden = hidden;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public List<ChildItem> getChildItems() {
        return childItems;
    }

    public void setChildItems(List<ChildItem> childItems) {
        this.childItems = childItems;
    }

    public int getBackgroundResource() {
        return getColorResource();
    }

    public void setBackgroundResource(int backgroundResource) {
        setColorResource(backgroundResource);
    }
}
