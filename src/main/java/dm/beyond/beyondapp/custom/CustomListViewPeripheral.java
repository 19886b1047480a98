/*
 * Lists peripherals as rows with an icon, a title, a background color and an optional checkbox.
 * Checkbox changes go to an EditPeripheralFragment or to an onItemCheckedListener, whichever the
 * constructor supplied. A fresh row is inflated on every getView call, so no state carries over
 * between rows and each checkbox starts with no listener.
 */
package dm.beyond.beyondapp.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.custom.customListview.GroupItemPeripheral;
import dm.beyond.beyondapp.fragments.EditPeripheralFragment;

import java.util.List;

public class CustomListViewPeripheral extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Overwritten on each getView call with the item being bound, so it only holds the last row
     * bound.
     */
    private GroupItemPeripheral item;
    private List<GroupItemPeripheral> groupItemList;
    private EditPeripheralFragment parentFragment;
    /**
     * Null when the fragment constructor is used; in that case parentFragment receives check
     * changes instead.
     */
    private onItemCheckedListener mListener = null;

    // listener for the item checkbox
    public interface onItemCheckedListener {
        void onItemCheckedListener(int position, boolean isChecked);
    }

    public CustomListViewPeripheral(Context context, List<GroupItemPeripheral> groupItemList, EditPeripheralFragment parentFragment) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.groupItemList = groupItemList;
        this.parentFragment = parentFragment;
    }

    public CustomListViewPeripheral(Context context, List<GroupItemPeripheral> groupItemList, onItemCheckedListener listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.groupItemList = groupItemList;
        this.mListener = listener;
    }

    @Override
    public int getCount() {
        return groupItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return groupItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The color resource doubles as the row id, so rows with the same color share an id.
        return groupItemList.get(position).getColorResource();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        item = groupItemList.get(position);

        // convertView is ignored and a new row is always inflated. This stops old listeners from
        // carrying into reused rows, at the cost of one inflation per row shown.
        convertView = inflater.inflate(R.layout.list_itemcell_detail, parent, false);

        convertView.setTag(R.id.iconLeft_listdetail, convertView.findViewById(R.id.iconLeft_listdetail));
        convertView.setTag(R.id.title_listdetail, convertView.findViewById(R.id.title_listdetail));


        convertView.setTag(R.id.separator, convertView.findViewById(R.id.separator));

        ImageView leftIcon = convertView.findViewById(R.id.iconLeft_listdetail);
        leftIcon.setImageResource(item.getLeftIconResource());

        TextView title = convertView.findViewById(R.id.title_listdetail);
        title.setText(item.getTitle());
        convertView.setBackgroundColor(item.getColorResource());

        ImageView separator = convertView.findViewById(R.id.separator);
        // The separator is always hidden for these rows.
        separator.setVisibility(View.GONE);

        // if checkbox is setted make it checked or unchecked accord to its state
        CheckBox checkBox = convertView.findViewById(R.id.checkbox_listdetail);
        // A null checkbox status means the row has no checkbox, and the checkbox's visibility is
        // then left as the layout defines it.
        if (item.getCheckBoxStatus() != null) {
            // The checked state is set before the listener is attached, so binding the row does
            // not itself report a change.
            checkBox.setChecked(item.getCheckBoxStatus());
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // The fragment takes precedence over mListener. position is the row index
                    // captured when this row was bound.
                    if (parentFragment != null) {
                        parentFragment.peripheralChecked(position, isChecked);
                    } else {
                        mListener.onItemCheckedListener(position, isChecked);
                    }
                }
            });
        }

        return convertView;
    }
}
