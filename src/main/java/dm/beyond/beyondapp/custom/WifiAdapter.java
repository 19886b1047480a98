/*
 * Lists Wi-Fi networks as rows, each with a network name and a signal-strength icon, read from two
 * parallel arrays that share indexes.
 */
package dm.beyond.beyondapp.custom;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dm.beyond.beyondapp.R;

public class WifiAdapter extends ArrayAdapter<String> {
    private final Activity context;
    /**
     * signalArray must be at least as long as this array, since getCount uses this length and
     * getView indexes both arrays.
     */
    private String[] ssidArray;
    private Integer[] signalArray;

    public WifiAdapter(Activity context, String[] ssidArray, Integer[] signalArray) {
        super(context, R.layout.item_list_wifi, ssidArray);
        this.context = context;
        this.ssidArray = ssidArray;
        this.signalArray = signalArray;
    }

    /**
     * Replaces both arrays without notifying the list. The ArrayAdapter's own backing list keeps
     * the constructor's array, and only getCount and getView read these fields.
     */
    public void setWifiParameters(String[] ssidArray, Integer[] signalArray) {
        this.ssidArray = ssidArray;
        this.signalArray = signalArray;
    }

    @Override
    public int getCount() {
        return ssidArray.length;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.item_list_wifi, null, true);
        TextView ssidText = rowView.findViewById(R.id.ssid_text);
        ImageView signalImage = rowView.findViewById(R.id.signal_image);
        ssidText.setText(ssidArray[position]);
        // The bands use strict comparisons: -70 fails > -65 but passes > -75, so it gets the good
        // icon, while exactly -85 falls through to poor.
        if(signalArray[position] > -65) {
            signalImage.setImageResource(R.drawable.wifi_strength_excellent);
        } else if(signalArray[position] > -75) {
            signalImage.setImageResource(R.drawable.wifi_strength_good);
        } else if(signalArray[position] > -85) {
            signalImage.setImageResource(R.drawable.wifi_strength_fair);
        } else {
            signalImage.setImageResource(R.drawable.wifi_strength_poor);
        }
        return rowView;
    }
}
