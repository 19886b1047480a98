/*
 * Lets the user choose which macros belong to a scene and then rewrites the scene's macro entries
 * on Parse. Arguments are read in onCreate because configureHeader in onCreateView needs the scene
 * type. The list shows every macro in the shared PeripheralStructure, prechecked from the passed
 * id list, and check changes edit macroIds. The OK button removes the scene's existing macro
 * entries locally, deletes them in the background, and only after that delete succeeds creates and
 * saves one new entry per selected id, then leaves.
 */
package dm.beyond.beyondapp.fragments;

import android.arch.lifecycle.MediatorLiveData;
import android.arch.lifecycle.MutableLiveData;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.DeleteCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.custom.CustomListViewPeripheral;
import dm.beyond.beyondapp.custom.customListview.GroupItemPeripheral;
import dm.beyond.beyondapp.models.Macro;
import dm.beyond.beyondapp.models.PeripheralStructure;
import dm.beyond.beyondapp.models.Scene;
import dm.beyond.beyondapp.models.ScenePeripheral;
import dm.beyond.beyondapp.utils.Types;

import java.util.ArrayList;
import java.util.List;

public class ChooseMacroFragment extends Fragment implements CustomListViewPeripheral.onItemCheckedListener {

   private final String TAG = "ChooseMacroFragment";

   ListView listView;
   View parentView;
   private ConstraintLayout headerLayout;
   private TextView sceneNameTextView;
   private ImageButton okButton;
   private ImageButton cancelButton;
   /**
    * Points to the shared PeripheralStructure list; row positions index it, so
    * onItemCheckedListener maps a position to a macro through it.
    */
   private List<Macro> macros = new ArrayList<>();
   /**
    * The working selection of macro object ids; it starts from the argument list and is what
    * saveMacrosOnScene turns into entries.
    */
   private List<String> macroIds = new ArrayList<>();
   private String type;
   private String objectId;
   private MutableLiveData<Boolean> updateUi = new MediatorLiveData<>();

   public ChooseMacroFragment() {
   }

   /**
    * The factory sets no arguments, so the caller must still provide the bundle that bindValues
    * reads.
    */
   public static ChooseMacroFragment newInstance(MutableLiveData<Boolean> updateUi) {
      ChooseMacroFragment fragment = new ChooseMacroFragment();
      fragment.updateUi = updateUi;
      return fragment;
   }

   @Override
   public void onCreate(@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.bindValues();
   }

   @Nullable
   @Override
   public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
      this.parentView = inflater.inflate(R.layout.fragment_list_peripheral, container, false);
      this.bindLayout();
      this.configureHeader();
      this.populateView();
      return this.parentView;
   }

   private void bindValues() {
      Bundle bundle = this.getArguments();
      if (bundle == null) {
         Log.d(this.TAG, "No macros available");
         // Without arguments the screen is left at once and the fields stay null.
         this.getActivity().onBackPressed();
         return;
      }

      // The id list, scene type and scene object id come from three fixed argument keys.
      this.macroIds = bundle.getStringArrayList("macros-ids-peripheral-config");
      this.type = bundle.getString("scene-type-extra");
      this.objectId = bundle.getString("scene-object-id-extra");
   }

   private void bindLayout() {
      this.listView = this.parentView.findViewById(R.id.fragmentListView);
      this.headerLayout = this.parentView.findViewById(R.id.relativeLayout_header);
      this.okButton = this.parentView.findViewById(R.id.ok_icon);
      this.cancelButton = this.parentView.findViewById(R.id.cancel_icon);
      this.sceneNameTextView = this.parentView.findViewById(R.id.header_text);
   }

   private void configureHeader() {
      // The type string must name a Types constant once upper-cased, for example "generic" becomes
      // GENERIC; any other value makes valueOf throw.
      Types sceneType = Types.valueOf(this.type.toUpperCase());
      this.headerLayout.setBackgroundColor(sceneType.getColor());
      this.sceneNameTextView.setText(R.string.edit_peripheral_title);
      this.okButton.setImageResource(R.drawable.ic_check);
      this.okButton.setBackgroundColor(Color.TRANSPARENT);
      this.cancelButton.setImageResource(R.drawable.ic_close);
      this.cancelButton.setBackgroundColor(Color.TRANSPARENT);
      this.cancelButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            ChooseMacroFragment.this.getActivity().onBackPressed();
         }
      });
      this.okButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // Only the OK button saves; cancel leaves without touching the scene.
            ChooseMacroFragment.this.updateMacros();
         }
      });

   }

   private void populateView() {
      // The list is shared, not copied, so positions stay valid only while the singleton list is
      // unchanged.
      this.macros = PeripheralStructure.getInstance().macros;
      // With no macros there is nothing to choose, so the screen is left.
      if (this.macros == null || this.macros.isEmpty()) {
         Log.d(this.TAG, "No macros available");
         this.getActivity().onBackPressed();
         return;
      }

      final List<GroupItemPeripheral> itens = this.getItems(this.macros);

      CustomListViewPeripheral customList = new CustomListViewPeripheral(this.getContext(), itens, this);
      this.listView.setAdapter(customList);
   }

   private List<GroupItemPeripheral> getItems(List<Macro> macros) {
      final List<GroupItemPeripheral> list = new ArrayList<>();

      for (Macro macro : macros) {
         final GroupItemPeripheral item = new GroupItemPeripheral(macro.getName(), Types.GENERIC.getColor(),
               R.drawable.ic_timer_48dp, macroIds.contains(macro.getObjectId()));
         list.add(item);
      }
      return list;
   }

   @Override
   public void onItemCheckedListener(int position, boolean isChecked) {
      final String macroObjectId = this.macros.get(position).getObjectId();
      // Only real changes edit the list: checking a present id or unchecking an absent one does
      // nothing, so ids are never duplicated.
      if (macroIds.contains(macroObjectId) && !isChecked) {
         macroIds.remove(macroObjectId);
      } else if (!macroIds.contains(macroObjectId) && isChecked) {
         macroIds.add(macroObjectId);
      }

   }

   private void updateMacros() {
      final Scene scene = PeripheralStructure.findSceneByObjectId(this.objectId);
      if (scene == null){
         // With no matching scene nothing is deleted or saved.
         Log.d(this.TAG,"Error on update macros on scene");
         this.getActivity().onBackPressed();
         return;
      }

      // Macro entries are dropped first and recreated from the current selection
      final List<ScenePeripheral> peripheralsToRemove = new ArrayList<>();
      final List<ScenePeripheral> scenePeripheralList = scene.getScenePeripheralList();
      if (scenePeripheralList != null) {
         for (ScenePeripheral scenePeripheral : scenePeripheralList) {
            // Entries without a macro belong to other peripherals and are kept.
            if (scenePeripheral.getMacro() == null) {
               continue;
            }
            peripheralsToRemove.add(scenePeripheral);
         }
         // The local list drops the old macro entries before the remote delete; if that delete
         // fails, the local list stays without them and no new entries are saved.
         scenePeripheralList.removeAll(peripheralsToRemove);
      }

      ParseObject.deleteAllInBackground(peripheralsToRemove, new DeleteCallback() {
         @Override
         public void done(ParseException e) {
            if (e != null){
               Log.d(TAG,"Unable to delete macros");
               return;
            }

            // Saving runs only after a successful delete, so the old and new entries are never
            // both stored.
            saveMacrosOnScene();
         }
      });
   }

   private void saveMacrosOnScene() {
      // The scene is looked up again here because this runs later, inside the delete callback.
      final Scene scene = PeripheralStructure.findSceneByObjectId(this.objectId);
      final List<ScenePeripheral> scenePeripherals = new ArrayList<>();
      // One new entry per selected id, each linked to both the macro and the scene.
      for (String macroId : this.macroIds) {
         final Macro macro = PeripheralStructure.findMacroByObjectId(macroId);
         final ScenePeripheral scenePeripheral = new ScenePeripheral();
         scenePeripheral.setMacro(macro);
         scenePeripheral.setScene(scene);
         scenePeripherals.add(scenePeripheral);
      }
      // Scenes without entries get an empty list so the new ones can be appended.
      if (scene.getScenePeripheralList() == null) {
         scene.setScenePeripheralList(new ArrayList<ScenePeripheral>());
      }
      // The local scene gets the entries before the save finishes, and they stay even if the save
      // fails.
      scene.getScenePeripheralList().addAll(scenePeripherals);

      ParseObject.saveAllInBackground(scenePeripherals, new SaveCallback() {
         @Override
         public void done(ParseException e) {
            if (e != null){
               // A failed save only logs, and the screen stays open.
               Log.d(TAG,"Unable to save");
               return;
            }

            ChooseMacroFragment.this.onSaved();
         }
      });
   }

   private void onSaved() {
      // A detached fragment has already left.
      if (this.getActivity() == null) return;
      this.getActivity().onBackPressed();
   }
}
