/*
 * Shows each Wi-Fi scan result as a row with its SSID. onCreateViewHolder inflates a row, and its
 * ViewHolder keeps the SSID view. onBindViewHolder fills that view for a position and sets a click
 * listener that passes the row's result to the fragment's listener.
 */
package dm.beyond.beyondapp.custom;

import android.net.wifi.ScanResult;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.fragments.OldWifiFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Recycler adapter for OldWifiFragment: one item_list_wifi row per scan result showing its SSID; a
 * tap hands the result to the listener.
 */
public class MyWifiRecyclerViewAdapter extends RecyclerView.Adapter<MyWifiRecyclerViewAdapter.ViewHolder> {

    private final List<ScanResult> results;
    private final OldWifiFragment.OnListFragmentInteractionListener listener;

    public MyWifiRecyclerViewAdapter(List<ScanResult> results, OldWifiFragment.OnListFragmentInteractionListener listener) {
        // A null list becomes an empty one, so getItemCount returns 0. A list that is passed in is
        // kept as is, not copied.
        this.results = results == null ? new ArrayList<ScanResult>() : results;
        this.listener = listener;
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list_wifi, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final ScanResult result = results.get(position);
        holder.ssid.setText(result.SSID);
        // The listener is set again at each bind, so a recycled row reports the result at its
        // current position rather than at its earlier one.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OldWifiFragment sets its listener only when its activity takes the taps.
                if (listener != null) {
                    listener.onListFragmentInteraction(result);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return results.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView ssid;

        ViewHolder(View itemView) {
            super(itemView);
            // The view is looked up once per row and reused on every bind.
            ssid = itemView.findViewById(R.id.ssid_text);
        }
    }
}
