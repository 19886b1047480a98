/*
 * Shows every IR command of one peripheral in a grid, reports the tapped command to a listener
 * supplied by the caller, then goes back. The peripheral arrives as a Parcelable in the fragment
 * arguments. onCreateView inflates the grid, turns each command into a GridViewIRItem and wires
 * the adapter's selection callback to handleCommandChoosed.
 */
package dm.beyond.beyondapp.custom;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.fragments.macro.ChooseIrCommandActivity;
import dm.beyond.beyondapp.models.IRCommand;
import dm.beyond.beyondapp.models.Peripheral;
import dm.beyond.beyondapp.utils.Helper;

import java.util.ArrayList;
import java.util.List;

public class ChooseFromAllIrCommand extends Fragment {

    private View parentView;
    private CustomGridViewIR irView;
    /**
     * Held only in this field, not in the arguments, so it must be set through newInstance or
     * setListener before any command is tapped.
     */
    private ChooseIrCommandActivity.IrChooseListener mListener;
    private Peripheral peripheral;

    public static ChooseFromAllIrCommand newInstance(ChooseIrCommandActivity.IrChooseListener listener) {
        ChooseFromAllIrCommand fragment = new ChooseFromAllIrCommand();
        fragment.setListener(listener);
        return fragment;
    }

    public void setListener(ChooseIrCommandActivity.IrChooseListener listener) {
        this.mListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        parentView = inflater.inflate(R.layout.fragment_ir_gridview, container, false);
        bindLayout();
        populateFromBundle(getArguments());

        return parentView;
    }

    private void bindLayout() {
        irView = parentView.findViewById(R.id.fragmentIRGridView);
    }

    private void populateFromBundle(Bundle arguments) {
        // With no arguments there is nothing to show, so the fragment backs out of its activity at
        // once.
        if (arguments == null) {
            getActivity().onBackPressed();
            return;
        }

        this.peripheral = arguments.getParcelable("ir-peripheral-extra");
        // A missing peripheral or a missing command list leaves the grid without an adapter, so it
        // shows nothing.
        if (peripheral == null) return;

        if (peripheral.getAllIrCommands() == null) return;

        List<GridViewIRItem> items = getItemsFromPeripheral(peripheral);
        CustomIRGridViewAdapter adapterIR = new CustomIRGridViewAdapter(getContext(), items, peripheral, (AppCompatActivity) getActivity(), new CustomIRGridViewAdapter.CustomIRGridViewAdapterListener() {
            @Override
            public void onCommandSelected(IRCommand command) {
                handleCommandChoosed(command);
            }
        });
        adapterIR.setActionListenersCode(CustomIRGridViewAdapter.EDIT_COMMAND_ACTION_LISTENERS);
        irView.setAdapter(adapterIR);
    }

    private List<GridViewIRItem> getItemsFromPeripheral(Peripheral peripheral) {
        List<GridViewIRItem> items = new ArrayList<>();
        for (IRCommand command: peripheral.getAllIrCommands()) {
            String commandCode = command.getCode();
            // A command with no code is shown with an empty label instead of null.
            if (commandCode == null)
                commandCode = "";
            // The icon is looked up by the lowercased asset name, while the item keeps the asset
            // name in its original casing.
            int headerOff = Helper.getIRIconsResourceId(getResources(), command.getAssetName().toLowerCase(), getContext());
            String assetName = command.getAssetName();

            items.add(new GridViewIRItem(headerOff, commandCode, assetName, command));
        }
        return items;
    }

    private void handleCommandChoosed(IRCommand command) {
        // The listener is notified before going back, so the caller already holds the command and
        // the peripheral when its screen returns.
        mListener.onCommandChoosed(command, peripheral);
        getActivity().onBackPressed();
    }
}
