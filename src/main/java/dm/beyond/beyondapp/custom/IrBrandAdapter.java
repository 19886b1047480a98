/*
 * Backs a ListView of IR peripherals, showing each one's brand in a single text row. Items arrive
 * one at a time through addItem or are dropped together by clear. Each change calls
 * notifyDataSetChanged so the list redraws.
 */
package dm.beyond.beyondapp.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.models.IRPeripheral;

import java.util.ArrayList;

public class IrBrandAdapter extends BaseAdapter {

    private ArrayList<IRPeripheral> mIrPeripheralList = new ArrayList<>();

    private LayoutInflater mInflater;

    public IrBrandAdapter(Context context) {
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addItem(final IRPeripheral item) {
        // Each add triggers its own redraw, so adding n items refreshes the list n times.
        mIrPeripheralList.add(item);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mIrPeripheralList.size();
    }

    @Override
    public Object getItem(int position) {
        return mIrPeripheralList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so ids are not stable across a clear and a re-add.
        return position;
    }

    public void clear() {
        mIrPeripheralList.clear();
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a fresh row inflates the layout and looks up its TextView; a recycled row reuses
        // the holder stored in its tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.ir_types_text, null);
            holder.textView = convertView.findViewById(R.id.ir_types_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.textView.setText(mIrPeripheralList.get(position).getBrand());
        return convertView;
    }

    private static class ViewHolder {
        private TextView textView;
    }
}
