/*
 * Shows the commands of a custom IR control in a grid and passes every user action to the host
 * activity through EditIrCustomFragmentListener, which onAttach requires the activity to
 * implement. The command list comes in through newInstance or setCommands as a plain field, while
 * the peripheral comes from the fragment arguments in onCreate. onCreateView then builds the grid
 * and wires the buttons, and both steps read those two values. The host handles adding, renaming,
 * editing and saving; this fragment only prepares a new command or filters a new name first.
 */
package dm.beyond.beyondapp.fragments.configurations;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.custom.CustomIRGridViewAdapter;
import dm.beyond.beyondapp.custom.GridViewIRItem;
import dm.beyond.beyondapp.models.IRCommand;
import dm.beyond.beyondapp.models.IRPeripheral;
import dm.beyond.beyondapp.utils.Helper;

import java.util.ArrayList;
import java.util.List;

public class EditIrCustomFragment extends Fragment implements CustomIRGridViewAdapter.CustomIRGridViewAdapterListener {
    GridView gridViewIR;
    Button addCommandButton;
    Button changeNameButton;
    Button saveControlButton;
    TextView title;
    TextView noCommandsTextView;

    View view;

    /**
     * Read from the arguments under "extra-ir-command"; configureListeners and the rename dialog
     * call getBrand on it, so the arguments must carry an IRPeripheral before the view is created.
     */
    IRPeripheral parentIRPeripheral;

    // Default empty command list
    List<IRCommand> commandList = new ArrayList<>();

    EditIrCustomFragmentListener mListener;

    public EditIrCustomFragment() { }

    public static EditIrCustomFragment newInstance(List<IRCommand> irCommandList){
        EditIrCustomFragment fragment = new EditIrCustomFragment();
        // The list is held in a field, not in the arguments bundle, so it lives only on this
        // instance.
        fragment.setCommands(irCommandList);
        return fragment;
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null){
            // Obtain irPeripheral
            parentIRPeripheral = (IRPeripheral) getArguments().getSerializable("extra-ir-command");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity is the only listener; a context that doesn't implement the
            // interface fails here with a RuntimeException that names that context.
            mListener = (EditIrCustomFragmentListener) context;
        } catch (ClassCastException e){
            throw new RuntimeException(context.toString() + " must implement EditIrCustomFragmentListener");
        }
    }

    @Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                                 @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_ir_edit_commands, container, false);
        title = view.findViewById(R.id.title);
        gridViewIR = view.findViewById(R.id.edit_commands_ir_grid_view);
        addCommandButton = view.findViewById(R.id.add_command_button);
        changeNameButton = view.findViewById(R.id.change_name_button);
        saveControlButton = view.findViewById(R.id.save_control_button);
        noCommandsTextView = view.findViewById(R.id.ir_control_no_commands);

        populateIRGridView();
        configureListeners();
        return view;
    }

    /**
     * Takes the grid branch whenever there is at least one command. Each command becomes a cell
     * holding its icon resource id (looked up by the lowercased asset name), its code, its
     * function and the command itself, so the adapter can pass the command back on selection.
     */
    private void populateIRGridView() {
        if (commandList.size() > 0) {
            List<GridViewIRItem> list = new ArrayList<>();
                for (IRCommand irCommand : commandList){
                list.add(
                        new GridViewIRItem(
                                Helper.getIRIconsResourceId(getResources(),
                                        irCommand.getAssetName().toLowerCase(),
                                        getActivity()),
                                irCommand.getCode(),
                                irCommand.getFunction(), irCommand)
                );
            }

            // Fill the grid with empty items up to 15 cells.
            while (list.size() < 15) { list.add(new GridViewIRItem(0,"","", null)); }

            // With 4 commands the padding loop adds 11 blank cells (icon 0, empty code and
            // function, null command); with 15 or more it adds none. The adapter gets null as its
            // third argument and this fragment as its listener.
            CustomIRGridViewAdapter adapter = new
                    CustomIRGridViewAdapter(getContext(), list, null,
                    (AppCompatActivity)getActivity(), this);

            // The edit-command mode sends selections back through onCommandSelected.
            adapter.setActionListenersCode(CustomIRGridViewAdapter.EDIT_COMMAND_ACTION_LISTENERS);

            gridViewIR.setAdapter(adapter);
            // In the grid case the empty-state text and the line1 and line2 views are hidden.
            noCommandsTextView.setVisibility(View.GONE);
            view.findViewById(R.id.line1).setVisibility(View.GONE);
            view.findViewById(R.id.line2).setVisibility(View.GONE);
        } else {
            // With no commands the grid is hidden and the empty-state text and the line1 and line2
            // views are shown instead.
            gridViewIR.setVisibility(View.GONE);
            noCommandsTextView.setVisibility(View.VISIBLE);
            view.findViewById(R.id.line1).setVisibility(View.VISIBLE);
            view.findViewById(R.id.line2).setVisibility(View.VISIBLE);
        }
    }

    private void configureListeners() {
        // The title shows the peripheral's brand, the same value the rename dialog offers as its
        // hint and compares new names against.
        title.setText(parentIRPeripheral.getBrand());
        addCommandButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { addNewIRCommand(); }
        });

        changeNameButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                buildChangeNameDialog().build().show();
            }
        });

        saveControlButton.setOnClickListener(new View.OnClickListener() {
            // The host handles saving; the fragment passes no data with it.
            @Override public void onClick(View view) { mListener.onControlSaved(); }
        });
    }

    /**
     * Must be called before onCreateView, since populateIRGridView reads the list only there;
     * later calls do not refresh the grid.
     */
    public void setCommands(List<IRCommand> list) { commandList = list; }

    @Override public void onCommandSelected(IRCommand irCommandSelected) {
        mListener.onStartEditCommand(irCommandSelected);
    }

    /**
     * Returns an unbuilt builder, so the caller builds and shows it. Input is limited to 0 to 20
     * characters, the current brand is the hint with an empty prefill, and the false flag
     * disallows empty input; the entered text goes to updateIRPeripheralName.
     */
    public MaterialDialog.Builder buildChangeNameDialog() {
        return new MaterialDialog.Builder(getContext())
                .title(getString(R.string.enter_new_control_name))
                .positiveText(R.string.update)
                .negativeText(R.string.cancel)
                .inputRange(0, 20)
                .input(parentIRPeripheral.getBrand(), "", false,
                        new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog dialog, CharSequence input) {
                                updateIRPeripheralName(input.toString());
                            }
                        });
    }

    private void addNewIRCommand() {
        IRCommand irCommand = new IRCommand();
        // Ties the new command to this peripheral, e.g. objectId "abc" gives code set
        // "custom_abc"; the RF flag is copied from the peripheral.
        irCommand.setCodeSet("custom_"+parentIRPeripheral.getObjectId());
        irCommand.setRF(parentIRPeripheral.getRf());
        // Only the code set and RF flag are set here; the host takes the command over from this
        // point.
        mListener.onAddNewCommand(irCommand);
    }

    private void updateIRPeripheralName(String newName) {
        // A name that is blank after trimming, such as "   ", or equal to the current brand is
        // dropped without telling the host.
        if (newName.trim().isEmpty() || newName.equals(parentIRPeripheral.getBrand())) { return; }
        mListener.onUpdateIrPeripheralName(newName);
    }

    /**
     * Host-side callbacks; onAttach casts the activity to this type.
     */
    public interface EditIrCustomFragmentListener {
        void onAddNewCommand(IRCommand newCommand);
        void onUpdateIrPeripheralName(String newName);
        void onStartEditCommand(IRCommand editedCommand);
        void onControlSaved();
    }
}
