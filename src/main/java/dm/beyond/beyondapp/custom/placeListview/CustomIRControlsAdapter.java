/*
 * Feeds a list of IRPeripheral models to a ListView, showing each peripheral's brand in a one-text
 * row. The row layout comes from ir_types_text. The inflater is created once from the
 * constructor's context and reused for every row.
 */
package dm.beyond.beyondapp.custom.placeListview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.models.IRPeripheral;

import java.util.ArrayList;
import java.util.List;

public class CustomIRControlsAdapter extends BaseAdapter {

    LayoutInflater inflater;
    /**
     * This initial empty list is always replaced by the constructor argument.
     */
    List<IRPeripheral> listIRPeripheral = new ArrayList<>();
    Context context;

    public CustomIRControlsAdapter(Context context, List<IRPeripheral> listIRPeripheral) {
        super();
        this.listIRPeripheral = listIRPeripheral;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return listIRPeripheral.size();
    }

    @Override
    public Object getItem(int position) {
        return listIRPeripheral.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id, 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A row is inflated only when none is recycled; a recycled convertView gets this
            // position's brand below.
            convertView = inflater.inflate(R.layout.ir_types_text, parent, false);
        }

        TextView myText = convertView.findViewById(R.id.ir_types_text);
        myText.setText(listIRPeripheral.get(position).getBrand());

        return convertView;

    }
}
