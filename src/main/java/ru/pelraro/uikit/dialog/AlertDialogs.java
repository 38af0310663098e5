/*
 * Shows one vertical alert dialog holding a date picker and a time picker. Both start at the
 * selected_time argument, or at the current time without it. The week's first day comes from
 * startDayOfWeek, else from the default calendar. setMinDate has to be called before the dialog is
 * created for it to limit the date picker. On OK, the host activity gets two separate Dates: the
 * chosen day at midnight, and the current date with the chosen hour and minute. It also gets the
 * default time-zone ID. Cancel closes the dialog without any call.
 */
package ru.pelraro.uikit.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * The date and time picker of a scheduled send (a plain stand-in for the calendar widget the
 * arguments name: startDayOfWeek, themeResource, squareTextViewCell, default_tab_name,
 * selected_time). Dates before the minimum date cannot be picked. OK hands the chosen day and time
 * to the host activity's AlertDialogCallback.
 */
public class AlertDialogs extends DialogFragment {

    /** Told the outcome of the schedule picker. */
    public interface ScheduleListener {
        void onScheduleDateSelected(Date currentDateTime, Date sendDateTime, String lastActiveTab);

        void onScheduleAction(String action);

        void onScheduleCancelled(String activeTab);
    }

    /** The host activity of the picker. */
    public interface AlertDialogCallback {
        void setScheduledDate(Date date, Date time, String timeZoneId);

        void setSubject(String subject);

        void setBody(String body);
    }

    /**
     * Null leaves the date picker unbounded. The field is read only in onCreateDialog, so a change
     * after that doesn't reach a dialog already built.
     */
    private Date minDate;

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without arguments, an empty bundle makes every lookup below fall back to its default.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        Calendar selected = Calendar.getInstance();
        selected.setTimeInMillis(args.getLong("selected_time", System.currentTimeMillis()));
        LinearLayout content = new LinearLayout(getActivity());
        content.setOrientation(LinearLayout.VERTICAL);
        final DatePicker datePicker = new DatePicker(getActivity());
        datePicker.init(selected.get(Calendar.YEAR), selected.get(Calendar.MONTH), selected.get(Calendar.DAY_OF_MONTH), null);
        datePicker.setFirstDayOfWeek(args.getInt("startDayOfWeek", Calendar.getInstance().getFirstDayOfWeek()));
        if (minDate != null) {
            // The bound is one second before minDate, so 10:00:00.000 becomes 09:59:59.000 and
            // minDate's own instant lies strictly after it.
            datePicker.setMinDate(minDate.getTime() - 1000);
        }
        final TimePicker timePicker = new TimePicker(getActivity());
        // TimePicker.setHour and setMinute need API level 23 or later.
        timePicker.setHour(selected.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(selected.get(Calendar.MINUTE));
        content.addView(datePicker);
        content.addView(timePicker);
        return new AlertDialog.Builder(getActivity()).setView(content)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Calendar day = Calendar.getInstance();
                        // Hour, minute and second are zeroed, but the milliseconds keep the value
                        // getInstance gave them.
                        day.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), 0, 0, 0);
                        // Only hour and minute are set, so the date, seconds and milliseconds stay
                        // those of the moment OK is pressed.
                        Calendar time = Calendar.getInstance();
                        time.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
                        time.set(Calendar.MINUTE, timePicker.getMinute());
                        // A host activity that doesn't implement AlertDialogCallback receives
                        // nothing, and the choice is dropped.
                        if (getActivity() instanceof AlertDialogCallback) {
                            ((AlertDialogCallback) getActivity()).setScheduledDate(day.getTime(), time.getTime(),
                                    TimeZone.getDefault().getID());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
