/*
 * Shows a time picker dialog that opens at the current time. It passes the picked hour and minute,
 * together with the TextView and int given to setTargetListener, back to the listener.
 */
package pl.tormedor.myfrap2.activity;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment
        implements TimePickerDialog.OnTimeSetListener {

    /**
     * Set only through setTargetListener. If that was never called, the null check in onTimeSet
     * drops the picked time.
     */
    private TimePickerFragmentListener listener;

    private TextView textView;

    private int clientData;

    public void setTargetListener(TimePickerFragmentListener dialogListener, TextView textView, int clientData)
    {
        this.textView = textView;
        listener = dialogListener;
        this.clientData = clientData;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current time as the default values for the picker
        final Calendar c = Calendar.getInstance();
        // The dialog's 12- or 24-hour clock style follows the device setting read through
        // DateFormat.
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), this, hour, minute,
                DateFormat.is24HourFormat(getActivity()));
    }

    /**
     * hourOfDay arrives as 0 to 23, whatever clock style the dialog showed.
     */
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Do something with the time chosen by the user
        if (listener != null) {
            listener.timePickerDialogTimeSelected(hourOfDay, minute, textView, clientData);
        }
    }

    public interface TimePickerFragmentListener {
        void timePickerDialogTimeSelected(int hour, int minute, TextView textView, int clientData);
    }
}
