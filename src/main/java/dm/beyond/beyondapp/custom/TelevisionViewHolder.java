/*
 * Binds one IR peripheral row, taking its title, icon and background colour from the item. Below
 * the row sits a grid of the peripheral's favourite commands, followed by one extra "all" cell.
 * Tapping the row shows or hides that grid. A command picked in the grid is passed, together with
 * the row's peripheral, to the listener carried by the item, so onBind must run before any grid
 * tap.
 */
package dm.beyond.beyondapp.custom;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.fragments.macro.ChooseIrCommandActivity;
import dm.beyond.beyondapp.models.IRCommand;
import dm.beyond.beyondapp.models.Peripheral;
import dm.beyond.beyondapp.utils.Helper;

import java.util.ArrayList;
import java.util.List;

class TelevisionViewHolder extends IrPeripheralsAdapter.ViewHolder {
    ImageView leftIcon;
    TextView title;
    TextView subtitle;
    View background;
    CustomGridViewIR commandsView;

    /**
     * Stored during configureCommands so that onCommandChoosed can report which peripheral a grid
     * selection belongs to.
     */
    Peripheral peripheral;
    ChooseIrCommandActivity.IrChooseListener mListener;

    TelevisionViewHolder(View itemView) {
        super(itemView);
        this.leftIcon = itemView.findViewById(R.id.iconLeft_listdetail);
        this.title = itemView.findViewById(R.id.title_listdetail);
        this.subtitle = itemView.findViewById(R.id.subtitle_listdetail);
        this.background = itemView.findViewById(R.id.peripheral_cell);
        this.commandsView = itemView.findViewById(R.id.ir_gridview);
    }

    @Override
    void onBind(IrPeripheralsAdapter.Item item) {
        // The adapter must hand this holder an IrPeripheralItem; any other Item type throws
        // ClassCastException here.
        IrPeripheralItem peripheralItem = (IrPeripheralItem) item;

        setDefaultValues(peripheralItem);
        configureCommands(peripheralItem);
        configureListeners();
    }

    private void setDefaultValues(IrPeripheralItem irItem) {
        this.title.setText(irItem.getTitle());
        this.leftIcon.setImageResource(irItem.getLeftIcon());

        int color = irItem.getColor();
        this.background.setBackgroundColor(color);
    }

    private void configureListeners() {
        this.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any state other than VISIBLE, including INVISIBLE, switches the grid to VISIBLE,
                // so taps alternate between shown and collapsed.
                int visibility = commandsView.getVisibility();

                if (visibility == View.VISIBLE) {
                    commandsView.setVisibility(View.GONE);
                } else {
                    commandsView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void configureCommands(IrPeripheralItem irItem) {
        Peripheral p = irItem.peripheral;
        this.peripheral = irItem.peripheral;
        AppCompatActivity a = irItem.activity;
        this.mListener = irItem.mListener;

        Context c = itemView.getContext();
        List<GridViewIRItem> commandsItems = new ArrayList<>();

        List<IRCommand> commands = p.getFavoriteCommands();

        for(IRCommand command : commands) {
            // Each favourite command needs a non-null asset name, which is lowercased before it is
            // used to look up the icon resource.
            String assetName = command.getAssetName().toLowerCase();
            String command_code = command.getCode();
            String function = command.getFunction();

            // A missing code is replaced with an empty string so the grid cell always gets a
            // non-null code.
            if (command_code == null) {
                command_code = "";
            }

            Resources res = c.getResources();
            int pin_id = Helper.getIRIconsResourceId(res, assetName, c);

            GridViewIRItem item = new GridViewIRItem(pin_id, command_code, function, command);
            commandsItems.add(item);
        }

        Resources res = c.getResources();
        int pin_id = Helper.getIRIconsResourceId(res, "all", c);

        // The "all" cell is appended after every favourite, so with two favourites the grid holds
        // three cells, and the last one carries an empty IRCommand.
        IRCommand command = new IRCommand();
        GridViewIRItem item = new GridViewIRItem(pin_id, "all", "all", command);
        commandsItems.add(item);

        CustomIRGridViewAdapter viewAdapter = new CustomIRGridViewAdapter(c, commandsItems, p, a,
                new CustomIRGridViewAdapter.CustomIRGridViewAdapterListener() {
                    @Override
                    public void onCommandSelected(IRCommand irCommand) {
                        onCommandChoosed(irCommand);
                    }
                });

        // In the edit-command mode a tapped cell hands its command to the listener above instead
        // of sending it.
        viewAdapter.setActionListenersCode(CustomIRGridViewAdapter.EDIT_COMMAND_ACTION_LISTENERS);
        // Setting a new adapter on each bind replaces any grid built for an earlier item when the
        // holder is recycled.
        this.commandsView.setAdapter(viewAdapter);
    }

    private void onCommandChoosed(IRCommand irCommand) {
        this.mListener.onCommandChoosed(irCommand, this.peripheral);
    }
}
