/*
 * Base for rows of the scheduled-scenes list. type picks the row layout, and onBind fills a
 * ViewHolder and wires it to the adapter's listener.
 */
package dm.beyond.beyondapp.custom.scheduledScene;

public abstract class AbstractItem {
    public static final int TYPE_SCHEDULED = 1;
    public static final int TYPE_ADD = 0;

    public int type;

    abstract void onBind(ViewHolder holder, ScheduledScenesAdapter.ScheduledScenesListener mListener);
}
