/*
 * Lists Wi-Fi scan results in a RecyclerView, as a single list or as a grid depending on the
 * column count in its arguments. On view creation it turns Wi-Fi on if it is off. It then hands
 * the results field and the host's tap listener to the adapter.
 */
package dm.beyond.beyondapp.fragments;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.custom.MyWifiRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A fragment representing a list of Items.
 */
public class OldWifiFragment extends Fragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Stays 1 when no arguments are set; any value of 1 or less gives a single-column list.
     */
    private int mColumnCount = 1;
    /**
     * Set in onAttach only when the host implements the callback, and cleared in onDetach, so it
     * may be null when it reaches the adapter.
     */
    private OnListFragmentInteractionListener mListener;
    ArrayList<HashMap<String, String>> arraylist = new ArrayList<HashMap<String, String>>();
    WifiManager wifi;
    int size = 0;
    List<ScanResult> results;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public OldWifiFragment() {
    }

    /**
     * The column count goes into the arguments bundle, and onCreate reads it back from there.
     */
    @SuppressWarnings("unused")
    public static OldWifiFragment newInstance(int columnCount) {
        OldWifiFragment fragment = new OldWifiFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity receives the taps when it implements the interaction callback.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wifi_list, container, false);
        // The Wi-Fi service is taken from the application context rather than from the activity.
        wifi = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Check for wifi is disabled
        if (!wifi.isWifiEnabled()) {
            Toast.makeText(getContext(), "wifi is disabled..making it enabled", Toast.LENGTH_LONG).show();
            // Wi-Fi is switched on every time the view is created while it is off, and a long
            // toast announces it.
            wifi.setWifiEnabled(true);
        }
        getWifiList();
        // Set the adapter
        if (view instanceof RecyclerView) {
            // Layout setup runs only when the inflated root is itself a RecyclerView.
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            // A column count of 3 gives a three-column grid, while 0 or 1 gives a vertical list.
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }
            recyclerView.setAdapter(new MyWifiRecyclerViewAdapter(results, mListener));
        }
        return view;
    }

    private void getWifiList(){

    }

    /**
     * Callback for interactions with an item of the list.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(ScanResult item);
    }
}
