/*
 * Shows a grid with one tile per room type and turns a tap into a new room. onCreateView inflates
 * the shared grid layout and sets up the header, then onActivityCreated fills gridViewItems from
 * Types.values() and attaches the adapter. A tap opens a name dialog prefilled with the type's
 * readable name. Confirming it hands the chosen name and type to RoomDetailFragment in create
 * mode, along with the listener given to newInstance.
 */
package dm.beyond.beyondapp.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.activities.NavigationBaseActivity;
import dm.beyond.beyondapp.custom.CustomGridView;
import dm.beyond.beyondapp.custom.GridViewItem;
import dm.beyond.beyondapp.custom.MenuAdapter;
import dm.beyond.beyondapp.utils.Helper;
import dm.beyond.beyondapp.utils.Types;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class CreateRoomFragment extends Fragment {

    private final List<String> roomsList = new ArrayList<>();
    /**
     * Holds the view found by fragmentGridView. populateView looks up the same id again on it,
     * which returns the view itself, because findViewById also matches the view it is called on.
     */
    View customGridView;
    /**
     * Grid tile data, index-aligned with Types.values(). A fresh list is made in each
     * onCreateView, so a rebuilt view does not keep tiles from the last one.
     */
    private ArrayList<GridViewItem> gridViewItems;
    private PropertyChangeListener listener;
    private TextView headerTitle;
    private ImageView headerLeftButton;
    private ImageView headerRightButton;

    /**
     * Passes the listener through a setter rather than through arguments; it is later handed on to
     * RoomDetailFragment.newInstance.
     */
    public static CreateRoomFragment newInstance(PropertyChangeListener listener) {
        CreateRoomFragment createRoomFragment = new CreateRoomFragment();
        createRoomFragment.setListener(listener);
        return createRoomFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_gridview, container, false);
        gridViewItems = new ArrayList<>();
        bindLayout(view);
        initializeHeader();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // One tile per Types constant, in declaration order, so a grid position equals the ordinal
        // of its type. The icon is the header resource for the type's "off" state, and the fourth
        // value is 0 for every tile.
        Types[] types = Types.values();
        for (Types type : types) {
            String roomName = type.getName();
            roomsList.add(roomName);

            GridViewItem pair = new GridViewItem(roomName,
                    type.getColor(),
                    Helper.getHeaderResourceId(getResources(), roomName, getContext(), "off"),
                    0,
                    type.getReadableName(getContext()));
            gridViewItems.add(pair);
        }
        populateView();
    }

    private void bindLayout(View view) {
        customGridView = view.findViewById(R.id.fragmentGridView);
        headerTitle = view.findViewById(R.id.header_text);
        headerLeftButton = view.findViewById(R.id.cancel_icon);
        headerRightButton = view.findViewById(R.id.ok_icon);
    }

    private void initializeHeader() {
        headerTitle.setText(R.string.creating_room);
        // The grid has no confirm action, so the right header icon is hidden and the left one
        // becomes a menu toggle.
        headerRightButton.setVisibility(View.GONE);

        headerLeftButton.setImageResource(R.drawable.ic_menu_black_24dp);
        headerLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The menu is a static on NavigationBaseActivity, shared with other screens. A tap
                // closes it when it is open and shows it otherwise.
                MenuAdapter menu = NavigationBaseActivity.menu;
                if (menu.isOpen()) {
                    menu.close();
                } else {
                    menu.showMenu();
                }
            }
        });
    }

    private void populateView() {
        final GridView mGridView = customGridView.findViewById(R.id.fragmentGridView);
        mGridView.setAdapter(new CustomGridView(customGridView.getContext(), gridViewItems));
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Both names come from the tapped tile, so position must index gridViewItems in
                // the order the adapter was given it.
                String roomReadableName = gridViewItems.get(position).getReadableName();
                String roomType = gridViewItems.get(position).getName();
                Log.d("CreateRoomFragment", "Room name for choosed: " + roomType +
                " or " + gridViewItems.get(position).getReadableName());
                editRoomName(roomType, roomReadableName);
            }
        });
    }

    private void editRoomName(final String roomType, String roomReadableName) {
        // The dialog caps input at 20 characters and is prefilled with the readable type name. The
        // false argument refuses empty input, so the callback receives a non-empty name.
        new MaterialDialog.Builder(getContext())
                .title(R.string.edit_room_name)
                .inputRange(0, 20)
                .input("", roomReadableName, false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                        String roomName = input.toString();
                        onRoomCreated(roomName, roomType);
                    }
                }).positiveText("Ok")
                .show();
    }

    /**
     * Opens the room detail screen to create a room with the chosen name and type
     */
    private void onRoomCreated(String roomReadableName, String roomType) {
        // The detail screen gets the type, the typed name and roomCreateOperation set to true
        // through its arguments, and the listener through its factory.
        RoomDetailFragment roomDetailFragment = RoomDetailFragment.newInstance(listener);
        Bundle bundle = new Bundle();
        bundle.putString("roomType", roomType);
        bundle.putString("roomName", roomReadableName);
        bundle.putBoolean("roomCreateOperation", true);
        roomDetailFragment.setArguments(bundle);

        FragmentTransaction trans = getFragmentManager().beginTransaction();
        // Added to the back stack so Back returns to this grid. replace swaps this fragment out of
        // view_content.
        trans.addToBackStack(null);
        trans.replace(R.id.view_content, roomDetailFragment);
        trans.commit();
    }

    public void setListener(PropertyChangeListener listener) {
        this.listener = listener;
    }

}
