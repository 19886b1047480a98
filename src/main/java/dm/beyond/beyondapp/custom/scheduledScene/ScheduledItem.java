/*
 * Binds one ScheduledScene to a row of the scheduled-scenes list and turns the row's controls into
 * edits of that scene. onBind first writes the stored values (color, icon, time, title, switch and
 * selected days), then replaces every listener on the holder. The switch, the day picker, the time
 * label and row taps all call update methods on the ScheduledScene, and onDaySelected rebuilds the
 * days label and may switch the scene off. A long press opens a delete confirmation that passes
 * the scene's objectId to the adapter listener.
 */
package dm.beyond.beyondapp.custom.scheduledScene;

import android.app.TimePickerDialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.custom.TimePickerFragment;
import dm.beyond.beyondapp.fragments.WeekDaysLayout;
import dm.beyond.beyondapp.models.ScheduledScene;
import dm.beyond.beyondapp.utils.Helper;
import dm.beyond.beyondapp.utils.Types;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class ScheduledItem extends AbstractItem {
    private ScheduledScene scheduledScene;
    /**
     * Used only to show the time picker dialog.
     */
    private FragmentManager manager;

    public ScheduledItem(ScheduledScene scheduledScene, FragmentManager manager) {
        this.scheduledScene = scheduledScene;
        this.manager = manager;
        this.type = AbstractItem.TYPE_SCHEDULED;
    }

    @Override
    void onBind(final ViewHolder holder, ScheduledScenesAdapter.ScheduledScenesListener listener) {
        bindValues(holder);
        bindListeners(holder, listener);
    }

    private void bindListeners(final ViewHolder holder, final ScheduledScenesAdapter.ScheduledScenesListener mListener) {
        // Reapplies the stored days and builds the days label from them before the listeners below
        // are attached.
        holder.days.setSelectedDays(scheduledScene.getDays());
        onDaySelected(holder.days, holder.weekDays, holder.active);

        holder.active.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // onUpdateActive already calls updateActive with the same value, so the scene
                // receives it twice.
                onUpdateActive(b, holder.days, holder.weekDays, holder.active);
                scheduledScene.updateActive(b);
            }
        });

        holder.hour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTimePicker(holder.hour, holder.days);
            }
        });

        // Tapping the days label or the row (next listener) first stores the picker's current
        // selection, then toggles the picker. If it was visible it closes and the label is
        // rebuilt. If it was hidden it opens and the label shows a fixed heading.
        holder.weekDays.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateDays(holder.days.getSelectedDays());
                updateWeekPickerVisibility(holder.days, holder.weekDays, holder.active);
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateDays(holder.days.getSelectedDays());
                updateWeekPickerVisibility(holder.days, holder.weekDays, holder.active);
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                onDeleteDialog(holder.itemView.getContext(), mListener);
                return false;
            }
        });

        // Called after each day tap, with the picker's selection already changed.
        holder.days.setDayPressedListener(new WeekDaysLayout.DayPressedListener() {
            @Override
            public void onDayPressed(WeekDaysLayout.Weekday day, boolean selected) {
                // Clearing the last day does not store the empty list. If the switch was on,
                // setChecked(false) fires the switch listener, which runs onUpdateActive(false)
                // and updateActive(false), and then updateActive(false) runs again here.
                if (holder.days.getSelectedDays().size() == 0) {
                    holder.active.setChecked(false);
                    scheduledScene.updateActive(false);
                } else {
                    updateDays(holder.days.getSelectedDays());
                    onDaySelected(holder.days, holder.weekDays, holder.active);
                }
            }
        });
    }

    /**
     * Rebuilds the days label from the picker's selection. With 0 days it shows a fixed label,
     * turns the switch off and deactivates the scene. With 1 day it shows the full weekday name
     * from Helper by ordinal. With 7 days it shows a fixed all-days label. With 2 to 6 days it
     * shows the first three letters of each name joined by "-" and saves the scene.
     */
    private void onDaySelected(WeekDaysLayout days, TextView weekDays, Switch active) {
        List<WeekDaysLayout.Weekday> weekdays = days.getSelectedDays();

        if (weekdays.size() == 0) {
            weekDays.setText("Nenhum dia");
            // If a switch listener is attached and the switch was on, this also fires that
            // listener.
            active.setChecked(false);
            scheduledScene.updateActive(false);
        } else if (weekdays.size() == 1) {
            String weekday = Helper.getWeekday(weekdays.get(0).ordinal(), days.getContext());
            weekDays.setText(weekday);
        } else {
            if (weekdays.size() == 7) {
                weekDays.setText("Todos os dias");
            } else {
                StringBuilder builder = new StringBuilder();

                for (WeekDaysLayout.Weekday day : weekdays) {
                    String weekday = Helper.getWeekday(day.ordinal(), days.getContext());
                    // substring(0, 3) throws StringIndexOutOfBoundsException if Helper returns a
                    // name shorter than three characters.
                    builder.append(weekday.substring(0, 3));
                    builder.append("-");
                }

                // Drops the trailing "-". For two days the builder holds "AAA-BBB-" (length 8),
                // and subSequence(0, 7) gives "AAA-BBB".
                String days_result = builder.subSequence(0, builder.length() - 1).toString();

                weekDays.setText(days_result);

                // saveInBackground is reached only in this 2 to 6 day branch.
                scheduledScene.saveInBackground();
            }
        }
    }

    /**
     * Turning the switch off empties the picker's selection in the view only, because updateDays
     * is not called. Turning it on with nothing selected selects and stores all seven days,
     * rebuilds the days label and shows the picker.
     */
    private void onUpdateActive(boolean active, WeekDaysLayout weekPicker, TextView weekDays, Switch activeSwitch) {
        scheduledScene.updateActive(active);
        if (!active) {
            selectAllDaysInactive(weekPicker);
        } else {
            if (weekPicker.getSelectedDays().size() == 0) {
                selectAllDays(weekPicker);
                updateDays(weekPicker.getSelectedDays());
                onDaySelected(weekPicker, weekDays, activeSwitch);
                weekPicker.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Clears the selection by passing an empty list.
     */
    private void selectAllDaysInactive(WeekDaysLayout weekPicker) {
        List<WeekDaysLayout.Weekday> daysList = new ArrayList<>();
        weekPicker.setSelectedDays(daysList);
    }

    private void selectAllDays(WeekDaysLayout weekPicker) {
        List<WeekDaysLayout.Weekday> daysList = new ArrayList<>();
        daysList.add(WeekDaysLayout.Weekday.SUNDAY);
        daysList.add(WeekDaysLayout.Weekday.MONDAY);
        daysList.add(WeekDaysLayout.Weekday.TUESDAY);
        daysList.add(WeekDaysLayout.Weekday.WEDNESDAY);
        daysList.add(WeekDaysLayout.Weekday.THURSDAY);
        daysList.add(WeekDaysLayout.Weekday.FRIDAY);
        daysList.add(WeekDaysLayout.Weekday.SATURDAY);
        weekPicker.setSelectedDays(daysList);
    }

    private void bindValues(ViewHolder holder) {
        Context context = holder.itemView.getContext();

        // The scene's type string, uppercased, must match a Types constant name exactly, or
        // valueOf throws IllegalArgumentException.
        Types type = Types.valueOf(scheduledScene.getScene().getType().toUpperCase());
        int typeColor = type.getColor();
        int typeHeader = scheduledScene.getScene().getHeaderResource(context, false);

        holder.background.setBackgroundColor(typeColor);
        holder.sceneIcon.setImageResource(typeHeader);

        // The casts need getHour and getMinute to return Integer objects. A null would throw
        // NullPointerException when unboxed.
        String hour = getFormattedHour((Integer) scheduledScene.getHour(), (Integer) scheduledScene.getMinute());
        holder.hour.setText(hour);

        holder.sceneTitle.setText(scheduledScene.getScene().getName());

        // A recycled holder's switch still has the listener of the scene it showed before.
        holder.active.setOnCheckedChangeListener(null);
        holder.active.setChecked(scheduledScene.getActive());

        holder.days.setSelectedDays(scheduledScene.getDays());
    }

    private void onTimePicker(final TextView sceneHour, final WeekDaysLayout picker) {
        TimePickerFragment timePicker = new TimePickerFragment();
        // Seeds the dialog from the label's current "HH:mm" text.
        timePicker.setTime(sceneHour.getText().toString());
        timePicker.setListener(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                updateHour(hour, minute, sceneHour);

                // After a time is chosen the day picker is opened so the days can be reviewed.
                picker.setVisibility(View.VISIBLE);
            }
        });

        timePicker.show(manager, "timePicker");
    }

    private void onDeleteDialog(Context context, final ScheduledScenesAdapter.ScheduledScenesListener mListener) {
        new MaterialDialog.Builder(context)
                .content(R.string.confirm_delete_scheduled_scene_message)
                .title(R.string.dialog_delete_scheduled_scene_title)
                .positiveText(R.string.delete)
                .contentLineSpacing(1.0f)
                .positiveColor(context.getResources().getColor(R.color.red))
                .negativeColor(context.getResources().getColor(R.color.blue))
                .negativeText(R.string.cancel)
                .titleGravity(GravityEnum.CENTER)
                .contentGravity(GravityEnum.CENTER)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Only reports the id; removing the row and the data is left to the
                        // listener.
                        mListener.onDeleteScene(scheduledScene.getObjectId());
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Uses the picker's visibility as the toggle state: visible becomes GONE after the label is
     * rebuilt, and anything else becomes VISIBLE.
     */
    private void updateWeekPickerVisibility(WeekDaysLayout picker, TextView daysText, Switch active) {
        if (picker.getVisibility() == View.VISIBLE) {
            onDaySelected(picker, daysText, active);
            picker.setVisibility(View.GONE);
        } else {
            daysText.setText("Dias da semana");
            picker.setVisibility(View.VISIBLE);
        }
    }

    private void updateDays(List<WeekDaysLayout.Weekday> days) {
        scheduledScene.updateDays(days);
    }

    private void updateHour(int hour, int minute, TextView sceneHour) {
        String formatted = getFormattedHour(hour, minute);
        sceneHour.setText(formatted);

        // Uses the device's default time zone at the moment the time is picked.
        TimeZone timeZone = Calendar.getInstance().getTimeZone();

        // Offset in whole hours, stored as e.g. "GMT-3"
        long gmtOffset = timeZone.getOffset(System.currentTimeMillis());
        // TimeUnit.convert truncates toward zero. For example, -10800000 ms gives "GMT-3",
        // +7200000 ms gives "GMT2" with no plus sign, and 19800000 ms (5.5 h) gives "GMT5".
        String timezone = "GMT" + TimeUnit.HOURS.convert(gmtOffset, TimeUnit.MILLISECONDS);

        scheduledScene.updateHour(hour, minute, timezone);
    }

    /**
     * Sets only hour and minute on the current calendar. "HH:mm" gives a zero-padded 24-hour time,
     * so 7 and 5 become "07:05".
     */
    private String getFormattedHour(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);

        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        return format.format(calendar.getTime());
    }
}
