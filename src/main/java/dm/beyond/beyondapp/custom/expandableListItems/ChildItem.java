/*
 * Holds the layout id for one child row of an expandable list, either set directly or resolved
 * from a view type name.
 */
package dm.beyond.beyondapp.custom.expandableListItems;

import android.content.Context;
import android.content.res.Resources;

import dm.beyond.beyondapp.utils.Helper;

public class ChildItem {

    private int peripheralViewID;

    public void setPeripheralViewID(int peripheralViewID) {
        this.peripheralViewID = peripheralViewID;
    }

    public int getPeripheralViewID() {
        return peripheralViewID;
    }

    /**
     * Helper resolves the view type name to an id. The result replaces any id set earlier through
     * setPeripheralViewID.
     */
    public void setPeripheralViewType(String viewType, Context ctx) {
        Resources resources = ctx.getResources();

        int resourceId = Helper.getPeripheralViewId(resources, viewType, ctx);

        this.peripheralViewID = resourceId;

    }
}
