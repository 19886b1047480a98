/*
 * Shows the same Types grid as the room editor, but for scenes, and reports the chosen type and
 * typed name through whichever target the factory set. One factory gives two LiveData holders, the
 * other a PropertyChangeListener; every write is guarded by a null check, so either may be absent.
 * onCreate reads the prefill name and the scene object id from the arguments, onCreateView binds
 * the header, and onActivityCreated builds the items and the parallel sceneList. A tap posts the
 * type, opens the name dialog, and the dialog's Ok writes the name, notifies the listener and
 * triggers the activity's back action.
 */
package dm.beyond.beyondapp.fragments;

import android.arch.lifecycle.MutableLiveData;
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

public class ChangeSceneDetailAssetFragment extends Fragment {
   View customGridView;
   PropertyChangeListener listener;
   /**
    * Index-aligned with gridViewItems, since both are filled in the same loop, so a grid position
    * maps back to a type name.
    */
   private final List<String> sceneList = new ArrayList<String>();
   /**
    * Prefill for the name dialog, taken from "sceneName"; null when there are no arguments.
    */
   private String editedName;
   /**
    * Taken from "sceneObjectId"; it is stored but not read within this class.
    */
   String objectID;
   /**
    * Receives the tapped type name.
    */
   private MutableLiveData<String> currentType;
   /**
    * Receives the name typed in the dialog.
    */
   private MutableLiveData<String> currentName;
   private TextView headerTitle;
   private ImageView headerLeftButton;
   private ImageView headerRightButton;
   private ArrayList<GridViewItem> gridViewItems;

   /**
    * This factory sets only the LiveData targets, while the one below sets only the listener. The
    * grid click and the dialog write to whichever is set; a fragment recreated by the system has
    * neither.
    */
   public static ChangeSceneDetailAssetFragment newInstance(MutableLiveData<String> currentType,
         MutableLiveData<String> currentName) {
      ChangeSceneDetailAssetFragment fragment = new ChangeSceneDetailAssetFragment();
      fragment.setCurrentType(currentType);
      fragment.setCurrentName(currentName);
      return fragment;
   }

   public static ChangeSceneDetailAssetFragment newInstance(PropertyChangeListener listener) {
      ChangeSceneDetailAssetFragment fragment = new ChangeSceneDetailAssetFragment();
      fragment.setListener(listener);
      return fragment;
   }

   /**
    * Reachable only through the first factory.
    */
   private void setCurrentType(MutableLiveData<String> currentType) {
      this.currentType = currentType;
   }

   private void setCurrentName(MutableLiveData<String> currentName) {
      this.currentName = currentName;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if (this.getArguments() != null) {
         this.editedName = this.getArguments().getString("sceneName");
         this.objectID = this.getArguments().getString("sceneObjectId");
      }
   }

   public void setListener(PropertyChangeListener listener) {
      this.listener = listener;
   }



   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_gridview, container, false);
      // Created before onActivityCreated fills it and before the adapter takes it.
      this.gridViewItems = new ArrayList<>();
      this.bindLayout(view);
      this.initializeHeader();
      return view;
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      Types[] scenes = Types.values();
      // One grid cell per enum value, in declaration order.
      for (Types scene : scenes) {
         String sceneName = scene.getName();
         this.sceneList.add(sceneName);
         // The icon is looked up by the upper-cased name with the "off" variant, and the cell is
         // colored from the type.
         GridViewItem item = new GridViewItem(sceneName, scene.getColor(),
               Helper.getHeaderResourceId(this.getResources(), sceneName.toUpperCase(), getContext(), "off"), 0);
         this.gridViewItems.add(item);
      }
      populateView();
   }

   private void bindLayout(View view) {
      this.customGridView = view.findViewById(R.id.fragmentGridView);
      this.headerTitle = view.findViewById(R.id.header_text);
      this.headerLeftButton = view.findViewById(R.id.cancel_icon);
      this.headerRightButton = view.findViewById(R.id.ok_icon);
   }

   private void initializeHeader() {
      this.headerTitle.setText("Selecione o tipo");
      this.headerRightButton.setVisibility(View.GONE);
      this.headerLeftButton.setImageResource(R.drawable.ic_arrow_back);
      this.headerLeftButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            ChangeSceneDetailAssetFragment.this.getActivity().onBackPressed();
         }
      });
   }

   private void populateView() {
      GridView gridView = this.customGridView.findViewById(R.id.fragmentGridView);
      gridView.setAdapter(new CustomGridView(this.customGridView.getContext(), this.gridViewItems));
      gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes sceneList, so the adapter must keep list order.
            final String sceneName = ChangeSceneDetailAssetFragment.this.sceneList.get(position);
            // postValue schedules delivery on the main thread rather than setting the value at
            // once; the dialog opens either way.
            if (ChangeSceneDetailAssetFragment.this.currentType != null)
               ChangeSceneDetailAssetFragment.this.currentType.postValue(sceneName);
            ChangeSceneDetailAssetFragment.this.editSceneName(sceneName);
         }
      });
   }

   private void editSceneName(final String type) {
      new MaterialDialog.Builder(this.getContext())
            .title(R.string.edit_scene_name)
            .inputRange(0, 20)
            .input("", this.editedName, false, new MaterialDialog.InputCallback() {
               @Override
               public void onInput(@NonNull MaterialDialog dialog, CharSequence sceneName) {
                  final String name = sceneName.toString();
                  if (ChangeSceneDetailAssetFragment.this.currentName != null)
                     ChangeSceneDetailAssetFragment.this.currentName.setValue(name);
                  // The listener gets the type as the event source and the name as the property
                  // name.
                  if (ChangeSceneDetailAssetFragment.this.listener != null)
                     ChangeSceneDetailAssetFragment.this.listener
                           .propertyChange(new PropertyChangeEvent(type, name, "", ""));
                  // Leaves the screen after both targets have been written.
                  ChangeSceneDetailAssetFragment.this.getActivity().onBackPressed();
               }
            })
            .positiveText("Ok")
            .show();
   }

}
