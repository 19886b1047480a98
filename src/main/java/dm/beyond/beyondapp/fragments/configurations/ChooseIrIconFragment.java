/*
 * Fills a grid with one item per IRCommandIcons value, each wrapping a new IRCommand whose icon is
 * the value's lowercase name. The adapter calls back onCommandSelected with this fragment as its
 * listener, and the selection is forwarded to mListener as the command's asset name. The listener
 * comes from setListener or from onAttach when the host implements the interface.
 */
package dm.beyond.beyondapp.fragments.configurations;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.custom.CustomIRGridViewAdapter;
import dm.beyond.beyondapp.custom.GridViewIRItem;
import dm.beyond.beyondapp.models.IRCommand;
import dm.beyond.beyondapp.utils.Helper;
import dm.beyond.beyondapp.utils.IRCommandIcons;

import java.util.ArrayList;
import java.util.List;

public class ChooseIrIconFragment extends Fragment implements CustomIRGridViewAdapter.CustomIRGridViewAdapterListener {
  /**
   * onAttach overwrites this only when the cast succeeds; if neither path sets it, a selection
   * throws on null.
   */
  ChooseIrIconFragmentListener mListener;

  GridView iconsGridView;
  List<GridViewIRItem> icons;

  View view;


  public interface ChooseIrIconFragmentListener {
    public void onIconChoosed(String icon);
  }

  public void setListener(ChooseIrIconFragmentListener listener) {
    mListener = listener;
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    view = inflater.inflate(R.layout.fragment_choose_ir_icon, container, false);

    iconsGridView = view.findViewById(R.id.fragmentIRGridView);
    configureIcons();

    return view;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    try {
      mListener = (ChooseIrIconFragmentListener) context;
      Log.i("IRPeripheral", "mListener in ChooseIrIcon success");
    } catch (ClassCastException ex) {
      // A failed cast is only logged, leaving mListener as set by setListener or null.
      ex.printStackTrace();
    }
  }


  private void configureIcons() {
    icons = new ArrayList<>();

    for (IRCommandIcons icon: IRCommandIcons.values()) {
      IRCommand command = new IRCommand();
      // The lowercase irCommandName is both the stored icon name and the key used to look up the
      // drawable resource.
      command.setIcon(icon.irCommandName().toLowerCase());
      // Each item gets the looked-up resource id and two empty strings along with its command.
      GridViewIRItem item = new GridViewIRItem(Helper.getIRIconsResourceId(getResources(), icon.irCommandName().toLowerCase(), getContext()), "", "", command);
      icons.add(item);
    }

    // Passing this as the adapter's listener routes taps to onCommandSelected.
    CustomIRGridViewAdapter adapter = new CustomIRGridViewAdapter(getContext(), icons, null, (AppCompatActivity) getActivity(), this);
    adapter.setActionListenersCode(CustomIRGridViewAdapter.NEW_COMMAND_ACTION_LISTENERS);
    iconsGridView.setAdapter(adapter);
  }

  @Override
  public void onCommandSelected(IRCommand command) {
    // Forwards the asset name of the command the adapter reports.
    mListener.onIconChoosed(command.getAssetName());
  }
}
