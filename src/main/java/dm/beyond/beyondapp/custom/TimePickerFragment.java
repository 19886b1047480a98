/*
 * Shows a time picker dialog and forwards the chosen time to the listener registered with
 * setListener. The picker is preset from an "hour:minute" string given through setTime, or
 * otherwise from the current clock.
 */
package dm.beyond.beyondapp.custom;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.TimePicker;

import dm.beyond.beyondapp.R;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
    private final String TAG = "TimePickerFrag";
    /**
     * Boxed so that null can mean not yet set; onCreateDialog fills in only the null ones.
     */
    private Integer hour;
    private Integer minute;
    private TimePickerDialog.OnTimeSetListener listener;

    public TimePickerFragment() {}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current time as the default values for the picker
        final Calendar c = Calendar.getInstance();

        if (hour == null)
            hour = c.get(Calendar.HOUR_OF_DAY);

        if (minute == null)
            minute = c.get(Calendar.MINUTE);

        return new TimePickerDialog(getActivity(), R.style.TimePickerTheme,this, hour, minute,
                DateFormat.is24HourFormat(getActivity()));
    }

    public void setListener(TimePickerDialog.OnTimeSetListener listener) {
        this.listener = listener;
    }

    public void setTime(String time) {
        // "7:30" splits into two tokens and sets 7 and 30; "7:30:00" yields three tokens and
        // leaves both fields unchanged.
        String[] tokens = time.split(":");

        if (tokens.length != 2) {
            Log.d(TAG, "Unable to set time, getting default value");
            return;
        }

        try {
            int hour = Integer.valueOf(tokens[0]);
            int min = Integer.valueOf(tokens[1]);

            // Both fields are assigned only after both parses succeed, so "ab:30" leaves the
            // earlier hour and minute intact.
            this.hour = hour;
            this.minute = min;
        } catch (NumberFormatException e) {
            Log.d(TAG, "Invalid hour informed, using default: " + e.getMessage());
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
        // setListener must have been called first, or this throws NullPointerException when the
        // user confirms.
        listener.onTimeSet(view, hourOfDay, minuteOfHour);
    }

}
