/*
 * Shows the timed commands of a macro in a RecyclerView, one row per command, all using a single
 * layout. The adapter only creates holders; each Item binds itself and fills the row from its
 * command's peripheral. A tap shows or hides a timeout picker, and a picked timeout is written
 * back to the command. A long press asks for confirmation to delete, reported through
 * MacroItemInterface with the command's object id.
 */
package dm.beyond.beyondapp.custom;

import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.models.IRCommand;
import dm.beyond.beyondapp.models.Peripheral;
import dm.beyond.beyondapp.models.TimedCommand;
import dm.beyond.beyondapp.utils.Helper;
import dm.beyond.beyondapp.utils.Types;

import java.util.ArrayList;
import java.util.List;

public class MacroAdapter extends RecyclerView.Adapter<MacroAdapter.ViewHolder> {

    /**
     * Kept by reference from the constructor; a null list is replaced by an empty one.
     */
    private List<Item> items;

    public MacroAdapter(List<Item> items) {
        this.items = items == null ? new ArrayList<Item>() : items;
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                         int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_timmed_command, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder,
                                 int position) {
        final Item item = items.get(position);
        // Binding is delegated to the item, so each row's listeners close over that item's own
        // command and peripheral.
        item.onBind(holder);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class Item {

        private TimedCommand command;
        private Peripheral peripheral;
        private MacroItemInterface listener;
        private AppCompatActivity appCompatActivity;
        /**
         * One instance is shared by every delete dialog this item opens. It only reports the
         * command id to the listener and leaves the adapter's list untouched, so removing the row
         * and notifying the adapter fall to the interface implementation.
         */
        private MaterialDialog.SingleButtonCallback positiveCallback =
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog,
                                        @NonNull DialogAction which) {
                        listener.onCommandDeleted(command.getObjectId());
                    }
                };

        public Item(TimedCommand command,
                    AppCompatActivity appCompatActivity,
                    MacroItemInterface listener) {
            this.command = command;
            this.listener = listener;
            // The peripheral is read once here, so a command that gains a peripheral later still
            // binds as invalid. The command itself must not be null.
            this.peripheral = command.getPeripheral();
            this.appCompatActivity = appCompatActivity;
        }

        void onBind(final ViewHolder holder) {
            // Without a peripheral the row is left unbound, and a recycled row keeps its old
            // content, but not the listeners that edit or delete the command it showed.
            if (peripheral == null) {
                Log.d("MacroAdapter", "Peripheral invalid");
                holder.background.setOnLongClickListener(null);
                holder.picker.setOnValueChangedListener(null);
                return;
            }

            int iconLeft =
                    Helper.getPeripheralsLeftIconResourceId(appCompatActivity.getResources(),
                            peripheral.getIconType(),
                            appCompatActivity);
            holder.leftIcon.setImageResource(iconLeft);

            holder.title.setText(peripheral.getName());
            holder.subtitle.setText(getCommandName(command));

            // The row color comes from the room type, uppercased and looked up by name; an unknown
            // type makes valueOf throw IllegalArgumentException.
            Types type =
                    Types.valueOf(peripheral.getRoom().getType().toUpperCase());
            holder.background.setBackgroundColor(type.getColor());

            holder.background.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int visibility = holder.timeLayout.getVisibility();
                    // Any state other than VISIBLE, including INVISIBLE, shows the picker; VISIBLE
                    // hides it with GONE, so it takes no space.
                    int newVisibility = visibility == View.VISIBLE ? View.GONE : View.VISIBLE;
                    holder.timeLayout.setVisibility(newVisibility);
                }
            });

            NumberPicker.Formatter formatter = new NumberPicker.Formatter() {
                @Override
                public String format(int value) {
                    // The picker value is used directly as an index into Timeout.values(): value 0
                    // maps to the first constant, 1 to the second, and so on.
                    return TimedCommand.Timeout.values()[value].getTextFormat();
                }
            };

            String[] displayValues = TimedCommand.Timeout.getDisplayValues();

            holder.picker.setFormatter(formatter);
            holder.picker.setMinValue(0);
            // A range of 0 to length-1 gives one picker position per display value; for example, 4
            // values allow positions 0 to 3.
            holder.picker.setMaxValue(displayValues.length - 1);
            holder.picker.setDisplayedValues(displayValues);
            holder.picker.setWrapSelectorWheel(true);
            // The stored position must lie inside the picker range. It is set before this item's
            // listener is attached, so that listener does not react to the initial value.
            int currentValuePosition = command.getTimeoutPosition();
            holder.picker.setValue(currentValuePosition);
            holder.picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker,
                                          int oldVal,
                                          int newVal) {
                    // Each change writes the new timeout's int value into the command at once,
                    // then shows its text in the label.
                    TimedCommand.Timeout timeout = TimedCommand.Timeout.getByPosition(newVal);
                    command.updateTimeout(timeout.getIntValue());
                    holder.rightTime.setText(timeout.getTextFormat());
                }
            });

            // The label is set on every bind because a recycled row would otherwise keep the
            // previous command's text. The position indexes values() directly and throws if it is
            // out of range.
            TimedCommand.Timeout timeout =
                    TimedCommand.Timeout.values()[command.getTimeoutPosition()];
            holder.rightTime.setText(timeout.getTextFormat());

            holder.background.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    new MaterialDialog.Builder(view.getContext()).title(R.string.macro_delete_command_title)
                            .content(R.string.macro_delete_command_content)
                            .positiveText(R.string.macro_delete_confirm)
                            .negativeText(R.string.no)
                            .onPositive(positiveCallback)
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog,
                                                    @NonNull DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                    // Returning true consumes the long press, so the click listener does not also
                    // toggle the picker.
                    return true;
                }
            });
        }

        /**
         * Names the command. An IR command uses its asset name; otherwise the two characters at
         * indexes 3 and 4 of the value select a fixed label. For example, "02" there returns
         * "Abrir", and any unlisted pair returns an empty string. In that second case the value
         * needs at least five characters, or substring throws.
         */
        private String getCommandName(TimedCommand command) {
            IRCommand irCommand = command.getCommand();
            if (irCommand != null) {
                return irCommand.getAssetName();
            }
            String commandLetters = command.getValue();
            String interested = commandLetters.substring(3, 5);
            String returnValue;
            switch (interested) {
                case "01":
                    returnValue = "Pausar";
                    break;
                case "02":
                    returnValue = "Abrir";
                    break;
                case "04":
                    returnValue = "Fechar";
                    break;
                default:
                    returnValue = "";
                    break;
            }
            return returnValue;
        }
    }

    public interface MacroItemInterface {
        void onCommandDeleted(String commandId);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        View timeLayout;
        View background;
        NumberPicker picker;
        TextView rightTime;
        ImageView leftIcon;
        TextView title;
        TextView subtitle;

        public ViewHolder(View itemView) {
            super(itemView);
            timeLayout = itemView.findViewById(R.id.time_view);
            leftIcon = itemView.findViewById(R.id.iconLeft_listdetail);
            title = itemView.findViewById(R.id.title_listdetail);
            subtitle = itemView.findViewById(R.id.subtitle_listdetail);
            background = itemView.findViewById(R.id.peripheral_detail);
            picker = itemView.findViewById(R.id.number_picker);
            rightTime = itemView.findViewById(R.id.time_text_view);
        }
    }
}
