/*
 * Shows a grid of the Types values for picking a room type, then asks for a name and reports both
 * to the listener before leaving the screen. onCreateView inflates the layout, binds the header
 * and reads the "name" argument used to prefill the dialog. onActivityCreated builds the grid
 * items and the parallel roomsList in enum order and attaches the adapter. A tap maps its position
 * back to a type name, opens the name dialog, and the dialog's callback sends the event and then
 * triggers the activity's back action.
 */
package dm.beyond.beyondapp.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.custom.CustomGridView;
import dm.beyond.beyondapp.custom.GridViewItem;
import dm.beyond.beyondapp.utils.Helper;
import dm.beyond.beyondapp.utils.Types;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class ChangeRoomDetailAssetFragment extends Fragment {
   /**
    * Holds the view found by the grid id; populateView looks the same id up on it again, which
    * returns the view itself.
    */
   View customGridView;
   public PropertyChangeListener listener = null;
   /**
    * Kept index-aligned with gridViewItems: both get one entry per Types value in the same loop,
    * so a grid position names the tapped type here.
    */
   private final List<String> roomsList = new ArrayList<String>();
   /**
    * Used as the dialog's prefill; it stays empty when there are no arguments and becomes null
    * when the bundle lacks the "name" key.
    */
   private String currentName = "";
   private TextView headerTitle;
   private ImageView headerLeftButton;
   private ImageView headerRightButton;
   private ArrayList<GridViewItem> gridViewItems;

   /**
    * The listener is set as a field, not as an argument, so it is lost if the system recreates the
    * fragment, and the name dialog's callback then has no one to tell.
    */
   public static ChangeRoomDetailAssetFragment newInstance(PropertyChangeListener listener) {
      ChangeRoomDetailAssetFragment fragment = new ChangeRoomDetailAssetFragment();
      fragment.setListener(listener);
      return fragment;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_gridview, container, false);
      this.bindLayout(view);
      this.initializeHeader();
      this.defaultValues();
      // The list must exist before onActivityCreated appends to it, and the adapter is given this
      // same list.
      gridViewItems = new ArrayList<>();
      return view;
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      Types[] rooms = Types.values();
      // Enum declaration order sets the grid order, so the first constant is position 0 in both
      // lists.
      for (Types room : rooms) {
         String roomName = room.getName();
         this.roomsList.add(roomName);
         // The icon resource is looked up by the upper-cased type name with the "off" variant; the
         // type's own color tints the cell.
         GridViewItem item = new GridViewItem(roomName, room.getColor(), Helper
               .getHeaderResourceId(this.getResources(), roomName.toUpperCase(), getContext(), "off"), 0);
         this.gridViewItems.add(item);
      }
      this.populateView();
   }

   private void bindLayout(View view) {
      this.customGridView = view.findViewById(R.id.fragmentGridView);
      this.headerTitle = view.findViewById(R.id.header_text);
      this.headerLeftButton = view.findViewById(R.id.cancel_icon);
      this.headerRightButton = view.findViewById(R.id.ok_icon);
   }

   private void initializeHeader() {
      this.headerTitle.setText("Selecione o tipo");
      // Only the back arrow remains in the header; there is no confirm button because the dialog
      // confirms.
      this.headerRightButton.setVisibility(View.GONE);
      this.headerLeftButton.setImageResource(R.drawable.ic_arrow_back);
      this.headerLeftButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            ChangeRoomDetailAssetFragment.this.getActivity().onBackPressed();
         }
      });
   }

   private void populateView() {
      GridView gridView = this.customGridView.findViewById(R.id.fragmentGridView);
      gridView.setAdapter(new CustomGridView(this.customGridView.getContext(), this.gridViewItems));
      gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The grid position indexes roomsList directly, so the adapter must show items in list
            // order.
            final String roomName = ChangeRoomDetailAssetFragment.this.roomsList.get(position);
            ChangeRoomDetailAssetFragment.this.editRoomName(roomName);
         }
      });
   }

   private void defaultValues() {
      Bundle bundle = this.getArguments();
      // Without arguments currentName keeps its empty default.
      if (bundle == null) {
         return;
      }
      this.currentName = bundle.getString("name");
   }

   private void editRoomName(final String type) {
      new MaterialDialog.Builder(this.getContext())
            .title(R.string.edit_room_name)
            .inputRange(0, 20)
            .input("", this.currentName, false, new MaterialDialog.InputCallback() {
               @Override
               public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                  final String name = input.toString();
                  if (ChangeRoomDetailAssetFragment.this.listener != null)
                     ChangeRoomDetailAssetFragment.this.listener
                           .propertyChange(new PropertyChangeEvent(type, name, "", ""));
                  // Leaves the screen whether or not a listener was set.
                  ChangeRoomDetailAssetFragment.this.getActivity().onBackPressed();
               }
            })
            .positiveText("Ok")
            .show();
   }

   public void setListener(PropertyChangeListener listener) {
      this.listener = listener;
   }
}
