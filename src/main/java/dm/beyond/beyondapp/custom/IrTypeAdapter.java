/*
 * Backs a ListView of IR device types that can mix plain rows with section headers. addItem
 * appends the device and its device name to two parallel lists, so index i in both always refers
 * to the same entry. getItemViewType marks positions held in sectionHeader as separators, and
 * getView inflates the header or text layout to match. Each row shows the device's readable name,
 * or the stored name when the entry is null.
 */
package dm.beyond.beyondapp.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.utils.IrDeviceType;

import java.util.ArrayList;
import java.util.TreeSet;

public class IrTypeAdapter extends BaseAdapter {

    public static final int TYPE_ITEM = 0;
    public static final int TYPE_SEPARATOR = 1;
    private ArrayList<IrDeviceType> mIRDeviceList = new ArrayList<>();
    private ArrayList<String> mNameList = new ArrayList<>();
    /**
     * Holds positions, not items, that render as section headers; any position not present here
     * renders as a normal row.
     */
    private TreeSet<Integer> sectionHeader = new TreeSet<>();

    private LayoutInflater mInflater;

    public IrTypeAdapter(Context context) {
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addItem(final IrDeviceType item) {
        mIRDeviceList.add(item);
        mNameList.add(item.deviceName());
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover both TYPE_ITEM (0) and TYPE_SEPARATOR (1). ListView expects every type to be
        // below this count and recycles a convertView only into a row of the same type.
        return 2;
    }

    @Override
    public int getCount() {
        return mIRDeviceList.size();
    }

    @Override
    public IrDeviceType getItem(int position) {
        return mIRDeviceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder ;
        // Because recycling is per type, a non-null convertView already has the layout for this
        // type and its holder in the tag.
        int type = getItemViewType(position);
        if (convertView == null) {
            holder = new ViewHolder();
            switch (type) {
                case TYPE_ITEM:
                    v = mInflater.inflate(R.layout.ir_types_text, null);
                    holder.textView = v.findViewById(R.id.ir_types_text);
                    break;
                case TYPE_SEPARATOR:
                    v = mInflater.inflate(R.layout.ir_types_header, null);
                    holder.textView = v.findViewById(R.id.ir_types_header);
                    break;
                default:
                    break;
            }
            v.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if(mIRDeviceList.get(position) == null){
            holder.textView.setText(mNameList.get(position));
        }else {
            holder.textView.setText(mIRDeviceList.get(position).readableName());
        }
        return v;
    }
    public static class ViewHolder {
        public TextView textView;
    }
}
